/*
 * Builds the table_constraints information-schema view from PostgreSQL catalogs by combining two
 * row sources: declared constraints and per-column not-null constraints, both limited to ordinary
 * and partitioned tables (relkind 'r' and 'p'). The query uses the %1$s positional placeholder for
 * both catalog columns in each branch, so one formatting argument fills all four occurrences. The
 * constructor passes the query and name to InfoSchemaTable, and getColumns describes the eleven
 * output columns.
 */
package ai.ontopic.bi.reformulation.infoschema;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Table;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import it.unibz.inf.ontop.injection.CoreSingletons;
import it.unibz.inf.ontop.model.type.DBTermType;
import ai.ontopic.bi.reformulation.dbtype.DBTermTypeLookup;

@Singleton
public class TableConstraintsView extends InfoSchemaTable {

	private static final String tableName = "table_constraints";
	/**
	 * First branch: contype codes c, f, p and u map to their standard names, and because the CASE
	 * has no ELSE, any other code kept by the NOT IN filter yields a null constraint_type. Second
	 * branch: one CHECK row per non-dropped user column (attnum > 0) flagged attnotnull, named
	 * from namespace oid, table oid and column number; for example, namespace oid 2200, table oid
	 * 16400 and attnum 3 give 2200_16400_3_not_null. UNION ALL keeps the rows of both branches
	 * without removing duplicates.
	 */
	private static final String viewQuery = ""
			+ "SELECT CAST('%1$s' AS text) AS constraint_catalog, "
			+ "CAST(nc.nspname AS text) AS constraint_schema, "
			+ "CAST(c.conname AS text) AS constraint_name, "
			+ "CAST('%1$s' AS text) AS table_catalog, "
			+ "CAST(nr.nspname AS text) AS table_schema, "
			+ "CAST(r.relname AS text) AS table_name, "
			+ "CAST( "
			+ "CASE c.contype "
			+ "WHEN 'c' THEN 'CHECK' "
			+ "WHEN 'f' THEN 'FOREIGN KEY' "
			+ "WHEN 'p' THEN 'PRIMARY KEY' "
			+ "WHEN 'u' THEN 'UNIQUE' "
			+ "END AS text"
			+ ") AS constraint_type, "
			+ "CAST(CASE WHEN c.condeferrable THEN 'YES' ELSE 'NO' END AS text) AS is_deferrable, "
			+ "CAST(CASE WHEN c.condeferred THEN 'YES' ELSE 'NO' END AS text) AS initially_deferred, "
			+ "CAST('YES' AS text) AS enforced, "
			+ "CAST(null AS text) AS nulls_distinct "
			+ "FROM pg_namespace nc, "
			+ "pg_namespace nr, "
			+ "pg_constraint c, "
			+ "pg_class r "
			+ "WHERE nc.oid = c.connamespace "
			+ "AND nr.oid = r.relnamespace "
			+ "AND c.conrelid = r.oid "
			+ "AND c.contype NOT IN ('t', 'x') -- ignore nonstandard constraints\n"
			+ "AND r.relkind IN ('r', 'p') "
			+ ""
			+ "UNION ALL -- not-null constraints\n"
			+ ""
			+ "SELECT CAST('%1$s' AS text) AS constraint_catalog, "
			+ "CAST(nr.nspname AS text) AS constraint_schema, "
			+ "CAST(CAST(nr.oid AS text) || '_' || CAST(r.oid AS text) || '_' || CAST(a.attnum AS text) || '_not_null' AS text) AS constraint_name, "
			+ "CAST('%1$s' AS text) AS table_catalog, "
			+ "CAST(nr.nspname AS text) AS table_schema, "
			+ "CAST(r.relname AS text) AS table_name, "
			+ "CAST('CHECK' AS text) AS constraint_type, "
			+ "CAST('NO' AS text) AS is_deferrable, "
			+ "CAST('NO' AS text) AS initially_deferred, "
			+ "CAST('YES' AS text) AS enforced, "
			+ "CAST(NULL AS text) AS nulls_distinct "
			+ "FROM pg_namespace nr, "
			+ "pg_class r, "
			+ "pg_attribute a "
			+ "WHERE nr.oid = r.relnamespace "
			+ "AND r.oid = a.attrelid "
			+ "AND a.attnotnull "
			+ "AND a.attnum > 0 "
			+ "AND NOT a.attisdropped "
			+ "AND r.relkind IN ('r', 'p')";

	@Inject
	public TableConstraintsView(CoreSingletons coreSingletons, DBTermTypeLookup dbTypeLookup) {
		super(coreSingletons, dbTypeLookup, viewQuery, tableName);
	}

	/**
	 * Column names and order match the query aliases; the four YES/NO columns use yesOrNoType,
	 * constraint_type uses characterDataType, and the rest use textType.
	 */
	@Override
	public final ImmutableList<Table.Cell<String, DBTermType, Boolean>> getColumns() {
		return ImmutableList.of(
				column("constraint_catalog", textType, true),
				column("constraint_schema", textType, true),
				column("constraint_name", textType, true),
				column("table_catalog", textType, true),
				column("table_schema", textType, true),
				column("table_name", textType, true),
				column("constraint_type", characterDataType, true),
				column("is_deferrable", yesOrNoType, true),
				column("initially_deferred", yesOrNoType, true),
				column("enforced", yesOrNoType, true),
				column("nulls_distinct", yesOrNoType, true)
		);
	}
}
