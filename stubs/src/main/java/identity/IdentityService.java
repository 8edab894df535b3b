package identity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Stand-in for the sign-in (identity) service, which the server asks for a user's roles and
 * groups when {@code identity-service-url} is set. It answers
 * {@code GET /identity/roleOrGroupAssignments/<user>} from a JSON file, read again at each request:
 * an object with an entry per user, {@code {"alice": {"roles": [...], "groups": [...]}}}. The
 * answer is the user's entry with the user's name as {@code userId}; a user without an entry
 * gets 404.
 * <p>
 * {@code java -cp 'lib-cli/*' identity.IdentityService <port> <assignments.json>}
 */
public final class IdentityService {

    private static final String PATH = "/identity/roleOrGroupAssignments/";

    public static void main(String[] args) throws IOException {
        final Path assignments = Path.of(args[1]);
        final HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext(PATH, exchange -> answer(exchange, assignments));
        server.start();
    }

    private static void answer(HttpExchange exchange, Path assignments) throws IOException {
        final String user = exchange.getRequestURI().getPath().substring(PATH.length());
        int status;
        String body;
        if (!exchange.getRequestMethod().equals("GET")) {
            status = 405;
            body = "Only GET is served";
        } else {
            try {
                final ObjectMapper mapper = new ObjectMapper();
                final JsonNode entry = mapper.readTree(assignments.toFile()).get(user);
                if (entry instanceof ObjectNode) {
                    final ObjectNode answer = mapper.createObjectNode().put("userId", user);
                    answer.setAll((ObjectNode) entry);
                    status = 200;
                    body = mapper.writeValueAsString(answer);
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                } else {
                    status = 404;
                    body = "No assignments for user " + user;
                }
            } catch (IOException e) {
                status = 500;
                body = "Cannot read " + assignments + ": " + e.getMessage();
            }
        }
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
