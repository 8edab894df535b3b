/*
 * Resolves database type names to wrapped term types and caches each result by name. Each name is
 * looked up in a core DB type factory obtained from the Postgres specializer's generated
 * singletons. The resolved type is then wrapped with a cast name chosen from a second, injected DB
 * type factory.
 */
package ai.ontopic.bi.reformulation.typing;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import ai.ontopic.bi.reformulation.dbtype.DBTermTypeLookup;
import ai.ontopic.bi.reformulation.dbtype.WrappedDBTermType;
import ai.ontopic.bi.reformulation.module.PostgresFactorySpecializer;
import it.unibz.inf.ontop.model.type.DBTermType;
import it.unibz.inf.ontop.model.type.DBTypeFactory;
import it.unibz.inf.ontop.model.type.TypeFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Singleton
public class DbTermTypeProvider implements DBTermTypeLookup {

  private final DBTypeFactory coreDbTypeFactory;
  private final DBTypeFactory dbTypeFactory;
  /**
   * A concurrent map, so lookups from several threads share one instance per type name.
   */
  private final Map<String, WrappedDBTermType> termTypeCache;

  /**
   * Guice builds instances through the injected constructor below, which derives both factories
   * and delegates here.
   */
  private DbTermTypeProvider(
    DBTypeFactory coreDbTypeFactory,
    DBTypeFactory dbTypeFactory
  ) {
    this.coreDbTypeFactory = coreDbTypeFactory;
    this.dbTypeFactory = dbTypeFactory;
    this.termTypeCache = new ConcurrentHashMap<>();

  }

  @Inject
  protected DbTermTypeProvider(
    PostgresFactorySpecializer factorySpecializer,
    TypeFactory typeFactory
  ) {
    this(
      factorySpecializer.getGeneratedCoreSingletons().getTypeFactory().getDBTypeFactory(),
      typeFactory.getDBTypeFactory()
    );
  }

  @Override
  public DBTermType lookupType(String name) {
    // computeIfAbsent creates the wrapped type only when the name is first seen and returns the
    // cached instance afterwards.
    return this.termTypeCache.computeIfAbsent(name, this::createTermType);
  }

  private WrappedDBTermType createTermType(String name) {
    final var underlyingType = this.coreDbTypeFactory.getDBTermType(name);
    // The cast name comes from the type in the second factory closest to the core type's natural
    // RDF datatype. A type with no natural RDF datatype falls back to that factory's string type.
    final var actualType = underlyingType.getNaturalRDFDatatype()
      .map(rdf -> rdf.getClosestDBType(this.dbTypeFactory))
      .orElseGet(this.dbTypeFactory::getDBStringType);

    return new PgWrappedDbType(underlyingType, actualType.getCastName());
  }

}
