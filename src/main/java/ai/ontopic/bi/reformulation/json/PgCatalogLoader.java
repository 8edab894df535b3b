/*
 * Generates pg_catalog lenses that describe a set of input lenses by giving numeric ids to
 * schemas, types, relations and constraints and handing those maps to catalog tables from the
 * registry. mapLenses runs in a fixed order: schema ids, the term-type mapping and type oids,
 * relation ids for the input lenses, then the fixed catalog lenses and the constraint lenses,
 * which also get relation ids. Only once every lens has an id are pg_class and pg_tables built,
 * and pg_attribute follows them because it also covers those two. The type oid counter lives on
 * the instance, while the relation and constraint counters start afresh on each call.
 */
package ai.ontopic.bi.reformulation.json;

import ai.ontopic.bi.reformulation.api.TypeConverter;
import ai.ontopic.bi.reformulation.catalog.CatalogTableResolver;
import ai.ontopic.bi.reformulation.catalog.PgCatalogTable;
import ai.ontopic.bi.reformulation.codec.PgTypes;
import ai.ontopic.bi.reformulation.dbtype.DBTermTypeLookup;
import ai.ontopic.bi.reformulation.lens.ShortNameLensMapper;
import ai.ontopic.bi.reformulation.postgres.PgAttributeTable;
import ai.ontopic.bi.reformulation.postgres.PgAuthIdTable;
import ai.ontopic.bi.reformulation.postgres.PgClassTable;
import ai.ontopic.bi.reformulation.postgres.PgConstraintDetailsTable;
import ai.ontopic.bi.reformulation.postgres.PgConstraintTable;
import ai.ontopic.bi.reformulation.postgres.PgNamespaceTable;
import ai.ontopic.bi.reformulation.postgres.PgTablesTable;
import ai.ontopic.bi.reformulation.postgres.PgTypeTable;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import it.unibz.inf.ontop.dbschema.Attribute;
import it.unibz.inf.ontop.dbschema.Lens;
import it.unibz.inf.ontop.injection.CoreSingletons;
import it.unibz.inf.ontop.model.type.DBTermType;
import it.unibz.inf.ontop.model.type.DBTypeFactory;
import it.unibz.inf.ontop.utils.ImmutableCollectors;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Stream;

