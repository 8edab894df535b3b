/*
 * Declares only the column layout of pg_index: the index and table oids, key counts, a run of
 * boolean flags, and the key and option lists. It overrides no row-building method, so what it
 * holds is PgCatalogSource's default.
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
 * pg_index: indexes. The endpoint's views have none, so it has no rows. Text stands in for the
 * array, vector and expression-tree types that the server does not encode.
 */
@Singleton
public class PgIndexTable extends PgCatalogSource {

    /**
     * Ties this source to PgCatalogTable.PgIndex through the superclass.
     */
    @Inject
    public PgIndexTable(CoreSingletons coreSingletons, DBTermTypeLookup typeLookup) {
        super(coreSingletons, PgCatalogTable.PgIndex, typeLookup);
    }

    @Override
    public final ImmutableList<Table.Cell<String, DBTermType, Boolean>> columns() {
        // indexrelid and indrelid both use relOidType, since each names a relation. indnatts and
        // indnkeyatts are int2. indkey and indoption use the int2 array type, while indcollation
        // and indclass are declared as text. Only indexprs and indpred are nullable. Any later
        // row-building code must supply 21 values in exactly this order.
        return ImmutableList.of(
                column("indexrelid", relOidType, false),
                column("indrelid", relOidType, false),
                column("indnatts", int2Type, false),
                column("indnkeyatts", int2Type, false),
                column("indisunique", boolType, false),
                column("indnullsnotdistinct", boolType, false),
                column("indisprimary", boolType, false),
                column("indisexclusion", boolType, false),
                column("indimmediate", boolType, false),
                column("indisclustered", boolType, false),
                column("indisvalid", boolType, false),
                column("indcheckxmin", boolType, false),
                column("indisready", boolType, false),
                column("indislive", boolType, false),
                column("indisreplident", boolType, false),
                column("indkey", int2ArrayType, false),
                column("indcollation", textTypeN, false),
                column("indclass", textTypeN, false),
                column("indoption", int2ArrayType, false),
                column("indexprs", textTypeN, true),
                column("indpred", textTypeN, true)
        );
    }
}
