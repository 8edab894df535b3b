/*
 * Turns an SQL string and its parameter list into a ReformulationResult, reporting through the
 * callback; the query context may be null.
 */
package ai.ontopic.bi.reformulation.api;

import ai.ontopic.bi.reformulation.error.ConfigurationException;

import it.unibz.inf.ontop.evaluator.QueryContext;

import java.util.List;

import javax.annotation.Nullable;

public interface QueryExecutionFactory {

    ReformulationResult createQueryExecution(
            String sql,
            List<String> parameters,
            @Nullable QueryContext queryContext,
            ReformulationCallback callback) throws ConfigurationException;
}
