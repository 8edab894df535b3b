/*
 * Contract for turning a reformulation result into an answer: getSignature gives its typed
 * columns, toSql gives its native SQL, and translate gives an iterable reformulation that reports
 * through the callback.
 */
package ai.ontopic.bi.reformulation.api;

import ai.ontopic.bi.reformulation.impl.AbstractReformulation;
import it.unibz.inf.ontop.iq.exception.EmptyQueryException;

/**
 * AutoCloseable, so a translator can be used in try-with-resources.
 */
public interface QueryExecutor extends AutoCloseable {

    QuerySignature getSignature(ReformulationResult reformulationResult);

    String toSql(ReformulationResult reformulationResult, boolean nativeConsumption) throws EmptyQueryException;

    AbstractReformulation translate(ReformulationResult reformulationResult, ReformulationCallback reformulationCallback);
}
