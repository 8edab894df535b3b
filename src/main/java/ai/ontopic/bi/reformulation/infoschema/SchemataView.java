/*
 * Describes the schemata information-schema view: one row per PostgreSQL namespace, paired with
 * the role that owns it, plus the column list that InfoSchemaTable receives alongside the query.
 * The catalog name comes from a positional format placeholder, and the character-set and path
 * columns are always null.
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
public class SchemataView extends InfoSchemaTable {

	private static final String tableName = "schemata";
	/**
	 * The inner join on nspowner drops any namespace whose owner has no pg_authid row; every value
	 * is wrapped with its information-schema type label, null ones included.
	 */
	private static final String viewQuery = ""
			+ "SELECT ontopic_pg_typing('%1$s', 'sql_identifier') AS catalog_name,\n"
			+ "           ontopic_pg_typing(n.nspname, 'sql_identifier') AS schema_name,\n"
			+ "           ontopic_pg_typing(u.rolname, 'sql_identifier') AS schema_owner,\n"
			+ "           ontopic_pg_typing(null, 'sql_identifier') AS default_character_set_catalog,\n"
			+ "           ontopic_pg_typing(null, 'sql_identifier') AS default_character_set_schema,\n"
			+ "           ontopic_pg_typing(null, 'sql_identifier') AS default_character_set_name,\n"
			+ "           ontopic_pg_typing(null, 'character_data') AS sql_path\n"
			+ "    FROM pg_namespace n, pg_authid u\n"
			+ "    WHERE n.nspowner = u.oid";

	@Inject
	public SchemataView(CoreSingletons coreSingletons, DBTermTypeLookup dbTypeLookup) {
		super(coreSingletons, dbTypeLookup, viewQuery, tableName);
	}

	/**
	 * Seven columns in alias order; sql_identifier values map to textType and sql_path maps to
	 * characterDataType.
	 */
	@Override
	public final ImmutableList<Table.Cell<String, DBTermType, Boolean>> getColumns() {
		return ImmutableList.of(
				column("catalog_name", textType, true),
				column("schema_name", textType, true),
				column("schema_owner", textType, true),
				column("default_character_set_catalog", textType, true),
				column("default_character_set_schema", textType, true),
				column("default_character_set_name", textType, true),
				column("sql_path", characterDataType, true)
		);
	}
}
