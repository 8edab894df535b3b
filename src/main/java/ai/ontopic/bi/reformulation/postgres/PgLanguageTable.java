/*
 * Serves pg_language as three constant rows built in createLens. The rows ignore the schema except
 * to place the lens. Every row is owned by OWNER_OID, the same owner used by the other fixed
 * catalog rows.
 */
package ai.ontopic.bi.reformulation.postgres;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Table;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import it.unibz.inf.ontop.dbschema.Lens;
import it.unibz.inf.ontop.injection.CoreSingletons;
import it.unibz.inf.ontop.model.type.DBTermType;
import ai.ontopic.bi.reformulation.catalog.PgCatalogTable;
import ai.ontopic.bi.reformulation.dbtype.DBTermTypeLookup;

/**
 * pg_language: PostgreSQL's three built-in languages, with their fixed oids and validators.
 */
@Singleton
public class PgLanguageTable extends PgCatalogSource {

    @Inject
    public PgLanguageTable(CoreSingletons coreSingletons, DBTermTypeLookup typeLookup) {
        super(coreSingletons, PgCatalogTable.PgLanguage, typeLookup);
    }

    @Override
    public final ImmutableList<Table.Cell<String, DBTermType, Boolean>> columns() {
        // The three proc-oid columns use procOidType, so they line up with pg_proc's oid column.
        // lanacl is the only nullable column, and every row leaves it null.
        return ImmutableList.of(
                column("oid", oidType, false),
                column("lanname", nameType, false),
                column("lanowner", ownerOidType, false),
                column("lanispl", boolType, false),
                column("lanpltrusted", boolType, false),
                column("lanplcallfoid", procOidType, false),
                column("laninline", procOidType, false),
                column("lanvalidator", procOidType, false),
                column("lanacl", textTypeN, true)
        );
    }

    @Override
    public final Lens createLens(String schema) {
        // Rows are written in oid order 12, 13, 14 for "internal", "c" and "sql". In each row
        // lanispl is false, and lanplcallfoid and laninline are 0. Only "sql" has lanpltrusted
        // true. Each validator oid is a fixed literal. The nine values per row must follow the
        // column order above.
        return buildLens(schema, ImmutableList.of(
                ImmutableList.of(intValue(12), textValue("internal"), intValue(OWNER_OID), boolValue(false),
                        boolValue(false), intValue(0), intValue(0), intValue(2246), nullValue()),
                ImmutableList.of(intValue(13), textValue("c"), intValue(OWNER_OID), boolValue(false),
                        boolValue(false), intValue(0), intValue(0), intValue(2247), nullValue()),
                ImmutableList.of(intValue(14), textValue("sql"), intValue(OWNER_OID), boolValue(false),
                        boolValue(true), intValue(0), intValue(0), intValue(2248), nullValue())));
    }
}
