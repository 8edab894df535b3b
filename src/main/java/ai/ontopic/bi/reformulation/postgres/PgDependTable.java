/*
 * Declares only the column layout of pg_depend: seven columns that pair an object (classid, objid,
 * objsubid) with a referenced object (refclassid, refobjid, refobjsubid) and a deptype code. It
 * overrides neither createLens nor buildLens, so its content is whatever PgCatalogSource builds by
 * default.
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
 * pg_depend: dependencies between objects. None are recorded, so it has no rows.
 */
@Singleton
public class PgDependTable extends PgCatalogSource {

    @Inject
    public PgDependTable(CoreSingletons coreSingletons, DBTermTypeLookup typeLookup) {
        super(coreSingletons, PgCatalogTable.PgDepend, typeLookup);
    }

    @Override
    public final ImmutableList<Table.Cell<String, DBTermType, Boolean>> columns() {
        // The classid columns use relOidType and the object ids use plain oidType. The subid
        // columns use int4Type. None of the columns is nullable.
        return ImmutableList.of(
                column("classid", relOidType, false),
                column("objid", oidType, false),
                column("objsubid", int4Type, false),
                column("refclassid", relOidType, false),
                column("refobjid", oidType, false),
                column("refobjsubid", int4Type, false),
                column("deptype", charType, false)
        );
    }
}
