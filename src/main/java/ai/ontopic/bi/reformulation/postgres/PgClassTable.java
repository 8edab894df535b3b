/*
 * Produces pg_class as constant rows, one per lens passed to buildLens. Each lens's oid and schema
 * oid come from caller-supplied maps, its name and schema from its ID through tableNameOf and
 * schemaNameOf, and its column count from its attribute list. classRow lays these out, with fixed
 * values for everything else, in the 33-column order of columns().
 */
package ai.ontopic.bi.reformulation.postgres;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Table;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import it.unibz.inf.ontop.dbschema.Lens;
import it.unibz.inf.ontop.injection.CoreSingletons;
import it.unibz.inf.ontop.model.term.Constant;
import it.unibz.inf.ontop.model.type.DBTermType;
import it.unibz.inf.ontop.utils.ImmutableCollectors;
import ai.ontopic.bi.reformulation.catalog.PgCatalogTable;
import ai.ontopic.bi.reformulation.dbtype.DBTermTypeLookup;

/**
 * pg_class: one row per lens, each an ordinary table (relkind 'r') of its schema, with no storage
 * and no statistics (reltuples -1).
 */
@Singleton
public class PgClassTable extends PgCatalogSource {

    @Inject
    public PgClassTable(CoreSingletons coreSingletons, DBTermTypeLookup typeLookup) {
        super(coreSingletons, PgCatalogTable.PgClass, typeLookup);
    }

    @Override
    public final ImmutableList<Table.Cell<String, DBTermType, Boolean>> columns() {
        // classRow must fill these columns value by value in this order. Only the last three,
        // array-valued in PostgreSQL, are nullable, and classRow leaves them NULL.
        return ImmutableList.of(
                column("oid", relOidType, false),
                column("relname", nameType, false),
                column("relnamespace", nsOidType, false),
                column("reltype", typeOidType, false),
                column("reloftype", typeOidType, false),
                column("relowner", ownerOidType, false),
                column("relam", oidType, false),
                column("relfilenode", oidType, false),
                column("reltablespace", oidType, false),
                column("relpages", int4Type, false),
                column("reltuples", float4Type, false),
                column("relallvisible", int4Type, false),
                column("reltoastrelid", relOidType, false),
                column("relhasindex", boolType, false),
                column("relisshared", boolType, false),
                column("relpersistence", charType, false),
                column("relkind", charType, false),
                column("relnatts", int2Type, false),
                column("relchecks", int2Type, false),
                column("relhasrules", boolType, false),
                column("relhastriggers", boolType, false),
                column("relhassubclass", boolType, false),
                column("relrowsecurity", boolType, false),
                column("relforcerowsecurity", boolType, false),
                column("relispopulated", boolType, false),
                column("relreplident", charType, false),
                column("relispartition", boolType, false),
                column("relrewrite", relOidType, false),
                column("relfrozenxid", oidType, false),
                column("relminmxid", oidType, false),
                column("relacl", textTypeN, true),
                column("reloptions", textTypeN, true),
                column("relpartbound", textTypeN, true)
        );
    }

    /**
     * relationOids gives each lens its oid and schemaOids each schema name its oid; both must hold
     * every lens and its schema.
     */
    public final Lens buildLens(String schema, ImmutableSet<Lens> lenses, ImmutableMap<Lens, Integer> relationOids,
                                ImmutableMap<String, Integer> schemaOids) {
        // Lenses are emitted in set iteration order. A lens missing from relationOids, or whose
        // schema is missing from schemaOids, gets NULL there through intValue. An ID without a
        // schema is looked up as public.
        return buildLens(schema, lenses.stream()
                .map(lens -> classRow(relationOids.get(lens), tableNameOf(lens), schemaOids.get(schemaNameOf(lens)),
                        lens.getAttributes().size()))
                .collect(ImmutableCollectors.toList()));
    }

    /**
     * Example: a lens sales.orders with oid 16385, schema oid 2200 and 4 attributes gives a row
     * that starts 16385, orders, 2200, 0, 0, 10, has relkind 'r' and relnatts 4, and ends with
     * three NULLs.
     */
    private ImmutableList<Constant> classRow(Integer oid, String name, Integer namespace, int attributeCount) {
        // The groups follow columns(). They give oid, name, namespace, zero reltype and reloftype
        // and owner OWNER_OID; then zeros from relam through relpages, reltuples -1 and zero
        // relallvisible and reltoastrelid. Next come no index, not shared, persistence 'p', kind
        // 'r', relnatts and zero relchecks; then false rule, trigger, subclass and row-security
        // flags with relispopulated true. Last are replica identity 'd', not a partition, zero
        // rewrite and xid fields and NULL acl, options and bound.
        return ImmutableList.<Constant>builder()
                .add(intValue(oid), textValue(name), intValue(namespace), intValue(0), intValue(0), intValue(OWNER_OID))
                .add(intValue(0), intValue(0), intValue(0), intValue(0), intValue(-1), intValue(0), intValue(0))
                .add(boolValue(false), boolValue(false), textValue("p"), textValue("r"), intValue(attributeCount), intValue(0))
                .add(boolValue(false), boolValue(false), boolValue(false), boolValue(false), boolValue(false), boolValue(true))
                .add(textValue("d"), boolValue(false), intValue(0), intValue(0), intValue(0), nullValue(), nullValue(), nullValue())
                .build();
    }
}
