/*
 * Carries the settings of a SPARQL endpoint. Jackson can build it from a JSON object with the keys
 * properties, accessPolicy, description and projectId, which pass unchanged to
 * EndpointConfiguration.
 */
package ai.ontopic.server.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import javax.annotation.Nullable;

public class SparqlEndpointConfiguration extends EndpointConfiguration {

    public SparqlEndpointConfiguration(@JsonProperty("properties") Map<String, String> properties,
                                       @JsonProperty("accessPolicy") @Nullable AccessPolicy accessPolicy,
                                       @JsonProperty("description") @Nullable String description,
                                       @JsonProperty("projectId") @Nullable String projectId) {
        super(properties, accessPolicy, description, projectId);
    }
}
