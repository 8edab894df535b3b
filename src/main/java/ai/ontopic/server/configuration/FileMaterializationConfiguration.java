/*
 * An endpoint configuration read from JSON with only properties and an access policy; description
 * and project ID are always null, so their getters return empty.
 */
package ai.ontopic.server.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import javax.annotation.Nullable;

public class FileMaterializationConfiguration extends EndpointConfiguration
{
    public FileMaterializationConfiguration(
            @JsonProperty("properties") Map<String,String> properties,
            @JsonProperty("accessPolicy") @Nullable EndpointConfiguration.AccessPolicy accessPolicy)
    {
        super(properties, accessPolicy, null, null);
    }
}
