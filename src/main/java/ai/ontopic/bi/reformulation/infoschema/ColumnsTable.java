/*
 * Declares the information_schema columns view for InfoSchemaTable: one SQL template that joins
 * pg_attribute to its relation, namespace and type, and a column list in the same order. The
 * template computes only the name, position, nullability, type names, and numeric and datetime
 * precision from the catalogs. Every other column is a fixed constant or null. Each value is
 * wrapped in ontopic_pg_typing with its information_schema type name, and Guice shares one
 * instance.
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
 * One row per column of each relation in pg_class, from pg_attribute, with its type from pg_type.
 * data_type gives the SQL name of the built-in types and the type name otherwise; the precision
 * columns are filled for the integer, floating-point and datetime types. Nothing is updatable,
 * identity or generated.
 */
@Singleton
public class ColumnsTable extends InfoSchemaTable {

	/**
	 * View name, passed to InfoSchemaTable together with the query.
	 */
	private static final String tableName = "columns";
	/**
	 * %1$s is a java.util.Formatter positional placeholder, used for table_catalog and
	 * udt_catalog. The WHERE keeps user columns: attnum > 0 leaves out system columns, dropped
	 * columns are skipped, and relkind keeps ordinary, view, foreign and partitioned relations.
	 * Example: a NOT NULL int4 column gives is_nullable 'NO', data_type 'integer',
	 * numeric_precision 32, radix 2, scale 0 and datetime_precision null. A timestamptz column
	 * gives 'timestamp with time zone', datetime_precision 6 and null numeric columns. An unlisted
	 * type such as numeric keeps its typname as data_type. No condition on the namespace is
	 * applied, so every schema is listed.
	 */
	private static final String viewQuery = ""
			+ "SELECT ontopic_pg_typing('%1$s', 'sql_identifier') AS table_catalog, "
			+ "   ontopic_pg_typing(nc.nspname, 'sql_identifier') AS table_schema, "
			+ "   ontopic_pg_typing(c.relname, 'sql_identifier') AS table_name, "
			+ "   ontopic_pg_typing(a.attname, 'sql_identifier') AS column_name, "
			+ "   ontopic_pg_typing(a.attnum, 'cardinal_number') AS ordinal_position, "
			+ "   ontopic_pg_typing(null, 'character_data') AS column_default, "
			+ "   ontopic_pg_typing(CASE WHEN a.attnotnull THEN 'NO' ELSE 'YES' END, 'yes_or_no') AS is_nullable, "
			+ "   ontopic_pg_typing( "
			+ "CASE t.typname "
			+ "WHEN 'int2' THEN 'smallint' "
			+ "WHEN 'int4' THEN 'integer' "
			+ "WHEN 'int8' THEN 'bigint' "
			+ "WHEN 'float4' THEN 'real' "
			+ "WHEN 'float8' THEN 'double precision' "
			+ "WHEN 'bool' THEN 'boolean' "
			+ "WHEN 'varchar' THEN 'character varying' "
			+ "WHEN 'timestamp' THEN 'timestamp without time zone' "
			+ "WHEN 'timestamptz' THEN 'timestamp with time zone' "
			+ "WHEN '_int2' THEN 'ARRAY' "
			+ "ELSE t.typname "
			+ "END, 'character_data') AS data_type, "
			+ "   ontopic_pg_typing(null, 'cardinal_number') AS character_maximum_length, "
			+ "   ontopic_pg_typing(null, 'cardinal_number') AS character_octet_length, "
			+ "   ontopic_pg_typing( "
			+ "CASE t.typname "
			+ "WHEN 'int2' THEN 16 "
			+ "WHEN 'int4' THEN 32 "
			+ "WHEN 'int8' THEN 64 "
			+ "WHEN 'float4' THEN 24 "
			+ "WHEN 'float8' THEN 53 "
			+ "ELSE null "
			+ "END, 'cardinal_number') AS numeric_precision, "
			+ "   ontopic_pg_typing(CASE WHEN t.typname IN ('int2', 'int4', 'int8', 'float4', 'float8') THEN 2 ELSE null END, 'cardinal_number') AS numeric_precision_radix, "
			+ "   ontopic_pg_typing(CASE WHEN t.typname IN ('int2', 'int4', 'int8') THEN 0 ELSE null END, 'cardinal_number') AS numeric_scale, "
			+ "   ontopic_pg_typing( "
			+ "CASE t.typname "
			+ "WHEN 'date' THEN 0 "
			+ "WHEN 'timestamp' THEN 6 "
			+ "WHEN 'timestamptz' THEN 6 "
			+ "ELSE null "
			+ "END, 'cardinal_number') AS datetime_precision, "
			+ "   ontopic_pg_typing(null, 'character_data') AS interval_type, "
			+ "   ontopic_pg_typing(null, 'cardinal_number') AS interval_precision, "
			+ "   ontopic_pg_typing(null, 'sql_identifier') AS character_set_catalog, "
			+ "   ontopic_pg_typing(null, 'sql_identifier') AS character_set_schema, "
			+ "   ontopic_pg_typing(null, 'sql_identifier') AS character_set_name, "
			+ "   ontopic_pg_typing(null, 'sql_identifier') AS collation_catalog, "
			+ "   ontopic_pg_typing(null, 'sql_identifier') AS collation_schema, "
			+ "   ontopic_pg_typing(null, 'sql_identifier') AS collation_name, "
			+ "   ontopic_pg_typing(null, 'sql_identifier') AS domain_catalog, "
			+ "   ontopic_pg_typing(null, 'sql_identifier') AS domain_schema, "
			+ "   ontopic_pg_typing(null, 'sql_identifier') AS domain_name, "
			+ "   ontopic_pg_typing('%1$s', 'sql_identifier') AS udt_catalog, "
			+ "   ontopic_pg_typing('pg_catalog', 'sql_identifier') AS udt_schema, "
			+ "   ontopic_pg_typing(t.typname, 'sql_identifier') AS udt_name, "
			+ "   ontopic_pg_typing(null, 'sql_identifier') AS scope_catalog, "
			+ "   ontopic_pg_typing(null, 'sql_identifier') AS scope_schema, "
			+ "   ontopic_pg_typing(null, 'sql_identifier') AS scope_name, "
			+ "   ontopic_pg_typing(null, 'cardinal_number') AS maximum_cardinality, "
			+ "   ontopic_pg_typing(CAST(a.attnum AS text), 'sql_identifier') AS dtd_identifier, "
			+ "   ontopic_pg_typing('NO', 'yes_or_no') AS is_self_referencing, "
			+ "   ontopic_pg_typing('NO', 'yes_or_no') AS is_identity, "
			+ "   ontopic_pg_typing(null, 'character_data') AS identity_generation, "
			+ "   ontopic_pg_typing(null, 'character_data') AS identity_start, "
			+ "   ontopic_pg_typing(null, 'character_data') AS identity_increment, "
			+ "   ontopic_pg_typing(null, 'character_data') AS identity_maximum, "
			+ "   ontopic_pg_typing(null, 'character_data') AS identity_minimum, "
			+ "   ontopic_pg_typing('NO', 'yes_or_no') AS identity_cycle, "
			+ "   ontopic_pg_typing('NEVER', 'character_data') AS is_generated, "
			+ "   ontopic_pg_typing(null, 'character_data') AS generation_expression, "
			+ "   ontopic_pg_typing('NO', 'yes_or_no') AS is_updatable "
			+ "FROM pg_attribute a "
			+ "JOIN pg_class c ON a.attrelid = c.oid "
			+ "JOIN pg_namespace nc ON c.relnamespace = nc.oid "
			+ "JOIN pg_type t ON a.atttypid = t.oid "
			+ "WHERE a.attnum > 0 AND NOT a.attisdropped AND c.relkind IN ('r', 'v', 'f', 'p')";

