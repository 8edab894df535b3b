/*
 * An immutable pairing of an IQ tree with the relational attributes that describe its columns. It
 * is checked at construction so that every unqualified attribute maps to a variable the tree
 * produces.
 */
package ai.ontopic.bi.reformulation.iqexpression;

import it.unibz.inf.ontop.exception.MinorOntopInternalBugException;
import it.unibz.inf.ontop.iq.IQTree;
import it.unibz.inf.ontop.spec.sqlparser.RAExpressionAttributes;

import ai.ontopic.bi.reformulation.expression.Expression2;

import javax.annotation.Nonnull;

public final class IQTreeExpression implements Expression2 {
    private final IQTree tree;
    private final RAExpressionAttributes attributes;

    /**
     * A protected constructor on a final class means only code in this package can create
     * instances.
     */
    protected IQTreeExpression(@Nonnull IQTree tree, @Nonnull RAExpressionAttributes attributes) {
        this.tree = tree;
        this.attributes = attributes;
        // Only unqualified attributes are checked. For example, attributes {a->x, b->y} over a
        // tree with variables {x} fail because y is missing, while extra tree variables are
        // allowed. The fields are set before the check so that the error message's toString can
        // print both.
        if (!tree.getVariables().containsAll(attributes.getUnqualifiedAttributes().values()))
            throw new MinorOntopInternalBugException("Some columns do not have a corresponding variable: " + this);
    }

    @Override
    public final IQTree getTree() {
        return tree;
    }

    @Override
    public final RAExpressionAttributes getAttributes() {
        return attributes;
    }

    @Override
    public final String toString() {
        return "IQTreeExpression{iqTree=" + tree + ", raExpressionAttributes=" + attributes + '}';
    }

}
