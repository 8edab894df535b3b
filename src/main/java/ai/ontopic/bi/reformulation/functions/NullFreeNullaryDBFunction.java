/*
 * Zero-argument DB function symbol: the constructor always passes arity 0 to the parent, whatever
 * arity it is given. It is declared non-injective, is rendered by the supplied serializer, and
 * reports that it never returns null on its own.
 */
package ai.ontopic.bi.reformulation.functions;

import it.unibz.inf.ontop.model.term.functionsymbol.db.DBFunctionSymbolSerializer;
import it.unibz.inf.ontop.model.term.functionsymbol.db.impl.SimpleTypedDBFunctionSymbolImpl;
import it.unibz.inf.ontop.model.type.DBTermType;

final class NullFreeNullaryDBFunction extends SimpleTypedDBFunctionSymbolImpl {
  private PostgresDBFunctionSymbolFactory owner;
  NullFreeNullaryDBFunction(PostgresDBFunctionSymbolFactory owner, String name, int arity, DBTermType termType, boolean isInjective, DBTermType expectedBaseType, DBFunctionSymbolSerializer serializer) {
    super(name, 0, termType, false, expectedBaseType, serializer);
    this.owner = owner;
  }
  protected final boolean mayReturnNullWithoutNullArguments() {
    return false;
  }
}
