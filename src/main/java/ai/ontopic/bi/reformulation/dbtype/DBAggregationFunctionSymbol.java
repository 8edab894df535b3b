/*
 * Extends the aggregation function symbol contract with a factory method that builds a functional
 * term from a target database type and a single argument term.
 */
package ai.ontopic.bi.reformulation.dbtype;

import it.unibz.inf.ontop.model.term.ImmutableFunctionalTerm;
import it.unibz.inf.ontop.model.term.ImmutableTerm;
import it.unibz.inf.ontop.model.term.functionsymbol.AggregationFunctionSymbol;
import it.unibz.inf.ontop.model.type.DBTermType;

public interface DBAggregationFunctionSymbol extends AggregationFunctionSymbol {

  ImmutableFunctionalTerm createFunctionalTerm(DBTermType dbTermType, ImmutableTerm term);
}
