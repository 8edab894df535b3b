/*
 * Starts the whole application once, with the PostgreSQL wire server enabled over TLS, and then
 * talks to it as an ordinary PostgreSQL client would. The setup builds the source table and a
 * SCRAM digest on the real database, writes an endpoint folder and a digest file for the server to
 * read at start, generates a keystore and picks two free ports. The tests then compare what the
 * wire server answers with what the source table holds. All tests share the one running server and
 * its static ports, and the start-up test reuses the wire port on purpose.
 */
package ai.ontopic.server;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The PostgreSQL wire protocol jobs through the start itself: OntopicServerApplication.main with
 * the wire server on and a TLS keystore, an SQL endpoint "people" in the storage folder over the
 * table wire_person, and a user whose SCRAM digest PostgreSQL made. The client is the PostgreSQL
 * JDBC driver.
 */
class WireServerTest {

    /**
     * The database that the endpoint's mapping reads; the setup and one test also query it
     * directly to get the expected rows.
     */
    private static final String SOURCE = "jdbc:postgresql://localhost:5432/vkgtest";
    private static final String USER = "wire_test_user";
    private static final String PASSWORD = "wire secret";

    @TempDir
    static Path folder;
    private static int restPort;
    private static int pgPort;

    @BeforeAll
    static void start() throws Exception {
        String digest;
        try (Connection c = DriverManager.getConnection(SOURCE, "vkg", "vkg"); Statement s = c.createStatement()) {
            // The table is rebuilt on every run so the expected rows are exactly these three; the
            // ages and scores are the ones the arithmetic tests below rely on.
            s.execute("DROP TABLE IF EXISTS wire_person");
            s.execute("CREATE TABLE wire_person (id INT PRIMARY KEY, name TEXT NOT NULL, age INT NOT NULL, score NUMERIC NOT NULL)");
            s.execute("INSERT INTO wire_person VALUES (1, 'Bruno', 41, 2.5), (2, 'Ada', 36, 0), (3, 'Chiara', 29, 10)");
            // PostgreSQL makes the digest itself, so the server is given a value in the format a
            // PostgreSQL client authenticates against.
            digest = TestPorts.scramDigest(s, USER, PASSWORD);
        }
        // The endpoint's id is its folder name under storage/sql, which is why clients connect to
        // the database "people".
        Path endpoint = Files.createDirectories(folder.resolve("storage/sql/people"));
        for (String name : List.of("mapping.ttl", "configuration.json"))
            Files.write(endpoint.resolve(name), WireServerTest.class.getResourceAsStream("/wire/" + name).readAllBytes());
        Path security = Files.createDirectories(folder.resolve("security"));
        // The digest file maps each user name to its digest, here the one user of these tests.
        Files.writeString(security.resolve("user-digests.json"), "{\"" + USER + "\": \"" + digest + "\"}");

        Path keystore = folder.resolve("keystore.p12");
        // keytool from the running JDK makes a PKCS12 keystore with an RSA key pair for localhost;
        // an exit code other than 0 fails the setup before the server starts.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", keystore.toString(), "-storetype", "PKCS12", "-storepass", "changeit",
                "-alias", "wire", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());

