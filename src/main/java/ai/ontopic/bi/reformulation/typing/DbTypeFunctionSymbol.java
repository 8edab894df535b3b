/*
 * An aggregation function symbol whose typed form is produced by a supplied builder function. The
 * symbol itself infers no type. It tolerates null arguments and may return null even without them.
 * It reports itself as an aggregation that evaluates to the NULL constant on an empty bag.
 * AggregationTypingTransformer calls createFunctionalTerm once the argument's database type is
 * known.
 */
package ai.ontopic.bi.reformulation.typing;

import com.google.common.collect.ImmutableList;

import ai.ontopic.bi.reformulation.dbtype.DBAggregationFunctionSymbol;
import it.unibz.inf.ontop.model.term.Constant;
import it.unibz.inf.ontop.model.term.ImmutableFunctionalTerm;
import it.unibz.inf.ontop.model.term.ImmutableTerm;
import it.unibz.inf.ontop.model.term.TermFactory;
import it.unibz.inf.ontop.model.term.functionsymbol.impl.FunctionSymbolImpl;
import it.unibz.inf.ontop.model.type.DBTermType;
import it.unibz.inf.ontop.model.type.TermType;
import it.unibz.inf.ontop.model.type.TermTypeInference;

import java.util.Optional;
import java.util.function.BiFunction;

import javax.annotation.Nonnull;

public final class DbTypeFunctionSymbol extends FunctionSymbolImpl implements DBAggregationFunctionSymbol {

  /**
   * Receives the argument's DB type and the argument term, and returns the typed term that
   * replaces the untyped aggregation.
   */
  private final BiFunction<DBTermType, ImmutableTerm, ImmutableFunctionalTerm> termBuilder;

  public DbTypeFunctionSymbol(
    @Nonnull String nameInDialect,
    ImmutableList<TermType> expectedBaseTypes,
    BiFunction<DBTermType, ImmutableTerm, ImmutableFunctionalTerm> termBuilder
  ) {
    super(nameInDialect, expectedBaseTypes);
    this.termBuilder = termBuilder;
  }

  /**
   * Returns no inference, so the type only becomes known after the term is rebuilt through the
   * builder.
   */
  public final Optional<TermTypeInference> inferType(ImmutableList<? extends ImmutableTerm> terms) {
    return Optional.empty();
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

  /**
   * Aggregating over no rows yields the NULL constant.
   */
  public final Constant evaluateEmptyBag(TermFactory termFactory) {
    return termFactory.getNullConstant();
  }

  public final boolean isAggregation() {
    return true;
  }

  @Override
  public final ImmutableFunctionalTerm createFunctionalTerm(DBTermType type, ImmutableTerm term) {
    // The builder fully decides the resulting term. This symbol adds no checks on the type or the
    // term.
    return this.termBuilder.apply(type, term);
  }

  /**
   * Always false, whatever the arguments.
   */
  public final boolean canBePostProcessed(ImmutableList<? extends ImmutableTerm> arguments) {
    return false;
  }

}
