/*
 * Declares only the column layout of pg_enum and adds no row-building override, so its content
 * comes from PgCatalogSource's default.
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
 * pg_enum: enum labels. The server has no enum types, so it has no rows.
 */
@Singleton
public class PgEnumTable extends PgCatalogSource {

    @Inject
    public PgEnumTable(CoreSingletons coreSingletons, DBTermTypeLookup typeLookup) {
        super(coreSingletons, PgCatalogTable.PgEnum, typeLookup);
    }

    @Override
    public final ImmutableList<Table.Cell<String, DBTermType, Boolean>> columns() {
        // enumtypid takes typeOidType so it joins with type oids elsewhere. enumsortorder is
        // float4 and enumlabel is a name. Every column is non-nullable.
        return ImmutableList.of(
                column("oid", oidType, false),
                column("enumtypid", typeOidType, false),
                column("enumsortorder", float4Type, false),
                column("enumlabel", nameType, false)
        );
    }
}
