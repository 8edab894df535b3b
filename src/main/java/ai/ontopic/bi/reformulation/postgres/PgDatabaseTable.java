/*
 * Presents pg_database as a single fixed row. Only the name varies: it is the schema argument
 * passed to createLens. Its tablespace oid is read from PgTableSpaceTable, so the two catalog
 * tables agree.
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
 * pg_database: one row, the database the client is connected to, named after the endpoint. Its
 * encoding is UTF8 (6), the only one the server speaks.
 */
@Singleton
public class PgDatabaseTable extends PgCatalogSource {

    /**
     * PostgreSQL's first oid for objects that are not built in.
     */
    private static final int DATABASE_OID = 16384;

    /**
     * Written into the encoding column of the one row.
     */
    private static final int UTF8_ENCODING = 6;

    @Inject
    public PgDatabaseTable(CoreSingletons coreSingletons, DBTermTypeLookup typeLookup) {
        super(coreSingletons, PgCatalogTable.PgDatabase, typeLookup);
    }

    @Override
    public final ImmutableList<Table.Cell<String, DBTermType, Boolean>> columns() {
        // These 16 columns must stay in the same order as the 16 values that createLens writes.
        // Only the last three columns are nullable, and the row fills exactly those with null.
        return ImmutableList.of(
                column("oid", oidType, false),
                column("datname", nameType, false),
                column("datdba", ownerOidType, false),
                column("encoding", int4Type, false),
                column("datlocprovider", charType, false),
                column("datistemplate", boolType, false),
                column("datallowconn", boolType, false),
                column("datconnlimit", int4Type, false),
                column("datfrozenxid", oidType, false),
                column("datminmxid", oidType, false),
                column("dattablespace", oidType, false),
                column("datcollate", textTypeN, false),
                column("datctype", textTypeN, false),
                column("daticulocale", textTypeN, true),
                column("datcollversion", textTypeN, true),
                column("datacl", textTypeN, true)
        );
    }

    @Override
    public final Lens createLens(String schema) {
        // For the schema "s", the row is: DATABASE_OID, "s", OWNER_OID, 6, locale provider "c",
        // not a template, connections allowed, and connection limit -1. Next come frozen xid 0,
        // min multixact 1, the default tablespace oid, and "C" for both collate and ctype. The ICU
        // locale, collation version and ACL are null.
        return buildLens(schema, ImmutableList.of(ImmutableList.of(
                intValue(DATABASE_OID), textValue(schema), intValue(OWNER_OID), intValue(UTF8_ENCODING),
                textValue("c"), boolValue(false), boolValue(true), intValue(-1), intValue(0), intValue(1),
                intValue(PgTableSpaceTable.DEFAULT_TABLESPACE_OID), textValue("C"), textValue("C"),
                nullValue(), nullValue(), nullValue())));
    }
}
