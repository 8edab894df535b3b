/*
 * Fetches a user's roles and groups from an identity service over HTTP and returns them as a
 * ListPair. The constructor fixes the assignment path under the given base URL. extract appends
 * the identifier, sends a JSON GET, and passes a 200 body to parseAssignments. That method checks
 * that the returned userId matches before it reads the two arrays. Fetch, status and JSON syntax
 * failures are thrown as ReformulationException; most carry one generic message and log the
 * detail, while a 404 passes the service's body through.
 */
package ai.ontopic.server.manager;

import ai.ontopic.bi.reformulation.core.ListPair;
import ai.ontopic.bi.reformulation.core.Extractor;
import ai.ontopic.bi.reformulation.error.ReformulationException;

import com.google.common.collect.ImmutableList;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import lombok.SneakyThrows;

import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdentityServiceUserAssignmentExtractor implements Extractor {
  private static final Logger logger = LoggerFactory.getLogger(IdentityServiceUserAssignmentExtractor.class);
  private static String fetchErrorMessage = "Could not fetch user assignments";

  private final String baseUrl;

  public IdentityServiceUserAssignmentExtractor(String baseUrl) {
    // The path is appended as is, so the base URL has to end with a slash.
    this.baseUrl = baseUrl + "identity/roleOrGroupAssignments/";
  }

  @Override
  @SneakyThrows
  public ListPair extract(String identifier) {
    URI uri;
    try {
      // The identifier is concatenated without encoding, so characters that are illegal in a URI
      // end up in URISyntaxException here.
      uri = (new URIBuilder(baseUrl + identifier)).build();
    } catch (URISyntaxException e) {
      logger.error("Error fetching user assignments: {}", e.getMessage());
      throw new ReformulationException(fetchErrorMessage);
    }
    HttpRequest request = HttpRequest
      .newBuilder()
      .uri(uri)
      .GET()
      .header("Accept", "application/json")
      .build();

    try {
      // A new HttpClient is built for every call.
      HttpResponse<String> response = HttpClient
        .newHttpClient()
        .send(request, HttpResponse.BodyHandlers.ofString());

      int status = response.statusCode();
      // Unlike other non-200 statuses, a 404 uses the service's own body as the message.
      if (status == 404) {
        throw new ReformulationException(response.body());
      }
      if (status != 200) {
        logger.error("Error fetching user assignments (status {}): {}", status, response.body());
        throw new ReformulationException(fetchErrorMessage);
      }
      // parseAssignments runs inside this try, but its ReformulationExceptions are not caught
      // below and pass through unchanged.
      return parseAssignments(response.body(), identifier);
    } catch (IOException | InterruptedException e) {
      logger.error("Error fetching user assignments: {}", e.getMessage());
      throw new ReformulationException(fetchErrorMessage);
    }
  }

  @SneakyThrows
  private static ListPair parseAssignments(String responseBody, String userId) {
    // An empty 200 body gives empty roles and groups, not an error.
    if (responseBody == null || responseBody.isEmpty()) {
      return ListPair.empty();
    }
    try {
      JsonObject json = JsonParser.parseString(responseBody).getAsJsonObject();
      var responseUserId = json.has("userId") ? json.get("userId").getAsString() : null;
      // A response for another user is rejected, and a missing userId counts as a mismatch.
      if (responseUserId == null || !responseUserId.equals(userId)) {
        logger.error("Error fetching user assignments: User ID in response does not match requested user");
        throw new ReformulationException(fetchErrorMessage);
      }
      // A missing or non-array field gives an empty list; each element is read with getAsString.
      ImmutableList<String> roles = json.has("roles") && json.get("roles").isJsonArray()
        ? json.getAsJsonArray("roles").asList().stream()
        .map(JsonElement::getAsString)
        .collect(ImmutableList.toImmutableList())
        : ImmutableList.of();
      ImmutableList<String> groups = json.has("groups") && json.get("groups").isJsonArray()
        ? json.getAsJsonArray("groups").asList().stream()
        .map(JsonElement::getAsString)
        .collect(ImmutableList.toImmutableList())
        : ImmutableList.of();
      return ListPair.of(roles, groups);
    } catch (JsonSyntaxException e) {
      logger.error("Invalid user assignment response format: {}", e.getMessage());
      throw new ReformulationException(fetchErrorMessage);
    }
  }
}
