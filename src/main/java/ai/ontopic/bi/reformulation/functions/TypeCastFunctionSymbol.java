/*
 * Unary cast symbol named "cast_" plus the output type's name, for example "cast_INTEGER" for a
 * type named INTEGER. The parent holds the output type and the expected input base type, and the
 * supplied serializer renders the SQL. The symbol is declared non-injective, not simple and not
 * temporary.
 */
package ai.ontopic.bi.reformulation.functions;

import com.google.common.collect.ImmutableList;

import it.unibz.inf.ontop.model.term.ImmutableTerm;
import it.unibz.inf.ontop.model.term.functionsymbol.db.DBFunctionSymbolSerializer;
import it.unibz.inf.ontop.model.term.functionsymbol.db.DBTypeConversionFunctionSymbol;
import it.unibz.inf.ontop.model.term.functionsymbol.db.impl.SimpleTypedDBFunctionSymbolImpl;
import it.unibz.inf.ontop.model.type.DBTermType;

import java.util.Optional;

public final class TypeCastFunctionSymbol extends SimpleTypedDBFunctionSymbolImpl implements DBTypeConversionFunctionSymbol {
  /**
   * For a unary cast like
   * cast(x as integer) : input -> output
   *
   * @param outputType : integer
   * @param inputType : string
   */
  protected TypeCastFunctionSymbol(DBTermType outputType, DBTermType inputType, DBFunctionSymbolSerializer serializer) {
    super("cast_" + outputType.getName(), 1, outputType, false, inputType, serializer);
  }
  public final Optional<DBTermType> getInputType() { return Optional.empty(); }
  public final boolean isTemporary() { return false; }
  @Override
  public final boolean isSimple() { return false; }
  /**
   * Always false, so the cast stays in the generated query rather than being evaluated after
   * retrieval.
   */
  public final boolean canBePostProcessed(ImmutableList<? extends ImmutableTerm> arguments) {
    return false;
  }
}
