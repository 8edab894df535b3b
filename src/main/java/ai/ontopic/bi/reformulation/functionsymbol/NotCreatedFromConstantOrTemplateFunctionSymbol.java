/*
 * A boolean test on one DB string argument that always folds to a constant during simplification
 * and never defers to the superclass. It gives FALSE when the argument is built by an object
 * string template symbol or is a non-null constant, and TRUE otherwise. Its name and signature are
 * fixed, so the factory can share one instance. Negation is blocked and the symbol is never
 * post-processed.
 */
package ai.ontopic.bi.reformulation.functionsymbol;

import com.google.common.collect.ImmutableList;

import it.unibz.inf.ontop.iq.node.VariableNullability;
import it.unibz.inf.ontop.model.term.ImmutableExpression;
import it.unibz.inf.ontop.model.term.ImmutableFunctionalTerm;
import it.unibz.inf.ontop.model.term.ImmutableTerm;
import it.unibz.inf.ontop.model.term.NonNullConstant;
import it.unibz.inf.ontop.model.term.TermFactory;
import it.unibz.inf.ontop.model.term.functionsymbol.db.ObjectStringTemplateFunctionSymbol;
import it.unibz.inf.ontop.model.term.functionsymbol.impl.BooleanFunctionSymbolImpl;
import it.unibz.inf.ontop.model.type.DBTermType;

import java.util.Optional;

public final class NotCreatedFromConstantOrTemplateFunctionSymbol extends BooleanFunctionSymbolImpl {


    protected NotCreatedFromConstantOrTemplateFunctionSymbol(DBTermType dbStringType, DBTermType dbBooleanType) {
        // The fixed name and argument types do not depend on any input, which lets one cached
        // instance serve every caller.
        super("NOT_CREATED_FROM_CONSTANT_OR_TEMPLATE", ImmutableList.of(dbStringType), dbBooleanType);
    }

    @Override
    protected boolean isAlwaysInjectiveInTheAbsenceOfNonInjectiveFunctionalTerms() {
        return false;
    }

    @Override
    protected boolean tolerateNulls() {
        return false;
    }

    @Override
    protected boolean mayReturnNullWithoutNullArguments() {
        return false;
    }

    @Override
    protected ImmutableTerm buildTermAfterEvaluation(ImmutableList<ImmutableTerm> terms, TermFactory termFactory, VariableNullability variableNullability) {
        ImmutableTerm term = terms.get(0);
        if (term instanceof ImmutableFunctionalTerm) {
            // For example, a template-built term gives FALSE, while a functional term with any
            // other symbol gives TRUE.
            return termFactory.getDBBooleanConstant(
                    ! Optional.of((ImmutableFunctionalTerm) term)
                    .map(ImmutableFunctionalTerm::getFunctionSymbol)
                    .filter(f -> f instanceof ObjectStringTemplateFunctionSymbol)
                        .isPresent());

        } else  {
            // Outside functional terms, a non-null constant gives FALSE; any other term, such as a
            // variable, gives TRUE.
            return termFactory.getDBBooleanConstant(
                    !(term instanceof NonNullConstant));
        }
     }

    @Override
    public boolean blocksNegation() {
        // Paired with negate throwing below: callers must not push a negation inside this symbol.
        return true;
    }

    @Override
    public boolean canBePostProcessed(ImmutableList<? extends ImmutableTerm> terms) {
        // Returning false keeps the test in the query; it is never evaluated on result rows.
        return false;
    }

    @Override
    public ImmutableExpression negate(ImmutableList<? extends ImmutableTerm> ts, TermFactory termFactory) {
        throw new UnsupportedOperationException("Should not be called");
    }
}
