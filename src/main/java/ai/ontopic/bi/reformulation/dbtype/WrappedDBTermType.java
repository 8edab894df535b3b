/*
 * A database term type that exposes another database type it wraps.
 */
package ai.ontopic.bi.reformulation.dbtype;

import it.unibz.inf.ontop.model.type.DBTermType;

public interface WrappedDBTermType extends DBTermType{

  DBTermType getWrappedType();
}
