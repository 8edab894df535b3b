/*
 * Unary symbol that tags a term with a lexical DB type without altering its SQL. Its name is
 * "typing_" plus the lexical type's name, serialization passes the single argument straight
 * through the converter, and inferType always declares the lexical type. It is non-injective, does
 * not tolerate nulls, reports that it returns null only from a null argument, and is never
 * post-processed.
 */
package ai.ontopic.bi.reformulation.functions;

import com.google.common.collect.ImmutableList;

import it.unibz.inf.ontop.model.term.ImmutableTerm;
import it.unibz.inf.ontop.model.term.TermFactory;
import it.unibz.inf.ontop.model.term.functionsymbol.db.DBFunctionSymbol;
import it.unibz.inf.ontop.model.term.functionsymbol.impl.FunctionSymbolImpl;
import it.unibz.inf.ontop.model.type.DBTermType;
import it.unibz.inf.ontop.model.type.TermTypeInference;

import ai.ontopic.bi.reformulation.typing.LexicalDbTermType;

import java.util.Optional;
import java.util.function.Function;

public final class TypingFunctionSymbol extends FunctionSymbolImpl implements DBFunctionSymbol {
  private static final String typingPrefix = "typing_";
  /**
   * Holds the LexicalDbTermType from the constructor, so inferType reports it whatever the
   * argument's own type is.
   */
  private final DBTermType termType;

  public TypingFunctionSymbol(DBTermType anyType, LexicalDbTermType lexicalType) {
    // The single argument accepts anyType, so any DB term can be wrapped.
    super(typingPrefix + lexicalType.getName(), ImmutableList.of(anyType));
    this.termType = lexicalType;
  }
  public final boolean isPreferringToBePostProcessedOverBeingBlocked() {
    return false;
  }
  public final String getNativeDBString(ImmutableList<? extends ImmutableTerm> terms, Function<ImmutableTerm, String> termConverter, TermFactory termFactory) {
    return termConverter.apply(terms.get(0));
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

}
