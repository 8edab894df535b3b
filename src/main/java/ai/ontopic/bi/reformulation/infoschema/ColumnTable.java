package ai.ontopic.bi.reformulation.infoschema;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Table;

import it.pelsarex.inf.ontop.model.type.DBTermType;

/**
 * A catalog table served as a lens: its name, the SQL that computes it for a schema, and its
 * columns as cells (column name, DB type, nullable) in projection order.
 */
public interface ColumnTable {

    String getName();

    String getQuery(String schema);

    ImmutableList<Table.Cell<String, DBTermType, Boolean>> cells();
}
