package ai.ontopic.bi.reformulation.api;

public interface ExecutionFactory {

    /**
     * Takes a Cypher string and reports through the given callback.
     */
    ConversionResult createQueryExecution(String cypher, ReformulationCallback callback);
}
