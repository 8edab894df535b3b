/*
 * A database term type that stands for the lexical form of an RDF datatype. Its name is
 * "lexical-of-" followed by the datatype IRI. It takes its ancestry and category from an
 * underlying type and its cast name from a separate cast type. It reports non-strict equalities
 * and needs no IRI-safe encoding. The given datatype serves as both its RDF datatype and its
 * natural RDF datatype.
 */
package ai.ontopic.bi.reformulation.typing;

import ai.ontopic.bi.reformulation.dbtype.RDFDBTermType;
import it.unibz.inf.ontop.model.type.DBTermType;
import it.unibz.inf.ontop.model.type.RDFDatatype;
import it.unibz.inf.ontop.model.type.impl.DBTermTypeImpl;

import java.util.Optional;

public final class LexicalDbTermType extends DBTermTypeImpl implements RDFDBTermType {

  private final RDFDatatype datatype;
  private final String castName;

  public LexicalDbTermType(RDFDatatype datatype, DBTermType underlyingType, DBTermType castType) {
    // The type is always marked non-abstract, whatever the underlying type is.
    super("lexical-of-" + datatype.getIRI(), underlyingType.getAncestry(), false, underlyingType.getCategory());
    this.datatype = datatype;
    // Only the cast name of the cast type is kept. Nothing else from that type is stored.
    this.castName = castType.getCastName();
  }

  @Override
  public final boolean isNeedingIRISafeEncoding() {
    return false;
  }

  @Override
  public final boolean areEqualitiesStrict() {
    return false;
  }

  @Override
  public final Optional<Boolean> areEqualitiesStrict(DBTermType dbType) {
    // Returns empty, so strictness is left undetermined for comparisons against any other DB type.
    return Optional.empty();
  }

  @Override
  public final boolean areEqualitiesBetweenTwoDBAttributesStrict() {
    return false;
  }

  @Override
  public final RDFDatatype getRDFDatatype() {
    return this.datatype;
  }

  @Override
  public final String getCastName() {
    return this.castName;
  }

  @Override
  public final Optional<RDFDatatype> getNaturalRDFDatatype() {
    return Optional.of(datatype);
  }
}
