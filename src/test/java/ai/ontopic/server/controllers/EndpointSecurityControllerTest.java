/*
 * Builds the wire server and the REST controllers from the same SqlComponent beans, so a change
 * made over REST is seen by logins over the wire. The setup makes the source table and two digests
 * in PostgreSQL, writes the endpoint folder and a role-assignment file, and starts the identity
 * service on that file. It then builds an endpoint manager, a user store on the security folder,
 * and a wire server that asks the identity service for each user's roles. The tests share the
 * running server, the store and the digests file, so each test that logs in first puts the digests
 * it needs.
 */
package ai.ontopic.server.controllers;

import ai.ontopic.bi.reformulation.auth.ConfigurableUserStore;
import ai.ontopic.bi.reformulation.auth.UserStore;
import ai.ontopic.server.TestPorts;
import ai.ontopic.server.beans.SqlComponent;
import ai.ontopic.server.manager.SqlEndpointManager;

import com.fasterxml.jackson.databind.ObjectMapper;

import identity.IdentityService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.setup.MockMvcBuilders.standaloneSetup;

/**
 * The endpoint-security jobs through the real controllers (without the licence interceptor) and
 * the beans SqlComponent makes, the wire server among them: an SQL endpoint "secured" over the
 * table sec_person whose access policy admits the role "analyst", which the identity service
 * stand-in gives sec_alice and not sec_bob; digests of both users made by PostgreSQL.
 */
class EndpointSecurityControllerTest {

    /**
     * The one password of both users; only their digests differ.
     */
    private static final String PASSWORD = "sec secret";
    /**
     * User name to PostgreSQL-made digest, kept sorted by name; it is the body of every digests
     * PUT.
     */
    private static final Map<String, String> digests = new TreeMap<>();
    /**
     * One factory for every bean; the tests use it again to build stores and TLS contexts the way
     * a start would.
     */
    private static final SqlComponent beans = new SqlComponent();

    @TempDir
    static Path folder;
    private static MockMvc mvc;
    private static int pgPort;

