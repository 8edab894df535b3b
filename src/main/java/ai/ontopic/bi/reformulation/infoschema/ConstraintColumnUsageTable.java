/*
 * Defines the information_schema constraint_column_usage view as an SQL query over
 * pg_constraint_details, passed with its name to InfoSchemaTable, whose getQuery fills both
 * catalog slots with the database name. getColumns declares the seven output columns in the order
 * the query selects them.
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
 * The columns each constraint uses, from pg_constraint_details: a primary key or unique constraint
 * uses its own columns, a foreign key the columns it references.
 */
@Singleton
public class ConstraintColumnUsageTable extends InfoSchemaTable {

	private static final String tableName = "constraint_column_usage";
	/**
	 * Each CASE takes the referenced side (frelnamespace, frelname, fattname) when contype is 'f'
	 * and the constrained table's side otherwise. A foreign key row therefore names a referenced
	 * column, while constraint_schema stays the schema of the constrained table. Both catalog
	 * columns reuse the single %1$s argument.
	 */
	private static final String viewQuery = ""
			+ "SELECT ontopic_pg_typing('%1$s', 'sql_identifier') AS table_catalog, "
			+ "   ontopic_pg_typing(CASE WHEN cd.contype = 'f' THEN cd.frelnamespace ELSE cd.relnamespace END, 'sql_identifier') AS table_schema, "
			+ "   ontopic_pg_typing(CASE WHEN cd.contype = 'f' THEN cd.frelname ELSE cd.relname END, 'sql_identifier') AS table_name, "
			+ "   ontopic_pg_typing(CASE WHEN cd.contype = 'f' THEN cd.fattname ELSE cd.attname END, 'sql_identifier') AS column_name, "
			+ "   ontopic_pg_typing('%1$s', 'sql_identifier') AS constraint_catalog, "
			+ "   ontopic_pg_typing(cd.relnamespace, 'sql_identifier') AS constraint_schema, "
			+ "   ontopic_pg_typing(cd.constraintname, 'sql_identifier') AS constraint_name "
			+ "FROM pg_constraint_details cd";

	@Inject
	public ConstraintColumnUsageTable(CoreSingletons coreSingletons, DBTermTypeLookup dbTypeLookup) {
		super(coreSingletons, dbTypeLookup, viewQuery, tableName);
	}

	@Override
	public final ImmutableList<Table.Cell<String, DBTermType, Boolean>> getColumns() {
		// Every column is declared with textType and flagged true (nullable), matching the
		// sql_identifier values the query produces one by one.
		return ImmutableList.of(
				column("table_catalog", textType, true),
				column("table_schema", textType, true),
				column("table_name", textType, true),
				column("column_name", textType, true),
				column("constraint_catalog", textType, true),
				column("constraint_schema", textType, true),
				column("constraint_name", textType, true)
		);
	}
}
