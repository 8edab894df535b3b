package ai.ontopic.bi.reformulation.api;

import ai.ontopic.bi.reformulation.error.ConfigurationException;

public interface ExecutionFactory {

    /**
     * Takes an SQL string and reports through the given callback.
     */
    ConversionResult createQueryExecution(String sql, ReformulationCallback callback) throws ConfigurationException;
}
