/*
 * Exercises the SQL endpoint and the short-names tool through MockMvc against a live PostgreSQL
 * database. A one-time setup rebuilds two small tables, builds one SqlEndpointManager over a JUnit
 * temporary directory and deploys the endpoint "people" synchronously; later tests reuse that
 * endpoint. The database settings come from the "properties" object of the same configuration.json
 * that is uploaded, so the test and the endpoint work on one database. Tests check status codes,
 * JSON fields and the files kept under storage/sql/<id>; for reformulation they run the returned
 * SQL over JDBC and compare the rows.
 */
package ai.ontopic.server.controllers;

import ai.ontopic.server.manager.SqlEndpointManager;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import static org.hamcrest.Matchers.hasItem;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.setup.MockMvcBuilders.standaloneSetup;

/**
 * The SQL endpoint and short-names jobs through the real controllers and manager (without the
 * licence interceptor), over the PostgreSQL tables sql_person and sql_city mapped by
 * sql/mapping.ttl.
 */
class SqlEndpointControllerTest {

    @TempDir
    static Path storage;
    private static MockMvc mvc;
    private static byte[] mapping;
    private static byte[] configuration;
    /**
     * Set once in the setup and read by connect; it must hold jdbc.url, jdbc.user and
     * jdbc.password as strings.
     */
    private static Map<String, String> db;

    @BeforeAll
    @SuppressWarnings("unchecked")
    static void createTablesAndEndpoint() throws Exception {
        mapping = resource("mapping.ttl");
        configuration = resource("configuration.json");
        // Only the "properties" object is kept. The cast is unchecked, so a non-string value would
        // fail only when connect reads it.
        db = (Map<String, String>) new ObjectMapper().readValue(configuration, Map.class).get("properties");
        try (Connection c = connect(); Statement s = c.createStatement()) {
            // Both tables are dropped in one statement before being recreated, so reruns start
            // from the same rows even though sql_person references sql_city.
            s.execute("DROP TABLE IF EXISTS sql_person, sql_city");
            s.execute("CREATE TABLE sql_city (id INT PRIMARY KEY, name TEXT NOT NULL)");
            s.execute("CREATE TABLE sql_person (id INT PRIMARY KEY, name TEXT NOT NULL, city_id INT NOT NULL REFERENCES sql_city(id))");
            // Cities go in before persons because of the foreign key. Bolzano gets Ada and Chiara
            // and Trento gets Bruno, which gives the counts 2 and 1 that the grouping test relies
            // on.
            s.execute("INSERT INTO sql_city VALUES (1, 'Bolzano'), (2, 'Trento')");
            s.execute("INSERT INTO sql_person VALUES (1, 'Ada', 1), (2, 'Bruno', 2), (3, 'Chiara', 1)");
        }
        // As SqlComponent builds it.
        SqlEndpointManager manager = new SqlEndpointManager(storage.toString(), false);
        // The standalone setup registers no interceptors. Both controllers share one manager, so
        // they see the same endpoints.
        mvc = standaloneSetup(new SqlEndpointController(manager), new ConfigurationToolController(manager)).build();
        // With async false the deployment finishes before the answer, so "people" is ready before
        // any test reformulates on it.
        put("people", false, configuration).andExpect(status().isOk()).andExpect(jsonPath("$.version").isNumber());
    }

    /**
     * Each call opens a new connection, and callers close it with try-with-resources.
     */
    private static Connection connect() throws Exception {
        return DriverManager.getConnection(db.get("jdbc.url"), db.get("jdbc.user"), db.get("jdbc.password"));
    }

    private static byte[] resource(String name) throws Exception {
        // getResourceAsStream gives null for a missing resource, so a missing file under /sql
        // fails the setup with a NullPointerException.
        return SqlEndpointControllerTest.class.getResourceAsStream("/sql/" + name).readAllBytes();
    }

    /**
     * A null configurationFile leaves out the configuration part; the test for a broken deployment
     * uses this to get 400.
     */
    private static ResultActions put(String id, boolean async, byte[] configurationFile) throws Exception {
        var request = multipart("/sql-endpoint/" + id).file(new MockMultipartFile("r2rml", mapping));
        if (configurationFile != null)
            request.file(new MockMultipartFile("configuration", configurationFile));
        // The multipart builder makes a POST, so the post-processor switches the method to PUT,
        // which is what the endpoint route expects.
        return mvc.perform(request.param("async", String.valueOf(async)).with(r -> { r.setMethod("PUT"); return r; }));
    }

    /**
     * Expects 200 and returns the response body as the SQL text; the X-User header is sent with
     * every reformulation.
     */
    private static String reformulate(String endpoint, String query) throws Exception {
        return mvc.perform(get("/sql-endpoint/" + endpoint + "/reformulate").param("query", query).header("X-User", "tester"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
    }

    /**
     * Every column is read with getString, so a count comes back as the string "2". JDBC columns
     * are numbered from 1.
     */
    private static List<List<String>> run(String sql) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        try (Connection c = connect(); Statement s = c.createStatement(); ResultSet r = s.executeQuery(sql)) {
            while (r.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= r.getMetaData().getColumnCount(); i++)
                    row.add(r.getString(i));
                rows.add(row);
            }
        }
        return rows;
    }

