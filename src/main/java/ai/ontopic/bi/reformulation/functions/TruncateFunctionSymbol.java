/*
 * Unary TRUNC symbol that, on evaluation, rewrites itself into a conditional over the dialect's
 * CEIL and FLOOR, so truncation toward zero works without a native TRUNC. Its result type is fixed
 * at construction and reported by inferType for any arguments. SQL generation simplifies the call
 * first, so only the conditional form is emitted.
 */
package ai.ontopic.bi.reformulation.functions;

import com.google.common.collect.ImmutableList;

import it.unibz.inf.ontop.iq.node.VariableNullability;
import it.unibz.inf.ontop.model.term.ImmutableTerm;
import it.unibz.inf.ontop.model.term.TermFactory;
import it.unibz.inf.ontop.model.term.functionsymbol.InequalityLabel;
import it.unibz.inf.ontop.model.term.functionsymbol.db.DBFunctionSymbol;
import it.unibz.inf.ontop.model.term.functionsymbol.db.DBFunctionSymbolFactory;
import it.unibz.inf.ontop.model.term.functionsymbol.impl.FunctionSymbolImpl;
import it.unibz.inf.ontop.model.type.DBTermType;
import it.unibz.inf.ontop.model.type.TermTypeInference;

import java.util.Optional;
import java.util.function.Function;

public final class TruncateFunctionSymbol extends FunctionSymbolImpl implements DBFunctionSymbol {
  /**
   * Result type, used both for type inference and to pick the ceil and floor symbols from the
   * dialect factory.
   */
  private final DBTermType termType;
  protected TruncateFunctionSymbol(DBTermType argumentType, DBTermType termType) {
    super("TRUNC", ImmutableList.of(argumentType));
    this.termType = termType;
  }
  @Override
  protected final ImmutableTerm buildTermAfterEvaluation(ImmutableList<ImmutableTerm> newTerms, TermFactory termFactory, VariableNullability variableNullability) {
    ImmutableTerm argument = newTerms.get(0);
    // Worked values: -2.7 takes the CEIL branch and gives -2, while 2.7 and 0 take the FLOOR
    // branch and give 2 and 0. If the dialect offers no ceil or floor for termType, the call fails
    // with UnsupportedOperationException. The final simplify lets the conditional be reduced using
    // variableNullability.
    DBFunctionSymbolFactory dbFactory = termFactory.getDBFunctionSymbolFactory();

    // Truncation toward zero: ceil for negative values, floor otherwise
    return termFactory.getIfThenElse(
            termFactory.getDBNumericInequality(InequalityLabel.LT,
                    argument, termFactory.getDBIntegerConstant(0)),
            termFactory.getImmutableFunctionalTerm(
                    dbFactory.getCeil(termType)
                    .orElseThrow(() -> new UnsupportedOperationException("Ceil is not supported by this dialect")),
                    argument),
            termFactory.getImmutableFunctionalTerm(
                    dbFactory.getFloor(termType)
                            .orElseThrow(() -> new UnsupportedOperationException("Floon is not supported by this dialect")),
                    argument
            )
    ).simplify(variableNullability);
  }
  protected final boolean isAlwaysInjectiveInTheAbsenceOfNonInjectiveFunctionalTerms() {
    return false;
  }
  protected final boolean tolerateNulls() {
    return false;
  }
  protected final boolean mayReturnNullWithoutNullArguments() {
    return false;
  }
  public final Optional<TermTypeInference> inferType(ImmutableList<? extends ImmutableTerm> terms) {
    return Optional.of(TermTypeInference.declareTermType(termType));
  }
  public final boolean canBePostProcessed(ImmutableList<? extends ImmutableTerm> arguments) {
    return false;
  }
  public final boolean isPreferringToBePostProcessedOverBeingBlocked() {
    return false;
  }
  /**
   * Building a term headed by this symbol and simplifying it runs buildTermAfterEvaluation, so the
   * converter receives the CEIL/FLOOR conditional rather than a TRUNC call.
   */
  public final String getNativeDBString(ImmutableList<? extends ImmutableTerm> terms, Function<ImmutableTerm, String> termConverter, TermFactory termFactory) {
    ImmutableTerm sparqlFunctionalTerm = termFactory.getImmutableFunctionalTerm(this, terms);
    ImmutableTerm dbArgument = sparqlFunctionalTerm.simplify();
    return termConverter.apply(dbArgument);
  }
}
