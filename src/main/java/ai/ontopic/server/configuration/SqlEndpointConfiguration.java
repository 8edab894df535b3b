/*
 * Carries the settings of an SQL endpoint. It is built from JSON keys properties, accessPolicy,
 * description and projectId, all handed as they are to EndpointConfiguration.
 */
package ai.ontopic.server.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import javax.annotation.Nullable;

public class SqlEndpointConfiguration extends EndpointConfiguration {

    public SqlEndpointConfiguration(@JsonProperty("properties") Map<String, String> properties,
                                    @JsonProperty("accessPolicy") @Nullable AccessPolicy accessPolicy,
                                    @JsonProperty("description") @Nullable String description,
                                    @JsonProperty("projectId") @Nullable String projectId) {
        super(properties, accessPolicy, description, projectId);
    }
}
