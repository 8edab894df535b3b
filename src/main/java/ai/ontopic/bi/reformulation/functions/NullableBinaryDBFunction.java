/*
 * Two-argument DB function symbol: the constructor always passes arity 2 to the parent, whatever
 * arity it receives. It is declared non-injective, is rendered by the supplied serializer, and
 * reports that it may return null even when no argument is null.
 */
package ai.ontopic.bi.reformulation.functions;

import it.unibz.inf.ontop.model.term.functionsymbol.db.DBFunctionSymbolSerializer;
import it.unibz.inf.ontop.model.term.functionsymbol.db.impl.SimpleTypedDBFunctionSymbolImpl;
import it.unibz.inf.ontop.model.type.DBTermType;

final class NullableBinaryDBFunction extends SimpleTypedDBFunctionSymbolImpl {
  private PostgresDBFunctionSymbolFactory owner;
  NullableBinaryDBFunction(PostgresDBFunctionSymbolFactory owner, String name, int arity, DBTermType termType, boolean isInjective, DBTermType expectedBaseType, DBFunctionSymbolSerializer serializer) {
    super(name, 2, termType, false, expectedBaseType, serializer);
    this.owner = owner;
  }
  protected final boolean mayReturnNullWithoutNullArguments() {
    return true;
  }
}
