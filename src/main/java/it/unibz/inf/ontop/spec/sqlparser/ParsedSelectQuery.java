/*
 * Immutable value object. The constructor stores the three parts as given, with no checks, and the
 * getters return them unchanged. This keeps a parsed expression together with the singletons of
 * the same lookup.
 */
package it.unibz.inf.ontop.spec.sqlparser;

import ai.ontopic.bi.reformulation.expression.Expression2;
import it.unibz.inf.ontop.injection.OptimizationSingletons;

/**
 * A parsed SELECT query, with the singletons of the lookup that parsed it and whether that lookup
 * was the primary one.
 */
public final class ParsedSelectQuery {
    private final Expression2 expression;
    private final OptimizationSingletons singletons;
    private final boolean primary;

    public ParsedSelectQuery(Expression2 expression, OptimizationSingletons singletons, boolean primary) {
        this.expression = expression;
        this.singletons = singletons;
        this.primary = primary;
    }

    public Expression2 getExpression() {
        return expression;
    }

    public OptimizationSingletons getSingletons() {
        return singletons;
    }

    public boolean isPrimary() {
        return primary;
    }
}
