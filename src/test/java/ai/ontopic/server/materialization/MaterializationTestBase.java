/*
 * Provides the shared harness for materialization tests: a @DataJpaTest context importing
 * MaterializationComponent, whose job settings each subclass completes through commonSettings in
 * its own @DynamicPropertySource. Loading the class creates one temp folder DIR and copies the
 * PostgreSQL driver jar into DIR/jdbc. @BeforeAll recreates the table mat_person with three rows,
 * and @BeforeEach wraps the autowired manager in a standalone MockMvc. Tests call start,
 * waitForEnd and download in that order and check the graph with assertRowsGraph.
 */
package ai.ontopic.server.materialization;

import ai.ontopic.server.beans.MaterializationComponent;
import ai.ontopic.server.controllers.MaterializationController;
import ai.ontopic.server.manager.MaterializationManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.persistence.EntityManagerFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.DriverManager;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.orm.jpa.DataJpaTest;
import org.springframework.context.annotation.Import;
import org.springframework.core.io.ClassPathResource;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.orm.jpa.support.OpenEntityManagerInViewInterceptor;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.servlet.handler.WebRequestHandlerInterceptorAdapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * The manager as MaterializationComponent builds it (jobs kept in H2 in memory), behind the real
 * controller without the licence interceptor. The process runs the cli laid in lib-cli by the
 * build (tests run from the project root) over the table mat_person of the test database.
 */
@DataJpaTest
@Import(MaterializationComponent.class)
@Transactional(propagation = Propagation.NOT_SUPPORTED)
abstract class MaterializationTestBase {

    /**
     * Created in the static block, so it exists before any property supplier reads it. It is
     * static in the base class, so both subclasses share one folder per JVM and use separate
     * subfolders in it.
     */
    static final Path DIR;
    private static final ObjectMapper JSON = new ObjectMapper();

    static {
        try {
            DIR = Files.createTempDirectory("materialization");
            // The process gets the JDBC driver from jdbc-dir
            Path driver = Path.of(org.postgresql.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Files.createDirectories(DIR.resolve("jdbc"));
            Files.copy(driver, DIR.resolve("jdbc").resolve(driver.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            // Any failure here makes the class fail to initialize, so no test runs without DIR and
            // the driver copy.
            throw new ExceptionInInitializerError(e);
        }
    }

    @Autowired
    MaterializationManager manager;
    @Autowired
    EntityManagerFactory entityManagerFactory;
    /**
     * Defaults to true when the property is unset, as Spring Boot's own default for open-in-view
     * is true.
     */
    @Value("${spring.jpa.open-in-view:true}")
    boolean openInView;
    /**
     * Rebuilt before each test by setUpMvc.
     */
    MockMvc mvc;

    static void commonSettings(DynamicPropertyRegistry registry) {
        // Every subclass needs these three settings; result storage is added by each subclass.
        registry.add("enable-materialization", () -> "true");
        registry.add("materialization-configuration-dir", () -> DIR.resolve("jobs").toString());
        registry.add("jdbc-dir", () -> DIR.resolve("jdbc").toString());
    }

    @BeforeAll
    static void createTable() throws Exception {
        // Dropping and recreating the table gives every run the same three rows, which
        // assertRowsGraph counts.
        try (var connection = DriverManager.getConnection("jdbc:postgresql://localhost:5432/vkgtest", "vkg", "vkg");
             var statement = connection.createStatement()) {
            statement.execute("DROP TABLE IF EXISTS mat_person");
            statement.execute("CREATE TABLE mat_person (id int PRIMARY KEY, name text NOT NULL)");
            statement.execute("INSERT INTO mat_person VALUES (1, 'Ada'), (2, 'Bob'), (3, 'Cy')");
        }
    }

    @BeforeEach
    void setUpMvc() {
        var builder = MockMvcBuilders.standaloneSetup(new MaterializationController(manager));
        // Only with open-in-view on does the application keep an EntityManager open for each
        // request, so the interceptor is added here only in that case, to match.
        if (openInView) {
            // As the application registers it
            var interceptor = new OpenEntityManagerInViewInterceptor();
            interceptor.setEntityManagerFactory(entityManagerFactory);
            builder.addInterceptors(new WebRequestHandlerInterceptorAdapter(interceptor));
        }
        mvc = builder.build();
    }

    static String resource(String name) throws IOException {
        return new ClassPathResource("materialization/" + name).getContentAsString(StandardCharsets.UTF_8);
    }

    /** Posts a job (format and compression left out when null) and answers its id. */
    String start(String mapping, String format, String compression) throws Exception {
        // The configuration and ontology are fixed resources, while the mapping is passed as text
        // so a test can alter it, as the failing job does.
        MockMultipartHttpServletRequestBuilder request = multipart("/materialization/to-rdf-file")
                .file(new MockMultipartFile("configuration", resource("configuration.json").getBytes(StandardCharsets.UTF_8)))
                .file(new MockMultipartFile("r2rml", mapping.getBytes(StandardCharsets.UTF_8)))
                .file(new MockMultipartFile("ontology", resource("ontology.ttl").getBytes(StandardCharsets.UTF_8)));
        request.param("file-basename", "people");
        if (format != null) {
            request.param("format", format);
        }
        if (compression != null) {
            request.param("compression", compression);
        }
        // A new job must answer 201, with its id in the jobId field of the body.
        String body = mvc.perform(request).andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
        return JSON.readTree(body).get("jobId").asText();
    }

    /** Follows the job until it is done or failed and answers its last status. */
    JsonNode waitForEnd(String jobId) throws Exception {
        // Up to 600 polls 200 ms apart, so about two minutes before the AssertionError. A non-200
        // answer fails at once.
        for (int i = 0; i < 600; i++) {
            JsonNode status = JSON.readTree(mvc.perform(get("/materialization/job/" + jobId))
                    .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
            String state = status.get("state").asText();
            // Only done and failed end the wait; any other state keeps polling.
            if (state.equals("done") || state.equals("failed")) {
                return status;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("Job " + jobId + " did not end");
    }

    byte[] download(String jobId) throws Exception {
        // Returns the raw bytes, still compressed as the job wrote them.
        return mvc.perform(get("/materialization/job/" + jobId + "/rdf-file"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
    }

    /** The graph of the three rows: a type and a name each. */
    static void assertRowsGraph(Model model) {
        var vf = SimpleValueFactory.getInstance();
        // Three rows, each with a type and a name, give 6 triples; any extra triple fails here.
        assertEquals(6, model.size());
        // Names are gathered into a set, so their order in the model does not matter.
        Set<String> names = model.filter(null, vf.createIRI("http://example.org/name"), null).objects().stream()
                .map(org.eclipse.rdf4j.model.Value::stringValue).collect(Collectors.toSet());
        assertEquals(Set.of("Ada", "Bob", "Cy"), names);
        // Each of the three subjects must be typed as Person.
        assertEquals(3, model.filter(null, null, vf.createIRI("http://example.org/Person")).size());
    }
}
