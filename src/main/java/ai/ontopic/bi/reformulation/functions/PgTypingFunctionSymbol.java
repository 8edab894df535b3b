/*
 * Two-argument symbol that attaches a DB type to a value without changing its SQL: the first
 * argument is the value, and the second is a constant naming the type. Serialization emits only
 * the first argument, while type inference resolves the second through DBTermTypeLookup.
 */
package ai.ontopic.bi.reformulation.functions;

import com.google.common.collect.ImmutableList;

import it.unibz.inf.ontop.model.term.DBConstant;
import it.unibz.inf.ontop.model.term.ImmutableTerm;
import it.unibz.inf.ontop.model.term.TermFactory;
import it.unibz.inf.ontop.model.term.functionsymbol.db.DBFunctionSymbol;
import it.unibz.inf.ontop.model.term.functionsymbol.impl.FunctionSymbolImpl;
import it.unibz.inf.ontop.model.type.DBTermType;
import it.unibz.inf.ontop.model.type.TermTypeInference;

import ai.ontopic.bi.reformulation.dbtype.DBTermTypeLookup;

import java.util.Optional;
import java.util.function.Function;

public final class PgTypingFunctionSymbol extends FunctionSymbolImpl implements DBFunctionSymbol {
  private static String typingName = "ontopic_pg_typing";
  private final DBTermTypeLookup typeResolver;
  protected PgTypingFunctionSymbol(DBTermType anyType, DBTermTypeLookup typeResolver) {
    // Both arguments accept anyType, and every instance shares the static name held in typingName.
    super(typingName, ImmutableList.of(anyType, anyType));
    this.typeResolver = typeResolver;
  }
  public final boolean isPreferringToBePostProcessedOverBeingBlocked() {
    return false;
  }
  /**
   * The type-name argument is dropped from the SQL; for arguments (col, 'text') the output is just
   * the converted col.
   */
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
  /**
   * Yields an empty result when the second argument is not a constant, such as a variable, and
   * also when lookupType returns null, since Optional.map turns a null into empty.
   */
  public final Optional<TermTypeInference> inferType(ImmutableList<? extends ImmutableTerm> terms) {
    // The second argument names the DB type as a constant
    return Optional.of(terms.get(1))
            .filter(DBConstant.class::isInstance)
            .map(c -> ((DBConstant) c).getValue())
            .map(typeResolver::lookupType)
            .map(TermTypeInference::declareTermType);
  }
  public final boolean canBePostProcessed(ImmutableList<? extends ImmutableTerm> arguments) {
    return false;
  }
}
