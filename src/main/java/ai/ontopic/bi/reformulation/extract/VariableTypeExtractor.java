/*
 * Functional contract that maps a query string and its IQ to each variable's RDF term type, so it
 * can be given as a lambda.
 */
package ai.ontopic.bi.reformulation.extract;

import com.google.common.collect.ImmutableMap;

import it.unibz.inf.ontop.iq.IQ;
import it.unibz.inf.ontop.model.term.Variable;
import it.unibz.inf.ontop.model.type.RDFTermType;

@FunctionalInterface
interface VariableTypeExtractor {

    /**
     * Gives the RDF term type of each variable in the IQ built from the query.
     */
    public ImmutableMap<Variable, RDFTermType> extract(String query, IQ iq);
}
