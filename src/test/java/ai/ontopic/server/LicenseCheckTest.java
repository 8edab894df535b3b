/*
 * Checks, through a Spring MVC slice holding only the health-check controller, that /healthcheck
 * is answered 503 Service Unavailable with a body about the missing licence, and is not answered
 * by the controller.
 */
package ai.ontopic.server;

import ai.ontopic.server.controllers.HeathCheckController;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.WebMvcTest;
import org.springframework.test.web.servlet.MockMvc;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** Every route sits behind the licence interceptor that the application's configurer registers. */
@WebMvcTest(HeathCheckController.class)
class LicenseCheckTest {

    @Autowired
    private MockMvc mvc;

    @Test
    void healthcheckWithoutLicenseFileAnswers503() throws Exception {
        // The 503 comes from the interceptor before the controller runs, so the test passing shows
        // the interceptor is registered in the slice as well.
        mvc.perform(get("/healthcheck"))
                .andExpect(status().isServiceUnavailable())
                .andExpect(content().string(containsString("Missing license")));
    }
}
