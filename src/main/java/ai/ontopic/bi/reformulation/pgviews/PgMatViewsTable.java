/*
 * Serves pg_matviews through PgCatalogTable.PgMatViews with PostgreSQL's column layout. As a
 * PgViewSource, both createViewLens and the inherited createLens build its lens with no rows.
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
 * pg_matviews.
 */
@Singleton
public class PgMatViewsTable extends PgViewSource {

    @Inject
    public PgMatViewsTable(CoreSingletons coreSingletons, DBTermTypeLookup typeLookup) {
        super(coreSingletons, PgCatalogTable.PgMatViews, typeLookup);
    }

    @Override
    public final ImmutableList<Table.Cell<String, DBTermType, Boolean>> columns() {
        // This order becomes the attribute and VALUES variable order of the lens. Only tablespace
        // is nullable, definition uses textTypeN, and the flags use boolType.
        return ImmutableList.of(
                column("schemaname", nameType, false),
                column("matviewname", nameType, false),
                column("matviewowner", nameType, false),
                column("tablespace", nameType, true),
                column("hasindexes", boolType, false),
                column("ispopulated", boolType, false),
                column("definition", textTypeN, false)
        );
    }
}