        restPort = TestPorts.freePort();
        pgPort = TestPorts.freePort();
        // main returns with the servers left running for the tests; the named in-memory H2
        // datasource gives the application a database of its own, apart from the source.
        OntopicServerApplication.main(new String[]{
                "--port=" + restPort,
                "--pg-port=" + pgPort,
                "--enable-pg-wire-protocol=",
                "--storage=" + folder.resolve("storage"),
                "--endpoint-security-dir=" + security,
                "--tls-keystore=" + keystore,
                "--tls-keystore-password=changeit",
                "--spring.datasource.url=jdbc:h2:mem:wire"});
        // The wire server starts on its own thread once the context is up.
        TestPorts.awaitPort("localhost", pgPort);
    }

    /**
     * The options become the URL query, so each test picks its protocol and TLS mode; the password
     * is a parameter so that a wrong one can be tried.
     */
    private static Connection connect(String database, String password, String options) throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://localhost:" + pgPort + "/" + database + "?" + options, USER, password);
    }

    /**
     * Reads the first column of every remaining row as text, consuming the result set.
     */
    private static List<String> column(ResultSet r) throws SQLException {
        List<String> values = new ArrayList<>();
        while (r.next())
            values.add(r.getString(1));
        return values;
    }

    @Test
    void restServerStartsBehindTheLicenceCheck() throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://localhost:" + restPort + "/healthcheck")).build(),
                HttpResponse.BodyHandlers.ofString());
        // The 503 shows that the licence interceptor also guards routes when the application is
        // started through main.
        assertEquals(503, response.statusCode());
    }

    @Test
    void userWithDigestIsLetInWrongPasswordUnknownEndpointAndUnknownUserAreRefused() throws Exception {
        try (Connection c = connect("people", PASSWORD, "sslmode=disable")) {
            assertEquals(List.of("Ada"), column(c.createStatement().executeQuery(
                    "SELECT name FROM \"classes\".\"Person\" WHERE name = 'Ada'")));
        }
        // 28P01 is PostgreSQL's invalid password code: a wrong password must fail authentication.
        assertEquals("28P01", assertThrows(SQLException.class, () -> connect("people", "wrong", "sslmode=disable")).getSQLState());
        // 3D000 is the invalid catalogue code: a database name that matches no endpoint is refused
        // even with the right password.
        assertEquals("3D000", assertThrows(SQLException.class, () -> connect("nowhere", PASSWORD, "sslmode=disable")).getSQLState());
        // An unknown user gets the same 28P01 as a wrong password, so the client cannot tell the
        // two cases apart.
        assertEquals("28P01", assertThrows(SQLException.class, () -> DriverManager.getConnection(
                "jdbc:postgresql://localhost:" + pgPort + "/people?sslmode=disable", "nobody", PASSWORD)).getSQLState());
    }

    @Test
    void simpleAndExtendedQueriesReturnTheSourceRowsAndErrorsLeaveTheSessionOpen() throws Exception {
        // The expected names come straight from the source, in the same order the query through
        // the endpoint uses: Ada, Bruno, Chiara.
        List<String> source;
        try (Connection c = DriverManager.getConnection(SOURCE, "vkg", "vkg")) {
            source = column(c.createStatement().executeQuery("SELECT name FROM wire_person ORDER BY name"));
        }
        // preferQueryMode=simple makes the driver send each statement as one simple Query message
        // instead of the Parse, Bind and Execute sequence.
        try (Connection c = connect("people", PASSWORD, "sslmode=disable&preferQueryMode=simple")) {
            Statement s = c.createStatement();
            assertEquals(source, column(s.executeQuery("SELECT name FROM \"classes\".\"Person\" ORDER BY name")));
            // The query fails on a relation that does not exist, and the first query is then run
            // again, which shows the error neither closes the session nor leaves it unusable.
            assertThrows(SQLException.class, () -> s.executeQuery("SELECT name FROM nowhere"));
            assertEquals(source, column(s.executeQuery("SELECT name FROM \"classes\".\"Person\" ORDER BY name")));
        }
        // Without preferQueryMode the driver uses the extended protocol and binds the two
        // parameters separately.
        try (Connection c = connect("people", PASSWORD, "sslmode=disable")) {
            PreparedStatement p = c.prepareStatement("SELECT name FROM \"classes\".\"Person\" WHERE name <> ? AND age > ? ORDER BY name");
            p.setString(1, "Ada");
            p.setInt(2, 30);
            // name <> 'Ada' and age > 30 leaves only Bruno (41), because Chiara is 29.
            assertEquals(List.of("Bruno"), column(p.executeQuery()));
            // This failure comes from a second statement on the same connection; p is then run
            // again with new values.
            assertThrows(SQLException.class, () -> c.prepareStatement("SELECT name FROM nowhere").executeQuery());
            p.setString(1, "Bruno");
            p.setInt(2, 20);
            // name <> 'Bruno' and age > 20 keeps Ada (36) and Chiara (29), in name order.
            assertEquals(List.of("Ada", "Chiara"), column(p.executeQuery()));
        }
    }

    /** A numeric zero sent in binary stays zero; a negative parameter after a minus sign stays a number. */
    @Test
    void binaryZeroAndNegativeParameterAfterAMinus() throws Exception {
        // prepareThreshold=-1 has the driver use a server-side prepared statement from the first
        // execution, and binaryTransferEnable=NUMERIC asks for NUMERIC values in binary, so Ada's
        // score of 0 comes back in binary form.
        try (Connection c = connect("people", PASSWORD, "sslmode=disable&prepareThreshold=-1&binaryTransferEnable=NUMERIC")) {
            // The parameter follows a minus sign: 0 - (-30) is 30, so the filter is age > 30. If
            // -30 were pasted in as text right after the minus, the two dashes would start an SQL
            // line comment.
            PreparedStatement p = c.prepareStatement("SELECT score FROM \"classes\".\"Person\" WHERE age > 0 -? AND name = 'Ada'");
            p.setInt(1, -30);
            // Ada is 36 and her score is 0, so exactly one row holding "0" is expected.
            assertEquals(List.of("0"), column(p.executeQuery()));
        }
    }

    /** VARIANCE gives the variance of the ages, not their standard deviation. */
    @Test
    void varianceIsNotTheStandardDeviation() throws Exception {
        try (Connection c = connect("people", PASSWORD, "sslmode=disable")) {
            ResultSet r = c.createStatement().executeQuery("SELECT VARIANCE(age) FROM \"classes\".\"Person\"");
            r.next();
            // The ages 41, 36 and 29 have a mean of 35.33. Their squared deviations 32.11, 0.44
            // and 40.11 sum to 72.67, and dividing by n - 1 = 2 gives 36.33; the standard
            // deviation would be about 6.03.
            assertEquals(36.33, r.getDouble(1), 0.01);
        }
    }

    /** A query over no relation is answered by the server itself. */
    @Test
    void constantsWithoutRelationsAreAnsweredWithoutTheSource() throws Exception {
        try (Connection c = connect("people", PASSWORD, "sslmode=disable&preferQueryMode=simple")) {
            // The query names no table, so its single row "ok" does not depend on the mapping or
            // on the source.
            assertEquals(List.of("ok"), column(c.createStatement().executeQuery("SELECT 'ok' AS answer")));
        }
    }

    /** Metabase's key begins with a comment: the rewritten query is still answered with its row. */
    @Test
    void leadingCommentDoesNotDecideTheStatementKind() throws Exception {
        try (Connection c = connect("people", PASSWORD, "sslmode=disable")) {
            // The statement begins with a line comment, so the kind of statement has to be found
            // after it; the SELECT must still return its one row.
            ResultSet r = c.createStatement().executeQuery(
                    "-- Metabase\nselect to_char(current_timestamp, 'YYYY-MM-DD HH24:MI:SS.MS TZ')");
            // The unnamed function column takes the function's name, as it does in PostgreSQL.
            assertEquals("to_char", r.getMetaData().getColumnName(1));
            assertEquals(1, column(r).size());
        }
    }

    @Test
    void currentSchemaAndVersionAreAnsweredByTheSession() throws Exception {
        try (Connection c = connect("people", PASSWORD, "sslmode=disable"); Statement s = c.createStatement()) {
            // Both answers are fixed values that the session gives, checked as exact strings.
            assertEquals(List.of("public"), column(s.executeQuery("select current_schema()")));
            assertEquals(List.of("PostgreSQL 8.3, compiled by Visual C++"), column(s.executeQuery("SELECT version()")));
        }
    }

    /** A second start on the wire port this server holds: its REST server stops instead of running on. */
    @Test
    void wireServerOnATakenPortStopsTheStart() throws Exception {
        // A fresh REST port, while the wire port is the one the running server already holds.
        int taken = TestPorts.freePort();
        OntopicServerApplication.main(new String[]{
                "--port=" + taken,
                "--pg-port=" + pgPort,
                "--enable-pg-wire-protocol=",
                "--storage=" + folder.resolve("nothing"),
                "--spring.datasource.url=jdbc:h2:mem:taken"});
        // Polls for up to 10 seconds (100 tries, 100 ms apart) until nothing listens on the REST
        // port.
        for (int i = 0; i < 100 && listening(taken); i++)
            Thread.sleep(100);
        assertFalse(listening(taken));
    }

    private static boolean listening(int port) {
        // Connecting and closing at once tells whether any server accepts connections on the port.
        try (Socket ignored = new Socket("localhost", port)) {
            return true;
        } catch (IOException closed) {
            return false;
        }
    }

    @Test
    void tlsConnectionWithSslmodeRequire() throws Exception {
        // sslmode=require makes the driver insist on TLS, so a returned row shows the wire server
        // negotiates TLS with the keystore made in the setup.
        try (Connection c = connect("people", PASSWORD, "sslmode=require")) {
            assertEquals(List.of("Chiara"), column(c.createStatement().executeQuery(
                    "SELECT name FROM \"classes\".\"Person\" WHERE name = 'Chiara'")));
        }
    }
}
