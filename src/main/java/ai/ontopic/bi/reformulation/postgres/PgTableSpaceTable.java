/*
 * Serves pg_tablespace as a fixed two-row lens. columns gives the five-column layout, and
 * createLens fills it with one row per built-in tablespace, so the values in each row must follow
 * the column order.
 */
package ai.ontopic.bi.reformulation.postgres;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Table;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import it.unibz.inf.ontop.dbschema.Lens;
import it.unibz.inf.ontop.injection.CoreSingletons;
import it.unibz.inf.ontop.model.type.DBTermType;
import ai.ontopic.bi.reformulation.catalog.PgCatalogTable;
import ai.ontopic.bi.reformulation.dbtype.DBTermTypeLookup;

/**
 * pg_tablespace: PostgreSQL's two built-in tablespaces.
 */
@Singleton
public class PgTableSpaceTable extends PgCatalogSource {

    /**
     * Package-visible, unlike the global oid, so other classes of this package can refer to it.
     */
    static final int DEFAULT_TABLESPACE_OID = 1663;

    private static final int GLOBAL_TABLESPACE_OID = 1664;

    @Inject
    public PgTableSpaceTable(CoreSingletons coreSingletons, DBTermTypeLookup typeLookup) {
        super(coreSingletons, PgCatalogTable.PgTableSpace, typeLookup);
    }

    @Override
    public final ImmutableList<Table.Cell<String, DBTermType, Boolean>> columns() {
        return ImmutableList.of(
                column("oid", oidType, false),
                column("spcname", nameType, false),
                column("spcowner", ownerOidType, false),
                column("spcacl", textTypeN, true),
                column("spcoptions", textTypeN, true)
        );
    }

    @Override
    public final Lens createLens(String schema) {
        // Both rows share OWNER_OID from the base and put null in spcacl and spcoptions, the only
        // nullable columns. The schema is passed through to buildLens unchanged.
        return buildLens(schema, ImmutableList.of(
                ImmutableList.of(intValue(DEFAULT_TABLESPACE_OID), textValue("pg_default"), intValue(OWNER_OID), nullValue(), nullValue()),
                ImmutableList.of(intValue(GLOBAL_TABLESPACE_OID), textValue("pg_global"), intValue(OWNER_OID), nullValue(), nullValue())));
    }
}