    @BeforeAll
    static void start() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/vkgtest", "vkg", "vkg");
             Statement s = c.createStatement()) {
            s.execute("DROP TABLE IF EXISTS sec_person");
            s.execute("CREATE TABLE sec_person (id INT PRIMARY KEY, name TEXT NOT NULL)");
            s.execute("INSERT INTO sec_person VALUES (1, 'Ada'), (2, 'Bruno')");
            for (String user : List.of("sec_alice", "sec_bob"))
                digests.put(user, TestPorts.scramDigest(s, user, PASSWORD));
        }
        Path endpoint = Files.createDirectories(folder.resolve("storage/sql/secured"));
        for (String name : List.of("mapping.ttl", "configuration.json"))
            Files.write(endpoint.resolve(name), resource(name));
        Path assignments = Files.write(folder.resolve("assignments.json"), resource("assignments.json"));

        int identityPort = TestPorts.freePort();
        // The identity service runs on its own port and answers, from assignments.json, which
        // roles each user holds.
        IdentityService.main(new String[]{String.valueOf(identityPort), assignments.toString()});
        SqlEndpointManager manager = beans.getSQLEndpointManager(folder.resolve("storage").toString(), false);
        // "false" keeps the store reading its users from the security folder, with no static user
        // or digest.
        UserStore users = beans.getScramUserDataProvider("false", folder.resolve("security").toString(), null, null);
        pgPort = TestPorts.freePort();
        // This wire server has no TLS context and shares its user store and manager with the
        // controllers below, so digests put over REST decide the logins over the wire.
        var wire = beans.getPGWireProtocolServer(pgPort, "true", null, users, manager,
                beans.getUserAssignmentExtractor("http://localhost:" + identityPort + "/"));
        // start runs on a pool thread, and awaitPort then holds the setup until the wire port
        // accepts connections.
        CompletableFuture.runAsync(wire::start);
        // A null first argument leaves the controller without a TLS context, which is why its CA
        // certificate route answers 404.
        mvc = standaloneSetup(new EndpointSecurityController(null, users), new SqlEndpointController(manager)).build();
        TestPorts.awaitPort("localhost", pgPort);
    }

    private static byte[] resource(String name) throws IOException {
        return EndpointSecurityControllerTest.class.getResourceAsStream("/security/" + name).readAllBytes();
    }

    private static void login(String user) throws SQLException {
        // Opens a connection and closes it at once; a refused login surfaces as an SQLException
        // carrying the server's SQL state.
        DriverManager.getConnection("jdbc:postgresql://localhost:" + pgPort + "/secured?sslmode=disable", user, PASSWORD).close();
    }

    private static ResultActions putDigests(Map<String, String> userDigests) throws Exception {
        return mvc.perform(put("/endpoint-security/user-digests").contentType(MediaType.APPLICATION_JSON)
                .content(new ObjectMapper().writeValueAsString(userDigests)));
    }

    @Test
    void putDigestsLetsTheUsersInAndListsThemDeleteLocksThemOut() throws Exception {
        // Both digests are stored, and sec_alice, whom the identity service gives the role
        // analyst, can then log in.
        putDigests(digests).andExpect(status().isOk());
        login("sec_alice");
        // As at a start, the store is read again from the folder.
        var reread = (ConfigurableUserStore) beans.getScramUserDataProvider("false", folder.resolve("security").toString(), null, null);
        // The reread store lists exactly the users that were put, so the digests reached the
        // folder, and it offers only SCRAM-SHA-256.
        assertEquals(digests.keySet(), Set.copyOf(reread.getUsers()));
        assertEquals(List.of("SCRAM-SHA-256"), reread.getSupportedMechanisms());

        // One invalid digest rejects the whole set and keeps the users in force.
        putDigests(Map.of("sec_alice", "not a digest")).andExpect(status().isInternalServerError());
        // Both users put before the rejected request are still listed.
        mvc.perform(get("/endpoint-security/users")).andExpect(status().isOk())
                .andExpect(content().json("[\"sec_alice\", \"sec_bob\"]"));

        // Deleting clears all digests: sec_alice's next login fails with 28P01, like an unknown
        // user, and the list is empty.
        mvc.perform(delete("/endpoint-security/user-digests")).andExpect(status().isOk());
        assertEquals("28P01", assertThrows(SQLException.class, () -> login("sec_alice")).getSQLState());
        mvc.perform(get("/endpoint-security/users")).andExpect(content().json("[]"));
    }

    /** only-static-pg-user given as true: the one user of the settings, not the digests file. */
    @Test
    void onlyStaticPgUserKeepsTheUserOfTheSettings() throws Exception {
        // With "true" the store holds only the user "solo" with the given digest and ignores the
        // digests in the folder.
        UserStore only = beans.getScramUserDataProvider("true", folder.resolve("security").toString(), "solo", digests.get("sec_alice"));
        // findUser returns normally for solo; the next line requires it to throw for a user found
        // only in the folder.
        only.findUser("solo");
        assertThrows(Exception.class, () -> only.findUser("sec_alice"));
    }

    @Test
    void caCertificateIsTheFileWhenSetAnd404WhenNot() throws Exception {
        Path keystore = folder.resolve("keystore.p12");
        // keytool must exit with 0, because getTLSContext below needs this keystore.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", keystore.toString(), "-storetype", "PKCS12", "-storepass", "changeit",
                "-alias", "sec", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // The route is expected to answer exactly this file's bytes.
        Path ca = Files.writeString(folder.resolve("ca.crt"), "-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----\n");

        // The last argument of getTLSContext is the CA certificate path: when it is given, the
        // route returns that file, and when it is null, the route answers 404.
        standaloneSetup(new EndpointSecurityController(beans.getTLSContext(keystore.toString(), "changeit", "changeit", ca.toString()), null))
                .build().perform(get("/endpoint-security/ca-certificate"))
                .andExpect(status().isOk()).andExpect(content().bytes(Files.readAllBytes(ca)));
        standaloneSetup(new EndpointSecurityController(beans.getTLSContext(keystore.toString(), "changeit", "changeit", null), null))
                .build().perform(get("/endpoint-security/ca-certificate")).andExpect(status().isNotFound());
        // Without a keystore there is no authenticator at all.
        mvc.perform(get("/endpoint-security/ca-certificate")).andExpect(status().isNotFound());
    }

    @Test
    void accessPolicyAdmitsTheRoleFromTheIdentityServiceOverTheWireAndFromTheHeadersOverRest() throws Exception {
        // The digests are put again because the first test may already have run and deleted them.
        putDigests(digests).andExpect(status().isOk());
        login("sec_alice");
        // sec_bob has a valid digest but lacks the role analyst, so he is refused with 3D000 and a
        // "not found" message, as if the endpoint did not exist, rather than with a password
        // error.
        SQLException refused = assertThrows(SQLException.class, () -> login("sec_bob"));
        assertEquals("3D000", refused.getSQLState());
        assertTrue(refused.getMessage().contains("not found"), refused.getMessage());

        String query = "SELECT name FROM classes.\"Person\"";
        // Over REST the roles come from the X-roles header as a comma-separated list, and one
        // matching analyst is enough; sec_carol has no digest, and REST does not need one.
        mvc.perform(get("/sql-endpoint/secured/reformulate").param("query", query)
                .header("X-User", "sec_carol").header("X-roles", "clerk,analyst")).andExpect(status().isOk());
        // A group of the role's name is no role.
        mvc.perform(get("/sql-endpoint/secured/reformulate").param("query", query)
                .header("X-User", "sec_bob").header("X-roles", "clerk").header("X-groups", "analyst")).andExpect(status().isNotFound());
        // With no user headers at all, the request is refused with 401 rather than 404.
        mvc.perform(get("/sql-endpoint/secured/reformulate").param("query", query)).andExpect(status().isUnauthorized());
    }
}
