/*
 * DB function symbol whose arity, result type, expected argument base type and serializer come
 * from the caller. It is always declared non-injective and reports that it may return null even
 * when no argument is null, so a non-null result cannot be assumed.
 */
package ai.ontopic.bi.reformulation.functions;

import it.unibz.inf.ontop.model.term.functionsymbol.db.DBFunctionSymbolSerializer;
import it.unibz.inf.ontop.model.term.functionsymbol.db.impl.SimpleTypedDBFunctionSymbolImpl;
import it.unibz.inf.ontop.model.type.DBTermType;

final class NullableNaryDBFunction extends SimpleTypedDBFunctionSymbolImpl {
  private PostgresDBFunctionSymbolFactory owner;
  NullableNaryDBFunction(PostgresDBFunctionSymbolFactory owner, String name, int arity, DBTermType termType, boolean isInjective, DBTermType expectedBaseType, DBFunctionSymbolSerializer serializer) {
    super(name, arity, termType, false, expectedBaseType, serializer);
    this.owner = owner;
  }
  protected final boolean mayReturnNullWithoutNullArguments() {
    return true;
  }
}
