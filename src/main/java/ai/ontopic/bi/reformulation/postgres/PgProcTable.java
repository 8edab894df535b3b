/*
 * Declares only the 30-column layout of pg_proc and adds no row-building override, so its content
 * is PgCatalogSource's default. Its oid column uses procOidType, the same type as the validator
 * and handler columns of pg_language and as prosupport, so joins from those columns on function
 * oids line up.
 */
package ai.ontopic.bi.reformulation.postgres;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Table;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import it.unibz.inf.ontop.injection.CoreSingletons;
import it.unibz.inf.ontop.model.type.DBTermType;
import ai.ontopic.bi.reformulation.catalog.PgCatalogTable;
import ai.ontopic.bi.reformulation.dbtype.DBTermTypeLookup;

/**
 * pg_proc: functions. Clients cannot define any, so it has no rows. Text stands in for the array,
 * vector and expression-tree types that the server does not encode.
 */
@Singleton
public class PgProcTable extends PgCatalogSource {

    @Inject
    public PgProcTable(CoreSingletons coreSingletons, DBTermTypeLookup typeLookup) {
        // Ties this source to PgCatalogTable.PgProc through the superclass, which takes the type
        // lookup used to resolve the column types.
        super(coreSingletons, PgCatalogTable.PgProc, typeLookup);
    }

    @Override
    public final ImmutableList<Table.Cell<String, DBTermType, Boolean>> columns() {
        // Columns follow PostgreSQL's pg_proc order. pronamespace uses nsOidType, and provariadic
        // and prorettype use typeOidType, so they join with namespace and type oids. procost and
        // prorows are float4, and the flags are boolean. proargtypes and prosrc are declared text
        // but non-nullable, while the other text columns after them, except those two, are
        // nullable. Any rows added later must supply 30 values in this order.
        return ImmutableList.of(
                column("oid", procOidType, false),
                column("proname", nameType, false),
                column("pronamespace", nsOidType, false),
                column("proowner", ownerOidType, false),
                column("prolang", oidType, false),
                column("procost", float4Type, false),
                column("prorows", float4Type, false),
                column("provariadic", typeOidType, false),
                column("prosupport", procOidType, false),
                column("prokind", charType, false),
                column("prosecdef", boolType, false),
                column("proleakproof", boolType, false),
                column("proisstrict", boolType, false),
                column("proretset", boolType, false),
                column("provolatile", charType, false),
                column("proparallel", charType, false),
                column("pronargs", int2Type, false),
                column("pronargdefaults", int2Type, false),
                column("prorettype", typeOidType, false),
                column("proargtypes", textTypeN, false),
                column("proallargtypes", textTypeN, true),
                column("proargmodes", textTypeN, true),
                column("proargnames", textTypeN, true),
                column("proargdefaults", textTypeN, true),
                column("protrftypes", textTypeN, true),
                column("prosrc", textTypeN, false),
                column("probin", textTypeN, true),
                column("prosqlbody", textTypeN, true),
                column("proconfig", textTypeN, true),
                column("proacl", textTypeN, true)
        );
    }
}
