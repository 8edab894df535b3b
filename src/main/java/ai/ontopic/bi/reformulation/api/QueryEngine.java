/*
 * Closeable engine that prepares SQL into iterable statements, computes result signatures and
 * reformulates a query string given HTTP headers. Note that getSignature takes the parameters
 * before the sql, the reverse of prepareQuery.
 */
package ai.ontopic.bi.reformulation.api;

import ai.ontopic.bi.reformulation.error.ConfigurationException;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;

import it.unibz.inf.ontop.evaluator.QueryContext;

import java.util.List;

public interface QueryEngine extends AutoCloseable {

    QueryStatement prepareQuery(String sql, List<String> parameters, QueryContext queryContext);

    QuerySignature getSignature(List<String> parameters, String sql, QueryContext queryContext);

    String reformulate(String query, ImmutableMultimap<String, String> httpHeaders, boolean nativeConsumption) throws ConfigurationException;

    /**
     * Shortcut that prepares the query with an empty parameter list.
     */
    default QueryStatement prepareDefaultQuery(String sql, QueryContext queryContext) {
        return prepareQuery(sql, ImmutableList.of(), queryContext);
    }
}
