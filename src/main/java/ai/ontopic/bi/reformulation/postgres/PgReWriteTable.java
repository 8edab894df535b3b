/*
 * Declares only the eight-column layout of pg_rewrite and has no row-building override. ev_class
 * uses relOidType so that a rule could be joined with the relation it belongs to.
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
 * pg_rewrite: rewrite rules. The endpoint's views have none, so it has no rows. Text stands in for
 * the array, vector and expression-tree types that the server does not encode.
 */
@Singleton
public class PgReWriteTable extends PgCatalogSource {

    @Inject
    public PgReWriteTable(CoreSingletons coreSingletons, DBTermTypeLookup typeLookup) {
        super(coreSingletons, PgCatalogTable.PgReWrite, typeLookup);
    }

    @Override
    public final ImmutableList<Table.Cell<String, DBTermType, Boolean>> columns() {
        // ev_type and ev_enabled are single-character codes. ev_qual and ev_action are declared
        // text and non-nullable, so a row added later needs a value for both.
        return ImmutableList.of(
                column("oid", oidType, false),
                column("rulename", nameType, false),
                column("ev_class", relOidType, false),
                column("ev_type", charType, false),
                column("ev_enabled", charType, false),
                column("is_instead", boolType, false),
                column("ev_qual", textTypeN, false),
                column("ev_action", textTypeN, false)
        );
    }
}
