/*
 * Declares one lookup that resolves a database type name to a DBTermType.
 */
package ai.ontopic.bi.reformulation.dbtype;

import it.unibz.inf.ontop.model.type.DBTermType;

public interface DBTermTypeLookup {
  DBTermType lookupType(String typeName);
}
