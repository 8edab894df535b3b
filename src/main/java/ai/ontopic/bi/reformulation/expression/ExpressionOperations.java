package ai.ontopic.bi.reformulation.expression;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import ai.ontopic.bi.reformulation.iqexpression.IQTreeExpression;
import it.unibz.inf.ontop.dbschema.QuotedID;
import it.unibz.inf.ontop.dbschema.QuotedIDFactory;
import it.unibz.inf.ontop.model.term.ImmutableExpression;
import it.unibz.inf.ontop.model.term.ImmutableTerm;
import it.unibz.inf.ontop.spec.sqlparser.RAExpressionAttributes;
import it.unibz.inf.ontop.spec.sqlparser.RAOperations;

import java.util.function.Function;

/**
 * Relational operations over Expression2. All of them except extend are declared to return the
 * concrete IQTreeExpression.
 */
public interface ExpressionOperations extends RAOperations<Expression2> {

    IQTreeExpression fromExpression(Expression2 expr);

    IQTreeExpression limitOffset(Expression2 expr, long limit, long offset);

    IQTreeExpression limit(Expression2 expr, long limit);

    IQTreeExpression project(Expression2 expr, ImmutableList<ImmutableTerm> newNames, ImmutableList<Boolean> previousNames);

    IQTreeExpression createValues(ImmutableList<Expression2> values);

    IQTreeExpression join(Expression2 left, Expression2 right);

    /**
     * Unlike the other operations, extend is declared to return only the interface type. Callers
     * must not assume an IQTreeExpression here.
     */
    Expression2 extend(Expression2 source, RAExpressionAttributes temp, ImmutableList<ImmutableTerm> terms, ImmutableList<ImmutableExpression> expressions, QuotedIDFactory idFactory);

    IQTreeExpression retainAttributes(Expression2 expr, ImmutableSet<QuotedID> attMap);

    IQTreeExpression joinOn2(Expression2 left, Expression2 right, ImmutableSet<QuotedID> remappedValues);

    IQTreeExpression joinWithMapping(Expression2 left, Expression2 right, Function<RAExpressionAttributes, ImmutableList<ImmutableExpression>> getVariableMapping);

    IQTreeExpression distinct2(Expression2 base);
}