	/**
	 * Guice injects both dependencies, which go to InfoSchemaTable with the template and the view
	 * name.
	 */
	@Inject
	public ColumnsTable(CoreSingletons coreSingletons, DBTermTypeLookup dbTypeLookup) {
		super(coreSingletons, dbTypeLookup, viewQuery, tableName);
	}

	/**
	 * Order matches the select list. sql_identifier maps to textType, character_data to
	 * characterDataType, yes_or_no to yesOrNoType and cardinal_number to cardinalNumberType.
	 */
	@Override
	public final ImmutableList<Table.Cell<String, DBTermType, Boolean>> getColumns() {
		// There are 44 cells, one per select item, all declared nullable, even is_nullable, whose
		// SQL always yields YES or NO. A column added to the template needs a cell here at the
		// same position.
		return ImmutableList.of(
				column("table_catalog", textType, true),
				column("table_schema", textType, true),
				column("table_name", textType, true),
				column("column_name", textType, true),
				column("ordinal_position", cardinalNumberType, true),
				column("column_default", characterDataType, true),
				column("is_nullable", yesOrNoType, true),
				column("data_type", characterDataType, true),
				column("character_maximum_length", cardinalNumberType, true),
				column("character_octet_length", cardinalNumberType, true),
				column("numeric_precision", cardinalNumberType, true),
				column("numeric_precision_radix", cardinalNumberType, true),
				column("numeric_scale", cardinalNumberType, true),
				column("datetime_precision", cardinalNumberType, true),
				column("interval_type", characterDataType, true),
				column("interval_precision", cardinalNumberType, true),
				column("character_set_catalog", textType, true),
				column("character_set_schema", textType, true),
				column("character_set_name", textType, true),
				column("collation_catalog", textType, true),
				column("collation_schema", textType, true),
				column("collation_name", textType, true),
				column("domain_catalog", textType, true),
				column("domain_schema", textType, true),
				column("domain_name", textType, true),
				column("udt_catalog", textType, true),
				column("udt_schema", textType, true),
				column("udt_name", textType, true),
				column("scope_catalog", textType, true),
				column("scope_schema", textType, true),
				column("scope_name", textType, true),
				column("maximum_cardinality", cardinalNumberType, true),
				column("dtd_identifier", textType, true),
				column("is_self_referencing", yesOrNoType, true),
				column("is_identity", yesOrNoType, true),
				column("identity_generation", characterDataType, true),
				column("identity_start", characterDataType, true),
				column("identity_increment", characterDataType, true),
				column("identity_maximum", characterDataType, true),
				column("identity_minimum", characterDataType, true),
				column("identity_cycle", yesOrNoType, true),
				column("is_generated", characterDataType, true),
				column("generation_expression", characterDataType, true),
				column("is_updatable", yesOrNoType, true)
		);
	}
}
