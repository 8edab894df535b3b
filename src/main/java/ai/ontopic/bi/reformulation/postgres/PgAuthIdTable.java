/*
 * Serves pg_authid as a single constant row for the owner role. It is built from OWNER_OID and
 * OWNER_NAME, the same oid PgClassTable writes into every relowner.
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
 * pg_authid: one role, the superuser that owns every catalog object and that current_user names.
 */
@Singleton
public class PgAuthIdTable extends PgCatalogSource {

    @Inject
    public PgAuthIdTable(CoreSingletons coreSingletons, DBTermTypeLookup typeLookup) {
        super(coreSingletons, PgCatalogTable.PgAuthIdTable, typeLookup);
    }

    @Override
    public final ImmutableList<Table.Cell<String, DBTermType, Boolean>> columns() {
        // Only rolpassword and rolvaliduntil are nullable, and the row in buildLens leaves both
        // NULL.
        return ImmutableList.of(
                column("oid", oidType, false),
                column("rolname", nameType, false),
                column("rolsuper", boolType, false),
                column("rolinherit", boolType, false),
                column("rolcreaterole", boolType, false),
                column("rolcreatedb", boolType, false),
                column("rolcanlogin", boolType, false),
                column("rolreplication", boolType, false),
                column("rolbypassrls", boolType, false),
                column("rolconnlimit", int4Type, false),
                column("rolpassword", textTypeN, true),
                column("rolvaliduntil", timestampTzType, true)
        );
    }

    /**
     * Values follow columns() order: every flag from rolsuper through rolbypassrls is true, and
     * rolconnlimit is -1, PostgreSQL's no-limit value. This overload is what puts the role row
     * into the lens; the inherited createLens would give none.
     */
    public final Lens buildLens(String schema) {
        return buildLens(schema, ImmutableList.of(ImmutableList.of(
                intValue(OWNER_OID), textValue(OWNER_NAME), boolValue(true), boolValue(true), boolValue(true),
                boolValue(true), boolValue(true), boolValue(true), boolValue(true), intValue(-1), nullValue(),
                nullValue())));
    }
}
