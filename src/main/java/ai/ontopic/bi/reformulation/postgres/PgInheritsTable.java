/*
 * Declares only the column layout of pg_inherits. It pairs a child relation with a parent relation
 * plus a sequence number and a detach flag. It has no row-building override.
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
 * pg_inherits: table inheritance. The endpoint's views inherit from nothing, so it has no rows.
 */
@Singleton
public class PgInheritsTable extends PgCatalogSource {

    @Inject
    public PgInheritsTable(CoreSingletons coreSingletons, DBTermTypeLookup typeLookup) {
        super(coreSingletons, PgCatalogTable.PgInherits, typeLookup);
    }

    @Override
    public final ImmutableList<Table.Cell<String, DBTermType, Boolean>> columns() {
        // Both relation columns use relOidType, so joins with pg_class oids type-check. inhseqno
        // is int4, and no column is nullable.
        return ImmutableList.of(
                column("inhrelid", relOidType, false),
                column("inhparent", relOidType, false),
                column("inhseqno", int4Type, false),
                column("inhdetachpending", boolType, false)
        );
    }
}