    @Test
    void putKeepsTheEndpointAndAStartLoadsItAgain() throws Exception {
        // The synchronous deployment in the setup must already have written its configuration
        // under sql/people.
        assertTrue(Files.exists(storage.resolve("sql/people/configuration.json")));
        // A second manager over the same folder acts as a restart: it has had no PUT, so a ready
        // "people" can only come from what is on disk.
        MockMvc restarted = standaloneSetup(new SqlEndpointController(new SqlEndpointManager(storage.toString(), false))).build();
        restarted.perform(get("/sql-endpoint/people")).andExpect(status().isOk()).andExpect(jsonPath("$.state").value("ready"));

        // An asynchronous deployment answers 202 at once, without waiting for the outcome.
        put("later", true, configuration).andExpect(status().isAccepted());
        // With no configuration part the request is rejected with 400.
        put("broken", false, null).andExpect(status().isBadRequest());
    }

    @Test
    void statusListAndDelete() throws Exception {
        put("gone", false, configuration).andExpect(status().isOk());
        // hasItem, not an exact list, because endpoints from other tests, which run in no fixed
        // order, may also be listed.
        mvc.perform(get("/sql-endpoints")).andExpect(status().isOk()).andExpect(jsonPath("$[*].endpointId", hasItem("gone")));
        mvc.perform(delete("/sql-endpoint/gone")).andExpect(status().isNoContent());
        mvc.perform(get("/sql-endpoint/gone")).andExpect(status().isNotFound());
        // Deletion must also remove the endpoint's folder, not just its entry.
        assertFalse(Files.exists(storage.resolve("sql/gone")));
    }

    /** Two deployments of a key in a row, then its deletion: the deletion stands, however long they run. */
    @Test
    void deletionAfterTwoAsyncDeploymentsStands() throws Exception {
        put("brief", true, configuration).andExpect(status().isAccepted());
        put("brief", true, configuration).andExpect(status().isAccepted());
        mvc.perform(delete("/sql-endpoint/brief")).andExpect(status().isNoContent());
        // The pause gives both pending deployments time to finish; if one recreated the endpoint
        // after the delete, the checks below would find it.
        Thread.sleep(3000);
        mvc.perform(get("/sql-endpoint/brief")).andExpect(status().isNotFound());
        assertFalse(Files.exists(storage.resolve("sql/brief")));
    }

    @Test
    void reformulatedSqlReturnsTheRowsTheViewQueryAsksFor() throws Exception {
        // Bruno is filtered out and the rest is ordered by name, so the expected rows are Ada,
        // then Chiara, with one column each.
        String sql = reformulate("people", "SELECT name FROM classes.\"Person\" WHERE name <> 'Bruno' ORDER BY name");
        assertEquals(List.of(List.of("Ada"), List.of("Chiara")), run(sql));
    }

    /** Joins two views, groups, orders by a select item's position and keeps the first row. */
    @Test
    void joinGroupByOrderByPositionAndLimit() throws Exception {
        // ORDER BY 2 sorts on count(*): Bolzano has 2 persons and Trento 1, so DESC with LIMIT 1
        // keeps Bolzano with "2".
        String sql = reformulate("people", "SELECT c.\"cityName\", count(*) AS n FROM classes.\"Person\" p "
                + "JOIN classes.\"City\" c ON p.\"livesIn\" = c.\"city_id\" GROUP BY c.\"cityName\" ORDER BY 2 DESC LIMIT 1");
        assertEquals(List.of(List.of("Bolzano", "2")), run(sql));
    }

    @Test
    void queryOnAMissingViewOrUnsupportedOverTheCatalogAnswers400() throws Exception {
        // A view the mapping does not define must give 400 rather than a server error.
        mvc.perform(get("/sql-endpoint/people/reformulate").param("query", "SELECT * FROM nowhere").header("X-User", "tester"))
                .andExpect(status().isBadRequest());
        // DISTINCT ON over pg_catalog is rejected with 400 as well.
        mvc.perform(get("/sql-endpoint/people/reformulate").param("query", "SELECT DISTINCT ON (relname) relname FROM pg_catalog.pg_class")
                        .header("X-User", "tester"))
                .andExpect(status().isBadRequest());
    }

    @Test
    void shortNamesOfTheMappingClassesAndProperties() throws Exception {
        // No endpoint id or X-User header is needed: short names are computed from the uploaded
        // mapping and configuration alone.
        String json = mvc.perform(multipart("/configuration-tools/short-names")
                        .file(new MockMultipartFile("r2rml", mapping))
                        .file(new MockMultipartFile("configuration", configuration)))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // The JSON is passed as the failure message so that a mismatch shows the whole answer.
        assertTrue(json.contains("\"ex:livesIn\"") && json.contains("\"ex:Person\""), json);
    }
}
