/*
 * Defines the tables information-schema view: a query over pg_namespace and pg_class that lists
 * each ordinary table (relkind 'r') with its schema, a derived table type and typed-table details,
 * plus the matching column list. Each value is wrapped by ontopic_pg_typing with an
 * information-schema type label, and the catalog comes from the %1$s positional placeholder, which
 * is used twice. InfoSchemaTable receives the query and the name through the constructor.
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
public class TablesView extends InfoSchemaTable {

	private static final String tableName = "tables";
	/**
	 * The LEFT JOIN on reloftype keeps tables that are not built from a composite type. For such a
	 * table t.typname is null, so user_defined_type_catalog and user_defined_type_name are null
	 * and is_typed is 'NO'. A typed table instead gets the catalog value and 'YES'.
	 */
	private static final String viewQuery = ""
			+ "SELECT    ontopic_pg_typing('%1$s', 'sql_identifier') AS table_catalog, "
			+ "   ontopic_pg_typing(nc.nspname, 'sql_identifier') AS table_schema,  "
			+ "   ontopic_pg_typing(c.relname, 'sql_identifier') AS table_name,  "
			+ "   ontopic_pg_typing( "
			+ "CASE  "
			+ "WHEN c.relkind IN ('r', 'p') THEN 'BASE TABLE' "
			+ "WHEN c.relkind = 'v' THEN 'VIEW'        "
			+ "WHEN c.relkind = 'f' THEN 'FOREIGN' "
			+ "ELSE null "
			+ "END, 'character_data') AS table_type, "
			+ "   ontopic_pg_typing(null, 'sql_identifier') AS self_referencing_column_name, "
			+ "   ontopic_pg_typing(null, 'character_data') AS reference_generation, "
			+ "   ontopic_pg_typing(CASE WHEN t.typname IS NOT NULL THEN '%1$s' ELSE null END, 'sql_identifier') AS "
			+ "       user_defined_type_catalog, "
			+ "   ontopic_pg_typing(null, 'sql_identifier') AS user_defined_type_schema, "
			+ "   ontopic_pg_typing(t.typname, 'sql_identifier') AS user_defined_type_name, "
			+ "   ontopic_pg_typing(CASE WHEN c.relkind = 'r' THEN 'YES' ELSE 'NO' END, 'yes_or_no') AS is_insertable_into, "
			+ "   ontopic_pg_typing(CASE WHEN t.typname IS NOT NULL THEN 'YES' ELSE 'NO' END, 'yes_or_no') AS is_typed, "
			+ "   ontopic_pg_typing(null, 'character_data') AS commit_action  "
			+ "FROM     "
			+ "pg_namespace nc JOIN     "
			+ "pg_class c ON nc.oid = c.relnamespace LEFT JOIN     "
			+ "pg_type t ON c.reloftype = t.oid  "
			+ "WHERE c.relkind = 'r'";

	@Inject
	public TablesView(CoreSingletons coreSingletons, DBTermTypeLookup dbTypeLookup) {
		super(coreSingletons, dbTypeLookup, viewQuery, tableName);
	}

	/**
	 * Twelve columns in alias order; sql_identifier maps to textType, character_data to
	 * characterDataType and yes_or_no to yesOrNoType.
	 */
	@Override
	public final ImmutableList<Table.Cell<String, DBTermType, Boolean>> getColumns() {
		return ImmutableList.of(
				column("table_catalog", textType, true),
				column("table_schema", textType, true),
				column("table_name", textType, true),
				column("table_type", characterDataType, true),
				column("self_referencing_column_name", textType, true),
				column("reference_generation", characterDataType, true),
				column("user_defined_type_catalog", textType, true),
				column("user_defined_type_schema", textType, true),
				column("user_defined_type_name", textType, true),
				column("is_insertable_into", yesOrNoType, true),
				column("is_typed", yesOrNoType, true),
				column("commit_action", characterDataType, true)
		);
	}
}
