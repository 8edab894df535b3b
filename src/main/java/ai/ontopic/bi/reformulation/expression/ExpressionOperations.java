/*
 * Adds set, ordering, paging, join and projection operations over Expression2 to the
 * relational-algebra operations. Each operation takes one or more Expression2 inputs. All but
 * extend return an IQTreeExpression, and extend returns the broader Expression2 type. Since an
 * IQTreeExpression is itself an Expression2, any result can be passed into further calls to build
 * larger expressions step by step.
 */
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

public interface ExpressionOperations extends RAOperations<Expression2> {

    IQTreeExpression distinct(Expression2 expression);

    /**
     * The parameters come as offset then limit, which is the reverse of the method name's order.
     */
    IQTreeExpression limitOffset(Expression2 expression, long offset, long limit);

    IQTreeExpression limit(Expression2 expression, long limit);

    IQTreeExpression orderBy(Expression2 expression, ImmutableList<ImmutableTerm> orderByTerms, ImmutableList<Boolean> ascOrderings);

    IQTreeExpression union(ImmutableList<Expression2> subExpressions);

    IQTreeExpression antiJoin(Expression2 left, Expression2 right);

    Expression2 extend(Expression2 source, RAExpressionAttributes newAttributes, ImmutableList<ImmutableTerm> projectedExpressions, ImmutableList<ImmutableExpression> filterExpressions, QuotedIDFactory idFactory);

    IQTreeExpression retainAttributes(Expression2 expression, ImmutableSet<QuotedID> attributeNames);

    IQTreeExpression leftJoinUsing(Expression2 left, Expression2 right, ImmutableSet<QuotedID> using);

    /**
     * The join condition is given as a function of RAExpressionAttributes rather than as a fixed
     * list, so the implementation supplies the attributes from which the predicates are built.
     */
    IQTreeExpression leftJoinOn(Expression2 left, Expression2 right, Function<RAExpressionAttributes, ImmutableList<ImmutableExpression>> condition);

    IQTreeExpression typeTree(Expression2 expression);
}
