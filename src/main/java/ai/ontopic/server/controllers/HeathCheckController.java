/*
 * Provides a liveness endpoint at GET /healthcheck. The handler needs no injected beans and
 * performs no checks: it always returns 200 OK with an empty body. Getting a response therefore
 * only shows that the server is up and routing requests.
 */
package ai.ontopic.server.controllers;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Tag(name = "Health check")
public class HeathCheckController {

    @Operation(summary = "Check the health of the server")
    @ApiResponses({
            @ApiResponse(responseCode = "200", content = @Content, description = "Is healthy"),
            @ApiResponse(responseCode = "500", content = @Content, description = "Is unhealthy"),
            @ApiResponse(responseCode = "503", description = "Service unavailable (e.g. due to an invalid or missing license)", content = @Content),
    })
    @RequestMapping(value = "/healthcheck", method = RequestMethod.GET, produces = "text/plain")
    @ResponseBody
    private static ResponseEntity<String> checkHealth() {
        // No body is set, so text/plain only names the declared media type. The 500 listed above
        // is never produced by this method itself.
        return new ResponseEntity<>(HttpStatus.OK);
    }
}
