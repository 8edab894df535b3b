/*
 * Serves the security material of the PostgreSQL wire protocol server over REST: a download of the
 * CA certificate file, and endpoints to replace, clear and list the user digests. Both
 * collaborators may be absent. The Authenticator is nullable, and the user store is only managed
 * when it is a ConfigurableUserStore. Each endpoint answers 404 when the collaborator it needs is
 * missing. Clearing digests reuses the same configure call as updating them, with an empty map,
 * and ReformulationException or serialization errors become HTTP 500 responses.
 */
package ai.ontopic.server.controllers;

import ai.ontopic.bi.reformulation.auth.ConfigurableUserStore;
import ai.ontopic.bi.reformulation.auth.UserStore;
import ai.ontopic.bi.reformulation.error.ReformulationException;
import ai.ontopic.bi.reformulation.security.Authenticator;
import ai.ontopic.server.exceptions.Http404Exception;
import ai.ontopic.server.exceptions.Http500Exception;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.Nullable;

import java.util.Map;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Tag(name = "Endpoint security")
@RequestMapping(path= "/endpoint-security/")
public class EndpointSecurityController {

    /**
     * Null when no Authenticator is supplied, in which case getCaCertificate always answers 404.
     */
    private final @Nullable Authenticator certificateManager;
    /**
     * Non-null only when the injected UserStore supports reconfiguration; otherwise the update,
     * delete and list endpoints all answer 404.
     */
    private final @Nullable ConfigurableUserStore userDigestManager;

    @Autowired
    public EndpointSecurityController(@Nullable Authenticator certificateManager, UserStore userStore) {
        this.certificateManager = certificateManager;
        // Narrows the store by type once at construction, so each handler tests this single field
        // instead of repeating the instanceof check.
        this.userDigestManager = (userStore instanceof ConfigurableUserStore) ? (ConfigurableUserStore) userStore : null;
    }

    @Operation(summary = "Get the CA certificate used by the PostgreSQL wire protocol server",
            description = "Get the CA certificate used to secure the PostgreSQL wire protocol (TLS). This certificate is usually at first launch.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "CA certificate", content = @Content),
            @ApiResponse(responseCode = "404", description = "No CA certificate available", content = @Content),
            @ApiResponse(responseCode = "503", description = "Service unavailable (e.g. due to an invalid or missing license)", content = @Content),
    })
    @GetMapping(value = "ca-certificate", produces = "application/octet-stream")
    @ResponseBody
    @SneakyThrows
    private ResponseEntity<Resource> getCaCertificate() {
        // Assigned inside the condition below, so the certificate path is read only once and only
        // after certificateManager is known to be non-null.
        final String path;
        // Short-circuit order matters here: a missing manager, a null path and an empty path all
        // fall through to the 404 below.
        if (certificateManager != null
                && (path = certificateManager.getCaCertificate()) != null
                && !path.isEmpty()) {
            // The resource is built from the path alone; whether the file exists or can be read is
            // not checked in this method.
            final FileSystemResource resource = new FileSystemResource(path);
            // The download is offered as an attachment named ca.crt, whatever the file is called
            // on disk.
            return ResponseEntity.ok()
                    .contentType(MediaType.APPLICATION_OCTET_STREAM)
                    .header("Content-Disposition", "attachment; filename=ca.crt")
                    .body(resource);
        }
        // Reached for every case where the condition above fails.
        throw new Http404Exception("No CA certificate available");
    }

    @Operation(summary = "Update the user digests",
            description = "Update the user digests used for authenticating PostgreSQL wire protocol users")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "User digests updated",  content = @Content),
            @ApiResponse(responseCode = "400", description = "Invalid user digests", content = @Content),
            @ApiResponse(responseCode = "404", description = "Updating user digests is disabled",  content = @Content),
            @ApiResponse(responseCode = "500", description = "Internal server error",  content = @Content),
            @ApiResponse(responseCode = "503", description = "Service unavailable (e.g. due to an invalid or missing license)", content = @Content),
    })
    @PutMapping(value = "user-digests", consumes = "application/json", produces = "text/plain; charset=UTF-8")
    @SneakyThrows
    private ResponseEntity<String> updateUserDigests(@RequestBody Map<String, String> digests) {
        // Guard shared by all three digest endpoints: without a configurable store there is
        // nothing to update, clear or list.
        if (userDigestManager == null) {
            throw new Http404Exception("User digest management is disabled");
        }
        try {
            // The string map from the JSON body is handed to the store unchanged in a single call.
            userDigestManager.configure(digests);
            return ResponseEntity.ok()
                    .header("Content-Type", "text/plain; charset=UTF-8")
                    .body("User digests updated successfully");
        } catch (ReformulationException e) {
            // Only ReformulationException is mapped to 500 with its message; other exceptions
            // propagate, and @SneakyThrows lets checked ones through without a throws clause.
            throw new Http500Exception(e.getMessage());
        }
    }

    @Operation(summary = "Delete the user digests",
            description = "Delete the user digests used for authenticating PostgreSQL wire protocol users")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "User digests deleted",  content = @Content),
            @ApiResponse(responseCode = "404", description = "Deleting user digests is disabled",  content = @Content),
            @ApiResponse(responseCode = "500", description = "Internal server error",  content = @Content),
            @ApiResponse(responseCode = "503", description = "Service unavailable (e.g. due to an invalid or missing license)", content = @Content),
    })
    @DeleteMapping(value = "user-digests", produces = "text/plain; charset=UTF-8")
    @SneakyThrows
    private ResponseEntity<String> deleteUserDigests() {
        if (userDigestManager == null) {
            throw new Http404Exception("User digest management is disabled");
        }
        try {
            // Deleting is expressed as configuring an empty map, so it goes through the same store
            // call and error mapping as an update.
            final ImmutableMap<String, String> emptyMap = ImmutableMap.of();

            userDigestManager.configure(emptyMap);

            return ResponseEntity.ok()
                    .header("Content-Type", "text/plain; charset=UTF-8")
                    .body("User digests deleted successfully");
        } catch (ReformulationException e) {
            throw new Http500Exception(e.getMessage());
        }
    }

    @Operation(summary = "Get the users",
            description = "Get the list of users")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Users list received", content = @Content),
            @ApiResponse(responseCode = "404", description = "Users list is disabled", content = @Content),
            @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content)
    })
    @GetMapping(value = "/users", produces = "text/plain; charset=UTF-8")
    @SneakyThrows
    private ResponseEntity<String> listUsers() {
        if (userDigestManager == null) {
            throw new Http404Exception("User digest management is disabled");
        }
        // The entries returned are the store's user names. They are serialized as a JSON array but
        // sent as text/plain.
        final ImmutableList<?> users = userDigestManager.getUsers();
        // A new ObjectMapper is created on each call rather than shared between requests.
        final ObjectMapper objectMapper = new ObjectMapper();
        try {
            String usersJson = objectMapper.writeValueAsString(users);
            return ResponseEntity.ok()
                    .contentType(MediaType.TEXT_PLAIN)
                    .body(usersJson);
        } catch (JsonProcessingException e) {
            // A serialization failure becomes a 500 whose message carries the Jackson error text.
            throw new Http500Exception("Problem in generating the json for the controller /users " + e.getMessage());
        }
    }
}
