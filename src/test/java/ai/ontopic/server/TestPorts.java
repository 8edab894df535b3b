/*
 * Helpers shared by the server tests. freePort asks the operating system for an unused port, and
 * awaitPort polls a host and port until something accepts a connection. scramDigest has a live
 * PostgreSQL build the SCRAM-SHA-256 digest of a password, so a server can be handed a digest that
 * the PostgreSQL JDBC driver can authenticate against.
 */
package ai.ontopic.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * What the tests that start servers share: free ports, waiting for a port, and SCRAM digests made
 * by PostgreSQL.
 */
public final class TestPorts {

    private TestPorts() {
    }

    public static int freePort() throws IOException {
        // Binding port 0 lets the operating system choose an unused port; the socket closes on
        // return, so the number is known to be free only at that moment.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Waits up to 30 seconds for a server to listen on the port. */
    public static void awaitPort(String host, int port) throws Exception {
        // One attempt every 100 ms; the 301st failure (i == 300) rethrows the last connection
        // error, after about 30 seconds.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket(host, port)) {
                return;
            } catch (IOException notYet) {
                if (i == 300) throw notYet;
                Thread.sleep(100);
            }
        }
    }

    /**
     * The SCRAM-SHA-256 digest PostgreSQL makes for the password, through a role created for it
     * and dropped again; the statement's connection must be a superuser's.
     */
    public static String scramDigest(Statement s, String user, String password) throws SQLException {
        // Set first so that CREATE ROLE stores the password as a SCRAM digest.
        s.execute("SET password_encryption = 'scram-sha-256'");
        // Dropping first lets CREATE ROLE succeed when an earlier run left the role behind.
        s.execute("DROP ROLE IF EXISTS " + user);
        s.execute("CREATE ROLE " + user + " PASSWORD '" + password + "'");
        // pg_authid holds the stored digest and only superusers can read it, hence the
        // precondition.
        try (PreparedStatement digest = s.getConnection().prepareStatement("SELECT rolpassword FROM pg_authid WHERE rolname = ?")) {
            digest.setString(1, user);
            ResultSet r = digest.executeQuery();
            r.next();
            return r.getString(1);
        } finally {
            s.execute("DROP ROLE " + user);
        }
    }
}
