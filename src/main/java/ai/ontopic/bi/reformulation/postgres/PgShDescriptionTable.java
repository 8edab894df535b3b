/*
 * Declares the column layout of pg_shdescription for the PgCatalogSource base. The base receives
 * the catalog table entry and the type lookup at construction, and only columns is overridden
 * here.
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
 * pg_shdescription: comments on shared objects. There are none, so it has no rows.
 */
@Singleton
public class PgShDescriptionTable extends PgCatalogSource {

    @Inject
    public PgShDescriptionTable(CoreSingletons coreSingletons, DBTermTypeLookup typeLookup) {
        super(coreSingletons, PgCatalogTable.PgShDescription, typeLookup);
    }

    @Override
    public final ImmutableList<Table.Cell<String, DBTermType, Boolean>> columns() {
        // Three non-nullable columns in catalog order: the object oid, the oid of the catalog that
        // holds the object, and the comment text.
        return ImmutableList.of(
                column("objoid", oidType, false),
                column("classoid", relOidType, false),
                column("description", textTypeN, false)
        );
    }
}
