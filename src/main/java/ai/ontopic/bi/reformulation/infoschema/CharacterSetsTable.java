/*
 * Declares the information_schema character_sets view for InfoSchemaTable: an SQL template over
 * pg_database and its column list. Each value is wrapped in ontopic_pg_typing with its
 * information_schema type name, and Guice shares one instance.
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
 * One row: the database's encoding, UTF8 (Unicode), with the database's collation as default.
 */
@Singleton
public class CharacterSetsTable extends InfoSchemaTable {

	private static final String tableName = "character_sets";
	/**
	 * %1$s is a java.util.Formatter positional placeholder for a database name. The view has one
	 * row when pg_database holds that name and none otherwise. The character set's catalog and
	 * schema are always null.
	 */
	private static final String viewQuery = ""
			+ "SELECT ontopic_pg_typing(null, 'sql_identifier') AS character_set_catalog, "
			+ "   ontopic_pg_typing(null, 'sql_identifier') AS character_set_schema, "
			+ "   ontopic_pg_typing('UTF8', 'sql_identifier') AS character_set_name, "
			+ "   ontopic_pg_typing('UCS', 'sql_identifier') AS character_repertoire, "
			+ "   ontopic_pg_typing('UTF8', 'sql_identifier') AS form_of_use, "
			+ "   ontopic_pg_typing(d.datname, 'sql_identifier') AS default_collate_catalog, "
			+ "   ontopic_pg_typing('pg_catalog', 'sql_identifier') AS default_collate_schema, "
			+ "   ontopic_pg_typing(d.datcollate, 'sql_identifier') AS default_collate_name "
			+ "FROM pg_database d "
			+ "WHERE d.datname = '%1$s'";

	@Inject
	public CharacterSetsTable(CoreSingletons coreSingletons, DBTermTypeLookup dbTypeLookup) {
		super(coreSingletons, dbTypeLookup, viewQuery, tableName);
	}

	@Override
	public final ImmutableList<Table.Cell<String, DBTermType, Boolean>> getColumns() {
		// Same order as the select list. Every column is nullable and typed textType, the type
		// used for sql_identifier.
		return ImmutableList.of(
				column("character_set_catalog", textType, true),
				column("character_set_schema", textType, true),
				column("character_set_name", textType, true),
				column("character_repertoire", textType, true),
				column("form_of_use", textType, true),
				column("default_collate_catalog", textType, true),
				column("default_collate_schema", textType, true),
				column("default_collate_name", textType, true)
		);
	}
}
