/*
 * Declares pg_attrdef's four columns for PgCatalogTable.PgAttrdef. It keeps the inherited
 * createLens, which builds an empty VALUES node, so it never serves rows.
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
 * pg_attrdef: column default values. The endpoint's views have none, so it has no rows. Text
 * stands in for the array, vector and expression-tree types that the server does not encode.
 */
@Singleton
public class PgAttrdefTable extends PgCatalogSource {

    @Inject
    public PgAttrdefTable(CoreSingletons coreSingletons, DBTermTypeLookup typeLookup) {
        super(coreSingletons, PgCatalogTable.PgAttrdef, typeLookup);
    }

    @Override
    public final ImmutableList<Table.Cell<String, DBTermType, Boolean>> columns() {
        // adbin is the only nullable column. adrelid is typed relOidType, the type pg_class.oid
        // uses, while oid uses oidType.
        return ImmutableList.of(
                column("oid", oidType, false),
                column("adrelid", relOidType, false),
                column("adnum", int2Type, false),
                column("adbin", textTypeN, true)
        );
    }
}
