/*
 * Serves pg_views through PgCatalogTable.PgViews with four non-nullable columns. As a
 * PgViewSource, its lens is built with no rows.
 */
package ai.ontopic.bi.reformulation.pgviews;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Table;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import it.unibz.inf.ontop.injection.CoreSingletons;
import it.unibz.inf.ontop.model.type.DBTermType;
import ai.ontopic.bi.reformulation.catalog.PgCatalogTable;
import ai.ontopic.bi.reformulation.dbtype.DBTermTypeLookup;

/**
 * pg_views.
 */
@Singleton
public class PgViewsTable extends PgViewSource {

    @Inject
    public PgViewsTable(CoreSingletons coreSingletons, DBTermTypeLookup typeLookup) {
        super(coreSingletons, PgCatalogTable.PgViews, typeLookup);
    }

    @Override
    public final ImmutableList<Table.Cell<String, DBTermType, Boolean>> columns() {
        // This order sets the lens's attribute and variable order. definition uses textTypeN and
        // the other three columns nameType.
        return ImmutableList.of(
                column("schemaname", nameType, false),
                column("viewname", nameType, false),
                column("viewowner", nameType, false),
                column("definition", textTypeN, false)
        );
    }
}
