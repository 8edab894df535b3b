/*
 * Exercises the SPARQL endpoint API through a standalone MockMvc over the real controller and
 * manager. The setup reads the database settings from the endpoint's configuration resource,
 * rebuilds the source table, records its rows in name order, and puts the endpoint "people"
 * synchronously. Every test then reads or changes that one stored endpoint. Expected answers are
 * built from the recorded rows, so each result format is compared against the table itself.
 */
package ai.ontopic.server.controllers;

import ai.ontopic.server.manager.SparqlEndpointManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.JsonPath;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.setup.MockMvcBuilders.standaloneSetup;

/**
 * The SPARQL endpoint jobs through the real controller and manager (without the licence
 * interceptor), over the PostgreSQL table sparql_person mapped by sparql/mapping.ttl.
 */
class SparqlEndpointControllerTest {

    /**
     * The results are ordered by name, the same order as rows, so the two can be compared as
     * lists.
     */
    private static final String SELECT = "SELECT ?p ?name WHERE { ?p a <http://example.org/Person> ; "
            + "<http://example.org/name> ?name } ORDER BY ?name";

    /**
     * The manager's storage root; stored endpoints appear under sparql/<id>.
     */
    @TempDir
    static Path storage;
    private static MockMvc mvc;
    /**
     * The mapping resource, sent as the r2rml part of every PUT.
     */
    private static byte[] mapping;
    /**
     * The configuration also holds the JDBC settings under "properties", so the test and the
     * endpoint read the same database.
     */
    private static byte[] configuration;
    /** The table's rows as {id, name}, by name. */
    private static final List<String[]> rows = new ArrayList<>();

    @BeforeAll
    static void createTableAndEndpoint() throws Exception {
        mapping = resource("mapping.ttl");
        configuration = resource("configuration.json");
        @SuppressWarnings("unchecked")
        Map<String, String> db = (Map<String, String>) new ObjectMapper().readValue(configuration, Map.class).get("properties");
        try (Connection c = DriverManager.getConnection(db.get("jdbc.url"), db.get("jdbc.user"), db.get("jdbc.password"));
             Statement s = c.createStatement()) {
            s.execute("DROP TABLE IF EXISTS sparql_person");
            s.execute("CREATE TABLE sparql_person (id INT PRIMARY KEY, name TEXT NOT NULL)");
            s.execute("INSERT INTO sparql_person VALUES (1, 'Bruno'), (2, 'Ada'), (3, 'Chiara')");
            // The rows are read back in name order so that rows matches ORDER BY ?name: Ada (2),
            // Bruno (1), Chiara (3).
            ResultSet r = s.executeQuery("SELECT id, name FROM sparql_person ORDER BY name");
            while (r.next())
                rows.add(new String[]{r.getString(1), r.getString(2)});
        }
        // As SparqlEndpointComponent builds it.
        mvc = standaloneSetup(new SparqlEndpointController(new SparqlEndpointManager(storage.toString(), false))).build();
        // A synchronous PUT answers 200 once the endpoint is deployed, with a numeric version in
        // the body.
        put(mvc, "people", false, configuration).andExpect(status().isOk()).andExpect(jsonPath("$.version").isNumber());
    }

    private static byte[] resource(String name) throws Exception {
        return SparqlEndpointControllerTest.class.getResourceAsStream("/sparql/" + name).readAllBytes();
    }

    private static ResultActions put(MockMvc mvc, String id, boolean async, byte[] configuration) throws Exception {
        // A multipart request defaults to POST, so the post-processor below turns it into a PUT;
        // the configuration part is left out when null, so its absence can be tested.
        var request = multipart("/sparql-endpoint/" + id).file(new MockMultipartFile("r2rml", mapping));
        if (configuration != null)
            request.file(new MockMultipartFile("configuration", configuration));
        request.with(r -> { r.setMethod("PUT"); return r; });
        // async is always sent, as "true" or "false".
        return mvc.perform(request.param("async", String.valueOf(async)));
    }

    @Test
    void putStoresTheEndpointWhichIsLoadedAgainAndUpdatesItAsynchronously() throws Exception {
        // The synchronous PUT in the setup stored both files in the endpoint's folder.
        assertTrue(Files.exists(storage.resolve("sparql/people/mapping.ttl")));
        assertTrue(Files.exists(storage.resolve("sparql/people/configuration.json")));
        // A second manager over the same storage, with true as its second argument, loads the
        // stored endpoint again, and the endpoint must be ready.
        MockMvc restarted = standaloneSetup(new SparqlEndpointController(new SparqlEndpointManager(storage.toString(), true))).build();
        restarted.perform(get("/sparql-endpoint/people")).andExpect(jsonPath("$.state").value("ready"));

        // An asynchronous PUT answers 202 at once, with the version it is going to deploy.
        String body = put(mvc, "people", true, configuration).andExpect(status().isAccepted())
                .andReturn().getResponse().getContentAsString();
        long version = ((Number) JsonPath.read(body, "$.version")).longValue();
        // Polls for up to 60 seconds (600 tries, 100 ms apart) until the endpoint is ready and its
        // deployedVersion equals that version; "ready" alone could still mean the earlier version.
        for (int i = 0; i < 600; i++) {
            String status = mvc.perform(get("/sparql-endpoint/people")).andReturn().getResponse().getContentAsString();
            if ("ready".equals(JsonPath.read(status, "$.state")) && version == ((Number) JsonPath.read(status, "$.deployedVersion")).longValue())
                break;
            Thread.sleep(100);
        }
        // Checked again after the loop, so a timeout fails here instead of passing unnoticed.
        mvc.perform(get("/sparql-endpoint/people")).andExpect(jsonPath("$.deployedVersion").value(version));

        // A PUT with no configuration part, and one whose configuration is not JSON, are both
        // refused with 400.
        put(mvc, "broken", false, null).andExpect(status().isBadRequest());
        put(mvc, "broken", false, "{ not json".getBytes()).andExpect(status().isBadRequest());
        // The failed endpoint still reports the status "failed", yet nothing of it is written to
        // storage.
        mvc.perform(get("/sparql-endpoint/broken")).andExpect(jsonPath("$.state").value("failed"));
        assertFalse(Files.exists(storage.resolve("sparql/broken")));
    }

