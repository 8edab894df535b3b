/*
 * A database term type that wraps another one and overrides only its cast name. Its name is
 * "pg_wrap_" followed by the wrapped name, so a wrapped type named INTEGER becomes
 * pg_wrap_INTEGER. Ancestry, abstractness, category, natural RDF datatype, IRI-safe encoding and
 * every equality-strictness check are taken from the wrapped type. DbTermTypeProvider creates
 * these wrappers.
 */
package ai.ontopic.bi.reformulation.typing;

import ai.ontopic.bi.reformulation.dbtype.WrappedDBTermType;
import it.unibz.inf.ontop.model.type.DBTermType;
import it.unibz.inf.ontop.model.type.RDFDatatype;
import it.unibz.inf.ontop.model.type.impl.DBTermTypeImpl;

import java.util.Optional;

public final class PgWrappedDbType extends DBTermTypeImpl implements WrappedDBTermType {

  private static String wrapPrefix = "pg_wrap_";

  private final DBTermType wrapped;
  /**
   * The cast name is kept separately from the wrapped type's own cast name and is the only value
   * this wrapper returns in place of the wrapped type's.
   */
  private final String castName;

  protected PgWrappedDbType(DBTermType wrapped, String castName) {
    super(
      wrapPrefix + wrapped.getName(),
      wrapped.getAncestry(),
      wrapped.isAbstract(),
      wrapped.getCategory()
    );
    this.wrapped = wrapped;
    this.castName = castName;
  }

  @Override
  public final String getCastName() {
    return this.castName;
  }

  @Override
  public final DBTermType getWrappedType() {
    // Returns the original type, so code can reach the unwrapped type.
    return this.wrapped;
  }

  @Override
  public final Optional<RDFDatatype> getNaturalRDFDatatype() {
    return this.wrapped.getNaturalRDFDatatype();
  }

  @Override
  public final boolean isNeedingIRISafeEncoding() {
    return this.wrapped.isNeedingIRISafeEncoding();
  }

  @Override
  public final boolean areEqualitiesStrict() {
    return this.wrapped.areEqualitiesStrict();
  }

  @Override
  public final Optional<Boolean> areEqualitiesStrict(DBTermType dbType) {
    return this.wrapped.areEqualitiesStrict(dbType);
  }

  @Override
  public final boolean areEqualitiesBetweenTwoDBAttributesStrict() {
    return this.wrapped.areEqualitiesBetweenTwoDBAttributesStrict();
  }

}
