/*
 * A factory that ignores the base type and type factory it is given. On each call it builds a new
 * delegating database type factory over the same primary and fallback pair that it holds.
 */
package ai.ontopic.bi.reformulation.impl;

import it.unibz.inf.ontop.model.type.DBTypeFactory;
import it.unibz.inf.ontop.model.type.TermType;
import it.unibz.inf.ontop.model.type.TypeFactory;

public final class DelegatingDBTypeFactoryFactory implements DBTypeFactory.Factory {
  private final DBTypeFactory primary, fallback;

  public DelegatingDBTypeFactoryFactory(DBTypeFactory primary, DBTypeFactory fallback) {
    this.primary = primary;
    this.fallback = fallback;
  }

  public final DBTypeFactory createDBFactory(TermType baseType, TypeFactory typeFactory) {
    return new DelegatingDBTypeFactory(this.primary, this.fallback);
  }
}
