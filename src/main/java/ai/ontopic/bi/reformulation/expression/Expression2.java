/*
 * Pairs an IQ tree with the relational attributes that name its columns.
 */
package ai.ontopic.bi.reformulation.expression;

import it.unibz.inf.ontop.iq.IQTree;
import it.unibz.inf.ontop.spec.sqlparser.RAExpressionAttributes;

public interface Expression2 {
    IQTree getTree();
    RAExpressionAttributes getAttributes();
}
