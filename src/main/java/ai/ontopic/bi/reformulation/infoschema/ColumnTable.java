/*
 * Implementations pair a view's name with the SQL built for the string passed to getQuery. cells
 * gives each column as a row key for the name, a column key for the DB type, and a Boolean value
 * for nullability.
 */
package ai.ontopic.bi.reformulation.infoschema;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Table;

import it.unibz.inf.ontop.model.type.DBTermType;

/**
 * An information_schema view: its name, the SQL over pg_catalog that defines it for a database,
 * and its columns as cells of name, type and nullability.
 */
public interface ColumnTable {

    String getName();

    String getQuery(String schema);

    ImmutableList<Table.Cell<String, DBTermType, Boolean>> cells();
}