    @Test
    void statusListAndDelete() throws Exception {
        mvc.perform(get("/sparql-endpoint/people")).andExpect(status().isOk()).andExpect(jsonPath("$.state").value("ready"));
        // Each listed endpoint carries a queryURL built from its id.
        mvc.perform(get("/sparql-endpoints")).andExpect(status().isOk())
                .andExpect(jsonPath("$[*].queryURL", hasItem("/sparql-endpoint/people/sparql")));

        put(mvc, "doomed", false, configuration).andExpect(status().isOk());
        // The delete answers 204, and afterwards the folder, the status and the list entry are all
        // gone.
        mvc.perform(delete("/sparql-endpoint/doomed")).andExpect(status().isNoContent());
        assertFalse(Files.exists(storage.resolve("sparql/doomed")));
        mvc.perform(get("/sparql-endpoint/doomed")).andExpect(status().isNotFound());
        mvc.perform(get("/sparql-endpoints")).andExpect(jsonPath("$[*].endpointId", hasItem("people")))
                .andExpect(jsonPath("$[?(@.endpointId == 'doomed')]").isEmpty());
    }

    @Test
    void selectByGetFormPostAndDirectPostAndConstructAnswerTheTableRows() throws Exception {
        String json = mvc.perform(get("/sparql-endpoint/people/sparql").param("query", SELECT)
                        .accept("application/sparql-results+json"))
                .andExpect(status().isOk()).andExpect(content().contentTypeCompatibleWith("application/sparql-results+json"))
                .andReturn().getResponse().getContentAsString();
        // The JSON bindings give the names in the order of rows: Ada, Bruno, Chiara.
        assertEquals(rows.stream().map(r -> r[1]).toList(), JsonPath.read(json, "$.results.bindings[*].name.value"));

        StringBuilder csv = new StringBuilder("p,name\r\n");
        StringBuilder tsv = new StringBuilder("?p\t?name\n");
        for (String[] r : rows) {
            csv.append("http://example.org/person/").append(r[0]).append(',').append(r[1]).append("\r\n");
            tsv.append("<http://example.org/person/").append(r[0]).append(">\t").append(r[1]).append('\n');
        }
        // A form-encoded POST carries the query as a parameter.
        mvc.perform(post("/sparql-endpoint/people/sparql").contentType("application/x-www-form-urlencoded")
                        .param("query", SELECT).accept("text/csv"))
                .andExpect(status().isOk()).andExpect(content().string(csv.toString()));
        // A direct POST carries the query text as the body, typed application/sparql-query.
        mvc.perform(post("/sparql-endpoint/people/sparql").contentType("application/sparql-query")
                        .content(SELECT).accept("text/tab-separated-values"))
                .andExpect(status().isOk()).andExpect(content().string(tsv.toString()));

        // Turns the SELECT into a CONSTRUCT over the same pattern, so one name triple per row is
        // expected.
        String construct = SELECT.replace("SELECT ?p ?name", "CONSTRUCT { ?p <http://example.org/name> ?name }");
        String turtle = mvc.perform(get("/sparql-endpoint/people/sparql").param("query", construct).accept("text/turtle"))
                .andExpect(status().isOk()).andExpect(content().contentTypeCompatibleWith("text/turtle"))
                .andReturn().getResponse().getContentAsString();
        // Parsing the Turtle body gives a model whose size is the triple count, which is 3 for
        // three rows.
        assertEquals(rows.size(), Rio.parse(new StringReader(turtle), RDFFormat.TURTLE).size());

        // A query that does not parse is answered 400.
        mvc.perform(get("/sparql-endpoint/people/sparql").param("query", "SELEC ?x {")).andExpect(status().isBadRequest());
        // A SELECT result cannot be given as Turtle, so the answer is 406 Not Acceptable.
        mvc.perform(get("/sparql-endpoint/people/sparql").param("query", SELECT).accept("text/turtle"))
                .andExpect(status().isNotAcceptable());
    }

    @Test
    void reformulateAnswersTheSqlAndRefusesNativeConsumption() throws Exception {
        // The reformulated SQL names the source table.
        mvc.perform(get("/sparql-endpoint/people/reformulate").param("query", SELECT))
                .andExpect(status().isOk()).andExpect(content().string(containsString("sparql_person")));
        // A request for SQL meant for native consumption is answered 501 Not Implemented.
        mvc.perform(get("/sparql-endpoint/people/reformulate").param("query", SELECT).param("forNativeConsumption", "true"))
                .andExpect(status().isNotImplemented());
    }
}
