/*
 * Serves pg_roles as a single constant row for the one role. Its oid is OWNER_OID, the value the
 * other tables write as owner (datdba, nspowner, lanowner). Joins from those columns to pg_roles
 * on oid therefore find this row.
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
 * pg_roles: the view of pg_authid with the password hidden; the same one role.
 */
@Singleton
public class PgRolesTable extends PgCatalogSource {

    @Inject
    public PgRolesTable(CoreSingletons coreSingletons, DBTermTypeLookup typeLookup) {
        super(coreSingletons, PgCatalogTable.PgRoles, typeLookup);
    }

    @Override
    public final ImmutableList<Table.Cell<String, DBTermType, Boolean>> columns() {
        // The order follows pg_roles, with oid last rather than first. rolvaliduntil is the only
        // timestamp column, and it is nullable along with rolpassword and rolconfig.
        return ImmutableList.of(
                column("rolname", nameType, false),
                column("rolsuper", boolType, false),
                column("rolinherit", boolType, false),
                column("rolcreaterole", boolType, false),
                column("rolcreatedb", boolType, false),
                column("rolcanlogin", boolType, false),
                column("rolreplication", boolType, false),
                column("rolconnlimit", int4Type, false),
                column("rolpassword", textTypeN, true),
                column("rolvaliduntil", timestampTzType, true),
                column("rolbypassrls", boolType, false),
                column("rolconfig", textTypeN, true),
                column("oid", oidType, false)
        );
    }

    @Override
    public final Lens createLens(String schema) {
        // The row has name OWNER_NAME and all six privilege flags from rolsuper to rolreplication
        // set true. Connection limit is -1, rolpassword is a fixed mask string, and rolvaliduntil
        // is null. It ends with rolbypassrls true, rolconfig null, and oid OWNER_OID. The 13
        // values must match the column order above.
        return buildLens(schema, ImmutableList.of(ImmutableList.of(
                textValue(OWNER_NAME), boolValue(true), boolValue(true), boolValue(true), boolValue(true),
                boolValue(true), boolValue(true), intValue(-1), textValue("********"), nullValue(),
                boolValue(true), nullValue(), intValue(OWNER_OID))));
    }
}
