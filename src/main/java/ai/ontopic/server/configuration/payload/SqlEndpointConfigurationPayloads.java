/*
 * Payload set for an SQL endpoint that can be turned, together with the endpoint's non-null
 * settings, into a BI connector configuration.
 */
package ai.ontopic.server.configuration.payload;

import ai.ontopic.bi.injection.BIConnectorConfiguration;
import ai.ontopic.server.configuration.SqlEndpointConfiguration;

import javax.annotation.Nonnull;

public interface SqlEndpointConfigurationPayloads extends EndpointConfigurationPayloads {
    BIConnectorConfiguration toOntopConfiguration(@Nonnull SqlEndpointConfiguration configuration);
}
