/*
 * Serves pg_namespace with one row per schema. The caller passes the schema-to-oid map, so the
 * oids here must be the same ones that pg_constraint and other tables put in their namespace
 * columns. The schema argument only places the lens and does not become a row.
 */
package ai.ontopic.bi.reformulation.postgres;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Table;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import it.unibz.inf.ontop.dbschema.Lens;
import it.unibz.inf.ontop.injection.CoreSingletons;
import it.unibz.inf.ontop.model.type.DBTermType;
import it.unibz.inf.ontop.utils.ImmutableCollectors;
import ai.ontopic.bi.reformulation.catalog.PgCatalogTable;
import ai.ontopic.bi.reformulation.dbtype.DBTermTypeLookup;

/**
 * pg_namespace: one row per schema of the endpoint, with the oids the loader gave them.
 */
@Singleton
public class PgNamespaceTable extends PgCatalogSource {

    @Inject
    public PgNamespaceTable(CoreSingletons coreSingletons, DBTermTypeLookup typeLookup) {
        super(coreSingletons, PgCatalogTable.PgNameSpace, typeLookup);
    }

    @Override
    public final ImmutableList<Table.Cell<String, DBTermType, Boolean>> columns() {
        // oid uses nsOidType, the same type as connamespace and pronamespace, so joins on
        // namespace oids line up.
        return ImmutableList.of(
                column("oid", nsOidType, false),
                column("nspname", nameType, false),
                column("nspowner", ownerOidType, false),
                column("nspacl", textTypeN, true)
        );
    }

    /**
     * schemaOids maps each schema name to its oid.
     */
    public final Lens buildLens(String schema, ImmutableMap<String, Integer> schemaOids) {
        // Each map entry becomes one row in the map's iteration order. For example, the entry
        // ("sales", 20001) gives (20001, "sales", OWNER_OID, null). An empty map gives a lens with
        // no rows. Every schema shares the one owner, and nspacl is always null.
        return buildLens(schema, schemaOids.entrySet().stream()
                .map(e -> ImmutableList.of(intValue(e.getValue()), textValue(e.getKey()), intValue(OWNER_OID), nullValue()))
                .collect(ImmutableCollectors.toList()));
    }
}
