/*
 * Defines a placeholder DB function symbol whose argument at one fixed position must be a DB
 * constant. When the term is evaluated, that constant's string value and the whole list of
 * evaluated arguments go to a ConstantReplacer, and the term it builds takes the place of the
 * call. The symbol has no SQL form of its own, so this replacement must happen before
 * serialization. Type inference reports nothing, and the symbol is neither injective nor
 * post-processable.
 */
package ai.ontopic.bi.reformulation.functions;

import com.google.common.collect.ImmutableList;

import it.unibz.inf.ontop.iq.node.VariableNullability;
import it.unibz.inf.ontop.model.term.DBConstant;
import it.unibz.inf.ontop.model.term.ImmutableTerm;
import it.unibz.inf.ontop.model.term.TermFactory;
import it.unibz.inf.ontop.model.term.functionsymbol.db.DBFunctionSymbol;
import it.unibz.inf.ontop.model.term.functionsymbol.impl.FunctionSymbolImpl;
import it.unibz.inf.ontop.model.type.DBTermType;
import it.unibz.inf.ontop.model.type.TermTypeInference;
import it.unibz.inf.ontop.utils.ImmutableCollectors;

import java.util.Optional;
import java.util.function.Function;
import java.util.stream.IntStream;

public final class ConstantArgumentFunctionSymbol extends FunctionSymbolImpl implements DBFunctionSymbol {
  private final String functionName;
  private final int constantPosition;
  private final ConstantReplacer replacer;
  protected ConstantArgumentFunctionSymbol(String name, String functionName, DBTermType termType, int constantPosition, int arity, ConstantReplacer replacer) {
    // Every one of the arity arguments is expected to have the same termType; for example arity 3
    // yields [termType, termType, termType].
    super(name, IntStream.range(0, arity).mapToObj(i -> termType).collect(ImmutableCollectors.toList()));
    this.functionName = functionName;
    this.constantPosition = constantPosition;
    this.replacer = replacer;
  }
  @Override
  protected final ImmutableTerm buildTermAfterEvaluation(ImmutableList<ImmutableTerm> newTerms, TermFactory termFactory, VariableNullability variableNullability) {
    ImmutableTerm literal;
    // Example: with constantPosition 1 and arguments (x, 'month'), the replacer receives "month"
    // plus both arguments; a variable or functional term in that slot throws instead.
    if ((literal = newTerms.get(constantPosition)) instanceof DBConstant) {
      return replacer.replace(((DBConstant) literal).getValue(), newTerms, termFactory, variableNullability);
    } else {
      throw new RuntimeException(functionName + " was expecting a constant parameter at position " + constantPosition);
    }
  }
  protected final boolean isAlwaysInjectiveInTheAbsenceOfNonInjectiveFunctionalTerms() {
    return false;
  }
  protected final boolean tolerateNulls() {
    return true;
  }
  protected final boolean mayReturnNullWithoutNullArguments() {
    return true;
  }
  public final Optional<TermTypeInference> inferType(ImmutableList<? extends ImmutableTerm> terms) {
    return Optional.empty();
  }
  public final boolean canBePostProcessed(ImmutableList<? extends ImmutableTerm> arguments) {
    return false;
  }
  public final boolean isPreferringToBePostProcessedOverBeingBlocked() {
    return false;
  }
  /**
   * Always throws, because a call that reaches SQL generation means buildTermAfterEvaluation never
   * replaced it.
   */
  public final String getNativeDBString(ImmutableList<? extends ImmutableTerm> terms, Function<ImmutableTerm, String> termConverter, TermFactory termFactory) {
    throw new RuntimeException("Should have been replaced by a concrete function");
  }
}
