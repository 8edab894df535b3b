/*
 * A database type factory that answers nearly every call from a primary factory. It consults a
 * fallback only to resolve type names. Name resolution first special-cases one name, then asks the
 * fallback for the type, maps it to its natural RDF datatype and takes the primary factory's
 * closest type, so resolved types come from the primary factory. JSON and array support are
 * reported as false, whatever either factory says.
 */
package ai.ontopic.bi.reformulation.impl;

import it.unibz.inf.ontop.model.type.DBTermType;
import it.unibz.inf.ontop.model.type.DBTypeFactory;

import java.util.Optional;

public final class DelegatingDBTypeFactory implements DBTypeFactory {
  /**
   * The primary supplies every fixed type, support flag and lexical value. The fallback is used
   * only to interpret type names in getDBTermType.
   */
  private final DBTypeFactory primary, fallback;

  public DelegatingDBTypeFactory(DBTypeFactory primary, DBTypeFactory fallback) {
    this.primary = primary;
    this.fallback = fallback;
  }

  @Override
  public final DBTermType getDBStringType() {
    return primary.getDBStringType();
  }

  @Override
  public final DBTermType getDBLargeIntegerType() {
    return primary.getDBLargeIntegerType();
  }

  @Override
  public final DBTermType getDBDecimalType() {
    return primary.getDBDecimalType();
  }

  @Override
  public final DBTermType getDBBooleanType() {
    return primary.getDBBooleanType();
  }

  @Override
  public final DBTermType getDBDateType() {
    return primary.getDBDateType();
  }

  @Override
  public final DBTermType getDBTimeType() {
    return primary.getDBTimeType();
  }

  @Override
  public final DBTermType getDBDateTimestampType() {
    return primary.getDBDateTimestampType();
  }

  @Override
  public final DBTermType getDBDoubleType() {
    return primary.getDBDoubleType();
  }

  @Override
  public final DBTermType getDBGeometryType() {
    return primary.getDBGeometryType();
  }

  @Override
  public final DBTermType getDBGeographyType() {
    return primary.getDBGeographyType();
  }

  @Override
  public final boolean supportsDBGeometryType() {
    return primary.supportsDBGeometryType();
  }

  @Override
  public final boolean supportsDBGeographyType() {
    return primary.supportsDBGeographyType();
  }

  @Override
  public final boolean supportsDBDistanceSphere() {
    return primary.supportsDBDistanceSphere();
  }

  /**
   * Always false, and the primary factory is not consulted.
   */
  public final boolean supportsJson() {
    return false;
  }

  /**
   * Always false, and the primary factory is not consulted.
   */
  public final boolean supportsArrayType() { return false; }

  @Override
  public final DBTermType getDBHexBinaryType() {
    return primary.getDBHexBinaryType();
  }

  @Override
  public final DBTermType getDBArrayType() {
    return primary.getDBArrayType();
  }

  public final DBTermType getDBArrayType(DBTermType elementType) {
    return primary.getDBArrayType();
  }

  @Override
  public final DBTermType getDBJsonType() {
    return primary.getDBJsonType();
  }

  @Override
  public final DBTermType getAbstractRootDBType() {
    return primary.getAbstractRootDBType();
  }

  /**
   * Resolves a name to a type of the primary factory, and fails when the fallback's type has no
   * natural RDF datatype.
   */
  @Override
  public final DBTermType getDBTermType(String typeName) {
    // Matching is case-insensitive here, so "RegClass" and "regclass" both give the primary string
    // type. A null name throws a NullPointerException before the fallback is reached.
    switch (typeName.toLowerCase()) {
      case "regclass":
        return primary.getDBStringType();
    }
    // Any other name reaches the fallback exactly as given, not lowercased. If that type has no
    // natural RDF datatype, the call throws a RuntimeException reading "Unsupported datatype: "
    // followed by the name.
    DBTermType type = fallback.getDBTermType(typeName);
    // resolve natural RDF datatype
    return type.getNaturalRDFDatatype()
      .map(x -> x.getClosestDBType(primary))
      .orElseThrow(() -> new RuntimeException("Unsupported datatype: " + typeName));
  }

  public final DBTermType getDBTermType(String typeName, int length) {
    // TODO: implement it
    throw new RuntimeException("TODO: implement it");
  }

  @Override
  public final String getDBTrueLexicalValue() {
    return primary.getDBTrueLexicalValue();
  }

  @Override
  public final String getDBFalseLexicalValue() {
    return primary.getDBFalseLexicalValue();
  }

  @Override
  public final String getNullLexicalValue() {
    return primary.getNullLexicalValue();
  }

  @Override
  public final Optional<String> getDBNaNLexicalValue() {
    return primary.getDBNaNLexicalValue();
  }
}
