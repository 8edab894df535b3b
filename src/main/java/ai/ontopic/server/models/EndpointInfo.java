/*
 * Immutable value holding an endpoint's identifier together with an optional project id,
 * description and query URL, each read back through a plain getter. Only the identifier is
 * expected to be present; the other three may be null.
 */
package ai.ontopic.server.models;

import javax.annotation.Nullable;

/**
 * Represents the output information of an endpoint: id, description and query URL
 */
public class EndpointInfo {

    private final String endpointId;
    private final @Nullable String projectId;
    private final @Nullable String description;
    private final @Nullable String queryURL;

    public EndpointInfo(String endpointId,
                        @Nullable String projectId,
                        @Nullable String description,
                        @Nullable String queryURL) {
        this.endpointId = endpointId;
        this.projectId = projectId;
        this.description = description;
        this.queryURL = queryURL;
    }

    public String getEndpointId() {
        return this.endpointId;
    }

    public @Nullable String getProjectId() { return projectId; }

    public @Nullable String getDescription() { return this.description; }

    public @Nullable String getQueryURL() { return this.queryURL; }

    /**
     * All four fields are printed between quotes, so a missing value shows up as the text null
     * inside them, for example projectId='null'.
     */
    @Override
    public String toString() {
        return "EndpointInfo{"
                + "endpointId='" + endpointId + '\''
                + ", projectId='" + projectId + '\''
                + ", description='" + description + '\''
                + ", queryURL='" + queryURL + '\''
                + '}';
    }
}
