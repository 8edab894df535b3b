/*
 * Pairs a SQL endpoint's query engine with its parsed configuration. Closing the endpoint closes
 * the engine.
 */
package ai.ontopic.server.manager;

import ai.ontopic.bi.reformulation.api.QueryEngine;
import ai.ontopic.server.configuration.EndpointConfiguration;
import ai.ontopic.server.configuration.SqlEndpointConfiguration;

public class SqlEndpoint implements Endpoint {

    private final QueryEngine reformulator;
    private final SqlEndpointConfiguration configuration;

    public SqlEndpoint(QueryEngine reformulator, SqlEndpointConfiguration configuration) {
        this.reformulator = reformulator;
        this.configuration = configuration;
    }

    @Override
    public void close() {
        // Any exception raised while closing the engine is printed and swallowed, so close itself
        // never throws.
        try {
            this.reformulator.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final EndpointConfiguration getEndpointConfiguration() {
        return configuration;
    }

    public final QueryEngine getReformulator() {
        return reformulator;
    }


    private SqlEndpointConfiguration getConfiguration() {
        return configuration;
    }
}
