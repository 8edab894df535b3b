/*
 * Serves pg_tables as a lens derived from the set of lenses handed to buildLens, one row per lens.
 * columns gives the eight-column layout, and each row's constants must follow it position by
 * position.
 */
package ai.ontopic.bi.reformulation.postgres;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Table;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import it.unibz.inf.ontop.dbschema.Lens;
import it.unibz.inf.ontop.injection.CoreSingletons;
import it.unibz.inf.ontop.model.type.DBTermType;
import it.unibz.inf.ontop.utils.ImmutableCollectors;
import ai.ontopic.bi.reformulation.catalog.PgCatalogTable;
import ai.ontopic.bi.reformulation.dbtype.DBTermTypeLookup;

/**
 * pg_tables: one row per lens, each shown as a table of its schema, without indexes, rules or
 * triggers.
 */
@Singleton
public class PgTablesTable extends PgCatalogSource {

    @Inject
    public PgTablesTable(CoreSingletons coreSingletons, DBTermTypeLookup typeLookup) {
        super(coreSingletons, PgCatalogTable.PgTables, typeLookup);
    }

    @Override
    public final ImmutableList<Table.Cell<String, DBTermType, Boolean>> columns() {
        // tablespace is the only nullable column, which matches the null that buildLens puts in
        // every row.
        return ImmutableList.of(
                column("schemaname", nameType, false),
                column("tablename", nameType, false),
                column("tableowner", nameType, false),
                column("tablespace", nameType, true),
                column("hasindexes", boolType, false),
                column("hasrules", boolType, false),
                column("hastriggers", boolType, false),
                column("rowsecurity", boolType, false)
        );
    }

    /**
     * Maps each lens to its schema and table name, the shared OWNER_NAME, a null tablespace and
     * false for all four flags. Rows follow the set's iteration order, and an empty set yields an
     * empty row list.
     */
    public final Lens buildLens(String schema, ImmutableSet<Lens> lenses) {
        return buildLens(schema, lenses.stream()
                .map(lens -> ImmutableList.of(textValue(schemaNameOf(lens)), textValue(tableNameOf(lens)),
                        textValue(OWNER_NAME), nullValue(), boolValue(false), boolValue(false), boolValue(false),
                        boolValue(false)))
                .collect(ImmutableCollectors.toList()));
    }
}
