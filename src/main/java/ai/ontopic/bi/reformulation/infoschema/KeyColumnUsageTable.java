/*
 * Defines the information_schema key_column_usage view as a grouped self-join of
 * pg_constraint_details, handed with its name to InfoSchemaTable for formatting with the database
 * name. getColumns declares the nine output columns in select-list order, the last two as cardinal
 * numbers.
 */
package ai.ontopic.bi.reformulation.infoschema;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Table;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import it.unibz.inf.ontop.injection.CoreSingletons;
import it.unibz.inf.ontop.model.type.DBTermType;
import ai.ontopic.bi.reformulation.dbtype.DBTermTypeLookup;

/**
 * One row per column of each primary key, unique constraint and foreign key, from
 * pg_constraint_details. A column's position within its key counts the key's columns up to it in
 * table order; a foreign key's column refers to the column at the same position of the referenced
 * key.
 */
@Singleton
public class KeyColumnUsageTable extends InfoSchemaTable {

	private static final String tableName = "key_column_usage";
	/**
	 * The self-join pairs each constraint column cd with every column k of the same constraint
	 * whose attnum is not greater, so COUNT(*) is cd's 1-based rank in attnum order. For a key
	 * over attnums 2 and 5, the counts are 1 and 2. position_in_unique_constraint repeats that
	 * count for foreign keys (contype 'f') and is NULL for every other contype. Grouping by
	 * constraintid keeps two constraints with the same name apart.
	 */
	private static final String viewQuery = ""
			+ "SELECT ontopic_pg_typing('%1$s', 'sql_identifier') AS constraint_catalog, "
			+ "   ontopic_pg_typing(cd.relnamespace, 'sql_identifier') AS constraint_schema, "
			+ "   ontopic_pg_typing(cd.constraintname, 'sql_identifier') AS constraint_name, "
			+ "   ontopic_pg_typing('%1$s', 'sql_identifier') AS table_catalog, "
			+ "   ontopic_pg_typing(cd.relnamespace, 'sql_identifier') AS table_schema, "
			+ "   ontopic_pg_typing(cd.relname, 'sql_identifier') AS table_name, "
			+ "   ontopic_pg_typing(cd.attname, 'sql_identifier') AS column_name, "
			+ "   ontopic_pg_typing(COUNT(*), 'cardinal_number') AS ordinal_position, "
			+ "   ontopic_pg_typing(CASE WHEN cd.contype = 'f' THEN COUNT(*) END, 'cardinal_number') AS position_in_unique_constraint "
			+ "FROM pg_constraint_details cd "
			+ "JOIN pg_constraint_details k ON k.constraintid = cd.constraintid AND k.attnum <= cd.attnum "
			+ "GROUP BY cd.constraintid, cd.relnamespace, cd.constraintname, cd.relname, cd.attname, cd.contype";

	@Inject
	public KeyColumnUsageTable(CoreSingletons coreSingletons, DBTermTypeLookup dbTypeLookup) {
		super(coreSingletons, dbTypeLookup, viewQuery, tableName);
	}

	@Override
	public final ImmutableList<Table.Cell<String, DBTermType, Boolean>> getColumns() {
		// The two position columns use cardinalNumberType and the rest textType; all are flagged
		// nullable.
		return ImmutableList.of(
				column("constraint_catalog", textType, true),
				column("constraint_schema", textType, true),
				column("constraint_name", textType, true),
				column("table_catalog", textType, true),
				column("table_schema", textType, true),
				column("table_name", textType, true),
				column("column_name", textType, true),
				column("ordinal_position", cardinalNumberType, true),
				column("position_in_unique_constraint", cardinalNumberType, true)
		);
	}
}
