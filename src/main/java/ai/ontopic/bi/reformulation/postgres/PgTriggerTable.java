/*
 * Declares the nineteen-column layout of pg_trigger for the PgCatalogSource base. Only columns is
 * overridden, so this class builds no rows of its own.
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
 * pg_trigger: triggers. The endpoint's views have none, so it has no rows. Text stands in for the
 * array, vector and expression-tree types that the server does not encode.
 */
@Singleton
public class PgTriggerTable extends PgCatalogSource {

    @Inject
    public PgTriggerTable(CoreSingletons coreSingletons, DBTermTypeLookup typeLookup) {
        super(coreSingletons, PgCatalogTable.PgTrigger, typeLookup);
    }

    @Override
    public final ImmutableList<Table.Cell<String, DBTermType, Boolean>> columns() {
        // Columns follow the catalog's own order. tgattr uses the int2 array type, while tgargs
        // and tgqual use nullable-typed text. Only tgqual, tgoldtable and tgnewtable are flagged
        // as allowing null.
        return ImmutableList.of(
                column("oid", oidType, false),
                column("tgrelid", relOidType, false),
                column("tgparentid", oidType, false),
                column("tgname", nameType, false),
                column("tgfoid", procOidType, false),
                column("tgtype", int2Type, false),
                column("tgenabled", charType, false),
                column("tgisinternal", boolType, false),
                column("tgconstrrelid", relOidType, false),
                column("tgconstrindid", relOidType, false),
                column("tgconstraint", oidType, false),
                column("tgdeferrable", boolType, false),
                column("tginitdeferred", boolType, false),
                column("tgnargs", int2Type, false),
                column("tgattr", int2ArrayType, false),
                column("tgargs", textTypeN, false),
                column("tgqual", textTypeN, true),
                column("tgoldtable", nameType, true),
                column("tgnewtable", nameType, true)
        );
    }
}
