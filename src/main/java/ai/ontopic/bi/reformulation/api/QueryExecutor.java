package ai.ontopic.bi.reformulation.api;

import ai.ontopic.bi.reformulation.impl.AbstractReformulation;

/**
 * AutoCloseable, so a translator can be used in try-with-resources.
 */
public interface QueryExecutor extends AutoCloseable {

    QuerySignature getSignature(ReformulationResult reformulationResult);

    String toSql(ReformulationResult reformulationResult, boolean prettyPrint);

    AbstractReformulation translate(ReformulationResult reformulationResult, ReformulationCallback reformulationCallback);
}
