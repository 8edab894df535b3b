/*
 * Base for the catalog relations that list views. createViewLens builds the lens through
 * PgCatalogSource.buildLens with an empty row list, so the VALUES node carries the subclass's
 * columns and no tuples.
 */
package ai.ontopic.bi.reformulation.pgviews;

import com.google.common.collect.ImmutableList;

import it.unibz.inf.ontop.dbschema.Lens;
import it.unibz.inf.ontop.injection.CoreSingletons;
import ai.ontopic.bi.reformulation.catalog.PgCatalogTable;
import ai.ontopic.bi.reformulation.dbtype.DBTermTypeLookup;
import ai.ontopic.bi.reformulation.postgres.PgCatalogSource;

/**
 * A pg_catalog relation that lists views. The endpoint's views are shown as tables (pg_class,
 * pg_tables), so these relations have no rows.
 */
public abstract class PgViewSource extends PgCatalogSource {

    protected PgViewSource(CoreSingletons coreSingletons, PgCatalogTable table, DBTermTypeLookup typeLookup) {
        super(coreSingletons, table, typeLookup);
    }

    public final Lens createViewLens(String schema) {
        // Gives the same result as the inherited createLens unless a subclass overrides that
        // method; this one is final and cannot be overridden.
        return buildLens(schema, ImmutableList.of());
    }
}
