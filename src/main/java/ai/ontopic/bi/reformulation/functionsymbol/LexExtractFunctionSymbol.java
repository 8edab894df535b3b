/*
 * A function symbol that pulls the lexical term out of an RDF term. When its single argument is
 * built by an RDFTermFunctionSymbol, simplification replaces the whole call with that argument's
 * first sub-term. Every other argument is left to the superclass. No result type is inferred, and
 * the symbol is never post-processed.
 */
package ai.ontopic.bi.reformulation.functionsymbol;

import com.google.common.collect.ImmutableList;

import it.unibz.inf.ontop.iq.node.VariableNullability;
import it.unibz.inf.ontop.model.term.ImmutableFunctionalTerm;
import it.unibz.inf.ontop.model.term.ImmutableTerm;
import it.unibz.inf.ontop.model.term.TermFactory;
import it.unibz.inf.ontop.model.term.functionsymbol.RDFTermFunctionSymbol;
import it.unibz.inf.ontop.model.term.functionsymbol.impl.FunctionSymbolImpl;
import it.unibz.inf.ontop.model.type.RDFTermType;
import it.unibz.inf.ontop.model.type.TermTypeInference;

import java.util.Optional;

public final class LexExtractFunctionSymbol extends FunctionSymbolImpl {

    protected LexExtractFunctionSymbol(RDFTermType rdfTermType) {
        // The one input type is the given RDF term type, and its toString becomes part of the
        // name, so each RDF term type yields a distinctly named symbol.
        super("LEX_EXTRACT_"+rdfTermType.toString(), ImmutableList.of(rdfTermType));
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
        // Unlike the boolean symbols in this package, this one declares that it may return null
        // even when its argument is not null.
        return true;
    }

    @Override
    protected ImmutableTerm buildTermAfterEvaluation(ImmutableList<ImmutableTerm> terms, TermFactory termFactory, VariableNullability variableNullability) {
        ImmutableTerm term = terms.get(0);
        if (term instanceof ImmutableFunctionalTerm) {
            // For example, a call on RDF(x, t) simplifies to x. A functional term with any other
            // symbol falls back to the superclass.
            return Optional.of((ImmutableFunctionalTerm) term)
                    .filter(f -> f.getFunctionSymbol() instanceof RDFTermFunctionSymbol)
                    .map(f -> f.getTerm(0))
                    .orElseGet(() -> super.buildTermAfterEvaluation(terms, termFactory, variableNullability));

        } else {
            return super.buildTermAfterEvaluation(terms, termFactory, variableNullability);
        }
    }

    @Override
    public Optional<TermTypeInference> inferType(ImmutableList<? extends ImmutableTerm> immutableTerms) {
        // Reports no type for the result, whatever the argument.
        return  Optional.empty();
    }

    @Override
    public boolean canBePostProcessed(ImmutableList<? extends ImmutableTerm> terms) {
        return false;
    }
}
