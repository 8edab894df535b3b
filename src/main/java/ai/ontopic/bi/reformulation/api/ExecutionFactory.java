package ai.ontopic.bi.reformulation.api;

import ai.ontopic.bi.reformulation.error.ConfigurationException;

public interface ExecutionFactory {

    /**
     * Takes a Cypher string and reports through the given callback.
     */
    ConversionResult createQueryExecution(String cypher, ReformulationCallback callback) throws ConfigurationException;
}