public class PgCatalogLoader
        implements ShortNameLensMapper
{

    private static String pgCatalogSchema = "pg_catalog";

    private static final String publicSchema = "public";

    /**
     * Built once when the class loads, mapping every name PgTypes lists to its oid; typeOid
     * consults it before falling back to generated oids.
     */
    private static final ImmutableMap<String, Integer> TYPE_OIDS = PgTypes.allNames().stream()
            .collect(ImmutableCollectors.toMap(name -> name, name -> PgTypes.forName(name).getOid()));


    private static final int RELKIND_TABLE = 9;

    private static final int RELKIND_VIEW = 1;

    private static final int RELKIND_INDEX = 1;

    /**
     * Only pg_catalog gets a fixed schema id; all other schemas are numbered from SCHEMA_ID_BASE.
     */
    private static final Integer PG_CATALOG_SCHEMA_ID = 11;

    private static final int PUBLIC_SCHEMA_ID = 12;

    private static final int SCHEMA_NAMESPACE_ID = 13;

    private static int typeIdCounter = 25;


    private static final int ATTRIBUTE_ID_BASE = 500;



    /**
     * First oid handed to a type with no entry in TYPE_OIDS; later unknown types get 3001, 3002
     * and so on.
     */
    private static final int TYPE_OID_BASE = 3000;

    /**
     * Relation ids are taken with incrementAndGet, so the first lens gets 10001, not 10000.
     */
    private static final int RELATION_ID_BASE = 10000;

    /**
     * Taken with getAndIncrement, so the first schema other than pg_catalog gets 90000000.
     */
    private static final int SCHEMA_ID_BASE = 90000000;

    /**
     * Unique constraints and foreign keys draw from one counter starting here, so the first
     * constraint gets 100000.
     */
    private static final int UNIQUE_ID_BASE = 100000;

    private static final int FOREIGN_KEY_ID_BASE = UNIQUE_ID_BASE * 2;

    private final DBTypeFactory dbTypeFactory;
    private final DBTermTypeLookup typeProvider;
    private final TypeConverter termTypeMapper;
    /**
     * Never reset, so across calls to mapLenses unknown types keep receiving new oids, and the
     * same type can get a different oid in a later call.
     */
    private final AtomicInteger nextFreeTypeOid;
    private final CatalogTableResolver pgTableRegistry;

    @Inject
    protected PgCatalogLoader(
                             CoreSingletons coreSingletons,
                             TypeConverter termTypeMapper,
                             CatalogTableResolver pgTableRegistry,
                             DBTermTypeLookup typeProvider) {
        this.termTypeMapper = termTypeMapper;
        dbTypeFactory = coreSingletons.getTypeFactory().getDBTypeFactory();
        this.typeProvider = typeProvider;
        this.nextFreeTypeOid = new AtomicInteger(TYPE_OID_BASE);
        this.pgTableRegistry = pgTableRegistry;
    }

    @Override
    public final ImmutableSet<Lens> mapLenses(String schema, ImmutableSet<Lens> lenses) {
        var relationIds = new AtomicInteger(RELATION_ID_BASE);
        // Schema ids are needed by the namespace, class and constraint lenses, so they are
        // collected before any lens is built.
        var schemaMap = this.collectSchemaIds(lenses);
        // Keys are source term types and values their compatible types; the oid map is then built
        // over those values.
        var termTypeMap = this.mapTermTypes(lenses);
        var typeOidMap = this.assignTypeOids(termTypeMap);
        // Input lenses are numbered first; with three of them they get 10001 to 10003, and the
        // generated lenses continue from 10004 on the same counter.
        var lensIdMap = lenses.stream().collect(ImmutableCollectors.toMap(lens -> lens, lens -> relationIds.incrementAndGet()));
        // Most catalog lenses need only the schema, while pg_namespace also receives the schema
        // ids and pg_type the type oids.
        var catalogLenses = ImmutableSet.<Lens>of(this.pgTableRegistry.getCatalog(PgCatalogTable.PgDatabase).createLens(schema)
                , ((PgNamespaceTable)this.pgTableRegistry.getCatalog(PgCatalogTable.PgNameSpace)).buildLens(schema, schemaMap)
                , ((PgTypeTable)this.pgTableRegistry.getCatalog(PgCatalogTable.PgType)).buildLens(schema, typeOidMap)
                , this.pgTableRegistry.getCatalog(PgCatalogTable.PgDescription).createLens(schema)
                , this.pgTableRegistry.getCatalog(PgCatalogTable.PgAttrdef).createLens(schema)
                , this.pgTableRegistry.getCatalog(PgCatalogTable.PgTableSpace).createLens(schema)

                , this.pgTableRegistry.getCatalog(PgCatalogTable.PgRoles).createLens(schema)
                , this.pgTableRegistry.getCatalog(PgCatalogTable.PgInherits).createLens(schema)
                , this.pgTableRegistry.getCatalog(PgCatalogTable.PgIndex).createLens(schema)
                , this.pgTableRegistry.getCatalog(PgCatalogTable.PgProc).createLens(schema)
                , this.pgTableRegistry.getCatalog(PgCatalogTable.PgEnum).createLens(schema)
                , this.pgTableRegistry.getCatalog(PgCatalogTable.PgShDescription).createLens(schema)
                , this.pgTableRegistry.getCatalog(PgCatalogTable.PgDepend).createLens(schema)
                , this.pgTableRegistry.getCatalog(PgCatalogTable.PgReWrite).createLens(schema)
                , this.pgTableRegistry.getCatalog(PgCatalogTable.PgTrigger).createLens(schema)
                , this.pgTableRegistry.getCatalog(PgCatalogTable.PgLanguage).createLens(schema)
                , this.pgTableRegistry.getCatalog(PgCatalogTable.PgSettings).createLens(schema)
                , ((PgAuthIdTable)this.pgTableRegistry.getCatalog(PgCatalogTable.PgAuthIdTable)).buildLens(schema)
        ).stream();
        var additionalLenses = Stream.concat(catalogLenses, this.buildConstraintLenses(schema, schemaMap, lensIdMap, lenses).stream())
                .collect(ImmutableCollectors.toSet());
        // Every generated lens gets a relation id so that pg_class and pg_attribute can list it
        // alongside the input lenses.
        var additionalIds = additionalLenses.stream().collect(ImmutableCollectors.toMap(lens -> lens, lens -> relationIds.incrementAndGet()));
        var allLenses = Sets.union(lenses, additionalLenses).immutableCopy();
        var allIds = Stream.concat(lensIdMap.entrySet().stream(), additionalIds.entrySet().stream()).collect(ImmutableCollectors.toMap());
        // pg_class and pg_tables are built over the union of input and generated lenses, so they
        // also list the catalog lenses themselves.
        var pgClass = ((PgClassTable)this.pgTableRegistry.getCatalog(PgCatalogTable.PgClass)).buildLens(schema, allLenses, allIds, schemaMap);
        var pgTables = ((PgTablesTable)this.pgTableRegistry.getCatalog(PgCatalogTable.PgTables)).buildLens(schema, allLenses);
        allLenses = Sets.union(allLenses, ImmutableSet.of(pgClass, pgTables)).immutableCopy();
        // pg_class and pg_tables take their fixed oids from PgCatalogTable rather than from the
        // relation counter.
        allIds = Stream.concat(allIds.entrySet().stream(), Stream.of(Maps.immutableEntry(pgClass, PgCatalogTable.PgClass.getOid()), Maps.immutableEntry(pgTables, PgCatalogTable.PgTables.getOid()))).collect(ImmutableCollectors.toMap());
        // pg_attribute is built last so it can describe pg_class and pg_tables; its own lens and
        // the two view lenses get no id and are not in the set it describes.
        var pgAttributes = ((PgAttributeTable)this.pgTableRegistry.getCatalog(PgCatalogTable.PgAttribute)).buildLens(schema, allLenses, allIds, termTypeMap, typeOidMap);
        var viewLenses = ImmutableSet.of(this.pgTableRegistry.getViewCatalog(PgCatalogTable.PgViews).createViewLens(schema), this.pgTableRegistry.getViewCatalog(PgCatalogTable.PgMatViews).createViewLens(schema));
        // The result holds only generated lenses: the four groups are concatenated, and the input
        // lenses are left out.
        return Stream.<Stream<Lens>>of(additionalLenses.stream(), Stream.of(pgClass, pgTables), Stream.of(pgAttributes), viewLenses.stream()).reduce(Stream::concat).orElseGet(Stream::empty).collect(ImmutableCollectors.toSet());
    }

    private ImmutableSet<Lens> buildConstraintLenses(
            String schema,
            ImmutableMap<String, Integer> schemaMap,
            ImmutableMap<Lens,Integer> lensIdMap,
            ImmutableSet<Lens> lenses)
    {
        // Unique constraints are numbered before foreign keys from one shared counter, so
        // constraint ids within a call are distinct; if lens A has two unique constraints and lens
        // B has one unique constraint and one foreign key, the unique constraints get 100000 to
        // 100002 and the foreign key gets 100003.
        var uniqueIdCounter = new AtomicInteger(UNIQUE_ID_BASE);
        var uniqueConstraints = lenses.stream().collect(
                ImmutableCollectors.toMap(
                        lens -> lens,
                        lens -> lens.getUniqueConstraints().stream().collect(
                                ImmutableCollectors.toMap(
                                    u -> u,
                                        u -> uniqueIdCounter.getAndIncrement()))));
        var foreignKeys = lenses.stream().collect(
                ImmutableCollectors.toMap(
                        lens -> lens,
                        lens -> lens.getForeignKeys().stream().collect(
                                ImmutableCollectors.toMap(
                                    fk -> fk,
                                        fk -> uniqueIdCounter.getAndIncrement()))));
        // pg_constraint and the constraint details lens are built from the same schema, relation
        // and constraint id maps.
        return ImmutableSet.of(
            ((PgConstraintTable)this.pgTableRegistry.getCatalog(PgCatalogTable.PgConstraint)).buildLens(schema, schemaMap, lensIdMap, lensIdMap, uniqueConstraints, foreignKeys),
            ((PgConstraintDetailsTable)this.pgTableRegistry.getCatalog(PgCatalogTable.PgConstraintDetails)).createLens(schema, schemaMap, lensIdMap, lensIdMap, uniqueConstraints, foreignKeys));
    }

    /**
     * pg_catalog and public are always added, even when no lens uses them, and pg_catalog gets
     * PG_CATALOG_SCHEMA_ID without consuming the counter. For a lens in sales followed by an
     * unqualified lens, iteration gives sales 90000000, public 90000001 and pg_catalog 11.
     */
    private ImmutableMap<String, Integer> collectSchemaIds(ImmutableSet<Lens> lenses) {
        var nextId = new AtomicInteger(SCHEMA_ID_BASE);
        var allSchemas = Sets.union(lenses.stream().map(this::schemaOf).collect(ImmutableCollectors.toSet()), ImmutableSet.of(pgCatalogSchema, publicSchema));
        return allSchemas.stream().collect(ImmutableCollectors.toMap(name -> name , (String name) -> name.equals(pgCatalogSchema) ? PG_CATALOG_SCHEMA_ID : nextId.getAndIncrement()));
    }

    /**
     * Gathers every attribute's term type plus a fixed list of catalog types, removes duplicates
     * so the map gets unique keys, and maps each type to the compatible type termTypeMapper
     * chooses.
     */
    private ImmutableMap<DBTermType, DBTermType> mapTermTypes(ImmutableSet<Lens> lenses) {
        return Stream.concat(
                lenses.stream().flatMap(l -> l.getAttributes().stream()).map(Attribute::getTermType),
                Stream.of(
                    typeProvider.lookupType("bool")
                    , typeProvider.lookupType("int2")
                    , typeProvider.lookupType("int4")
                    , typeProvider.lookupType("int8")
                    , typeProvider.lookupType("oid")
                    , typeProvider.lookupType("char")
                    , typeProvider.lookupType("numeric")
                    , typeProvider.lookupType("float4")
                    , typeProvider.lookupType("text")
                    , typeProvider.lookupType("name")
                    , typeProvider.lookupType("varchar")
                    , typeProvider.lookupType("timestamp")
                    , typeProvider.lookupType("timestamptz")
                    , typeProvider.lookupType("cardinal_number")
                    , typeProvider.lookupType("character_data")
                    , typeProvider.lookupType("sql_identifier")
                    , typeProvider.lookupType("yes_or_no")
                    , typeProvider.lookupType("_int2")
                    )
        ).distinct().collect(ImmutableCollectors.toMap(Function.identity(), termTypeMapper::getCompatibleType));
    }


    /**
     * Oids are assigned per distinct compatible type, so two source types mapped to the same
     * compatible type share one oid.
     */
    private ImmutableMap<DBTermType, Integer> assignTypeOids(ImmutableMap<DBTermType, DBTermType> termTypeMap) {
        return termTypeMap.values().stream().distinct().collect(ImmutableCollectors.toMap(Function.identity(), this::typeOid));
    }

    /**
     * orElseGet advances the counter only on a miss, so types found in TYPE_OIDS never use up
     * generated oids.
     */
    private int typeOid(DBTermType type) {
        return Optional.ofNullable(TYPE_OIDS.get(toPgTypeName(type))).orElseGet(this.nextFreeTypeOid::getAndIncrement);
    }

    /**
     * Lowercases the type name and maps common SQL spellings to short type names for the TYPE_OIDS
     * lookup, while other names pass through lowercased; for example INTEGER becomes int4, double
     * precision becomes float8, and VARCHAR stays varchar.
     */
    private static String toPgTypeName(DBTermType type) {
        return switch(type.getName().toLowerCase())
        {
            case "smallint" ->
                    "int2";
            case "integer",
                 "int" ->
                    "int4";
            case "bigint" ->
                    "int8";
            case "numeric" ->
                    "numeric";
            case "boolean" ->
                    "bool";
            case "real",
                 "float4" ->
                    "float";
            case "double",
                 "double precision" ->
                "float8";
            case "datetime" ->
                    "date";
            case "timestamp" ->
                "timestamp";
            case "timestamptz" ->
                    "timestamptz";
            case "_int2" ->
                    "_int2";
            default ->
                    type.getName().toLowerCase();
            };
    }

    /**
     * Schema part of the lens ID; unqualified lenses belong to the public schema.
     */
    private String schemaOf(Lens lens)
    {
        var qualifiedName = lens.getID().getComponents();

        if (qualifiedName.size() > 1) {
            return qualifiedName.get(1).getName();
        } else {
            return publicSchema;
        }
    }

}
