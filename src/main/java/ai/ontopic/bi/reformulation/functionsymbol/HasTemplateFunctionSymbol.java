/*
 * A boolean function symbol that tests whether its single DB string argument was produced by one
 * given IRI template, and folds the test to a constant where it can. If the argument is built by
 * an object string template symbol, the result is TRUE or FALSE by template string equality. If
 * the argument is a DB constant, it becomes FALSE when the constant does not start with the
 * template text before the first "{}"; otherwise it stays symbolic. Negation is blocked and the
 * symbol is never post-processed.
 */
package ai.ontopic.bi.reformulation.functionsymbol;

import com.google.common.collect.ImmutableList;

import it.unibz.inf.ontop.iq.node.VariableNullability;
import it.unibz.inf.ontop.model.term.DBConstant;
import it.unibz.inf.ontop.model.term.ImmutableExpression;
import it.unibz.inf.ontop.model.term.ImmutableFunctionalTerm;
import it.unibz.inf.ontop.model.term.ImmutableTerm;
import it.unibz.inf.ontop.model.term.TermFactory;
import it.unibz.inf.ontop.model.term.functionsymbol.db.ObjectStringTemplateFunctionSymbol;
import it.unibz.inf.ontop.model.term.functionsymbol.impl.BooleanFunctionSymbolImpl;
import it.unibz.inf.ontop.model.type.DBTermType;

import java.util.Optional;

public final class HasTemplateFunctionSymbol extends BooleanFunctionSymbolImpl {

    /**
     * Compared with String.equals against the template of an ObjectStringTemplateFunctionSymbol
     * argument, and used for its prefix when the argument is a constant.
     */
    private final String template;
    protected HasTemplateFunctionSymbol(String template, DBTermType dbStringType, DBTermType dbBooleanType) {
        // One DB string argument, boolean result; the name is "HAS_" followed by the raw template.
        super("HAS_"+template, ImmutableList.of(dbStringType), dbBooleanType);
        this.template = template;
    }

    /**
     * These three flags tell the superclass that the symbol is not injective, does not tolerate
     * null arguments, and yields null only from null arguments.
     */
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
            // For example, with template "person-{}", an argument built by the same template folds
            // to TRUE and one built by "item-{}" folds to FALSE; a functional term of any other
            // symbol is left to the superclass.
            return Optional.of((ImmutableFunctionalTerm) term)
                    .map(ImmutableFunctionalTerm::getFunctionSymbol)
                    .filter(f -> f instanceof ObjectStringTemplateFunctionSymbol)
                    .map(f -> ((ObjectStringTemplateFunctionSymbol) f).getTemplate())
                    .<ImmutableTerm>map(t -> termFactory.getDBBooleanConstant(t.equals(template)))
                    .orElseGet(() -> super.buildTermAfterEvaluation(terms, termFactory, variableNullability));
        }
        if (term instanceof DBConstant) {

            String constant = ((DBConstant) term).getValue();
            // Only the part of the template before the first placeholder can be checked
            int placeholderIndex = template.indexOf("{}");
            // For example, template "person-{}" gives prefix "person-": constant "item-7" folds to
            // FALSE, while "person-7" stays undecided. A template with no "{}" is used whole as a
            // prefix, still not compared for equality. A template starting with "{}" gives an
            // empty prefix, so every constant stays undecided.
            String prefix = placeholderIndex>=0? template.substring(0, placeholderIndex) : template;
            if (constant.startsWith(prefix)) {
                return super.buildTermAfterEvaluation(terms, termFactory, variableNullability);

            } else {
                return   termFactory.getDBBooleanConstant(false);
            }

        }
        // Variables and any other terms are left to the superclass.
        return super.buildTermAfterEvaluation(terms, termFactory, variableNullability);
    }

    @Override
    public boolean blocksNegation() {
        return true;
    }

    @Override
    public boolean canBePostProcessed(ImmutableList<? extends ImmutableTerm> terms) {
        return false;
    }

    @Override
    public ImmutableExpression negate(ImmutableList<? extends ImmutableTerm> ts, TermFactory termFactory) {
        throw new UnsupportedOperationException("Should not be called");
    }
}
