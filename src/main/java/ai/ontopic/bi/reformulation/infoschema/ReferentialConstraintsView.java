/*
 * Declares the referential_constraints information-schema view as a query that yields the nine
 * expected columns but no rows, together with the typed column list that describes them. Guice
 * builds a single instance and injects the core singletons and the type lookup, which the
 * constructor hands to InfoSchemaTable with the query and the table name.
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
public class ReferentialConstraintsView extends InfoSchemaTable {

	private static final String tableName = "referential_constraints";
	// Always empty: every column is a placeholder and the condition never holds
	private static final String viewQuery = ""
			+ "SELECT  CAST('null' AS text) AS constraint_catalog, "
			+ "CAST('null' AS text) AS constraint_schema, "
			+ "CAST('null' AS text) AS constraint_name, "
			+ "CAST('null' AS text) AS unique_constraint_catalog, "
			+ "CAST('null' AS text) AS unique_constraint_schema, "
			+ "CAST('null' AS text) AS unique_constraint_name, "
			+ "CAST('null' AS text) AS match_option, "
			+ "CAST('null' AS text) AS update_rule, "
			+ "CAST('null' AS text) AS delete_rule "
			+ "WHERE 1=2";

	/**
	 * Constructor injection: the fixed query and table name are passed up unchanged, so any
	 * instance describes the same view.
	 */
	@Inject
	public ReferentialConstraintsView(CoreSingletons coreSingletons, DBTermTypeLookup dbTypeLookup) {
		super(coreSingletons, dbTypeLookup, viewQuery, tableName);
	}

	/**
	 * Names and order follow the query's aliases; the first six columns use textType, the option
	 * and two rule columns use characterDataType, and every cell carries true.
	 */
	@Override
	public final ImmutableList<Table.Cell<String, DBTermType, Boolean>> getColumns() {
		return ImmutableList.of(
				column("constraint_catalog", textType, true),
				column("constraint_schema", textType, true),
				column("constraint_name", textType, true),
				column("unique_constraint_catalog", textType, true),
				column("unique_constraint_schema", textType, true),
				column("unique_constraint_name", textType, true),
				column("match_option", characterDataType, true),
				column("update_rule", characterDataType, true),
				column("delete_rule", characterDataType, true)
		);
	}
}
