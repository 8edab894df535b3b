/*
 * Extends a database term type with access to an associated RDF datatype.
 */
package ai.ontopic.bi.reformulation.dbtype;

import it.unibz.inf.ontop.model.type.DBTermType;
import it.unibz.inf.ontop.model.type.RDFDatatype;

public interface RDFDBTermType extends DBTermType {
  RDFDatatype getRDFDatatype();
}
