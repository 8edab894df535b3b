/*
 * Walks a jsqlparser SELECT body and builds an Expression2 tree bottom-up. FROM and joins come
 * first, then WHERE as a filter. Select items, GROUP BY and HAVING follow in a single extend step,
 * then ORDER BY over the extended attributes, the projection, DISTINCT and LIMIT/OFFSET. Set
 * operations recurse into each branch and combine the results left to right. The base class
 * translates joins and calls back create and the leftJoin methods; every node is built through the
 * operations object, and parse types the finished tree once.
 */
package it.unibz.inf.ontop.spec.sqlparser;

import ai.ontopic.bi.reformulation.expression.Expression2;
import ai.ontopic.bi.reformulation.expression.ExpressionOperations;
import ai.ontopic.bi.reformulation.iqexpression.RAToIQConverter;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import it.unibz.inf.ontop.dbschema.MetadataLookup;
import it.unibz.inf.ontop.dbschema.NamedRelationDefinition;
import it.unibz.inf.ontop.dbschema.QuotedID;
import it.unibz.inf.ontop.injection.CoreSingletons;
import it.unibz.inf.ontop.model.term.ImmutableExpression;
import it.unibz.inf.ontop.model.term.ImmutableTerm;
import it.unibz.inf.ontop.spec.sqlparser.exception.IllegalJoinException;
import it.unibz.inf.ontop.spec.sqlparser.exception.InvalidSelectQueryRuntimeException;
import it.unibz.inf.ontop.spec.sqlparser.exception.UnsupportedSelectQueryRuntimeException;
import it.unibz.inf.ontop.utils.ImmutableCollectors;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.ExceptOp;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.MinusOp;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperation;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.UnionOp;
import net.sf.jsqlparser.statement.select.WithItem;

/**
 * Translates the body of a SELECT query into an IQ tree paired with the attributes that name its
 * columns, through the relational operations of RAToIQConverter. Terms, aggregates included, are
 * parsed by AggregateFunctionParser. Invalid queries raise InvalidSelectQueryRuntimeException,
 * unsupported ones UnsupportedSelectQueryRuntimeException.
 */
public final class SelectBodyParser extends BasicSelectQueryParser<Expression2, ExpressionOperations> {

    /**
     * Parses every term and boolean condition, aggregates included, against whatever attributes it
     * is given.
     */
    private final AggregateFunctionParser termParser;
    /**
     * Used only to turn the map of selected items into attributes for the extend step.
     */
    private final RAExpressionAttributesOperations attributeOperations = new RAExpressionAttributesOperations();

    public SelectBodyParser(MetadataLookup metadataLookup, CoreSingletons coreSingletons) {
        super(metadataLookup, coreSingletons, new RAToIQConverter(coreSingletons));
        this.termParser = new AggregateFunctionParser(idfac, coreSingletons);
    }

    /**
     * The whole tree is typed once it is built.
     */
    public Expression2 parse(SelectBody selectBody, List<WithItem> withItems) {
        return operations.typeTree(translateSelect(selectBody, withItems));
    }

    @Override
    protected Expression2 create(NamedRelationDefinition relation) {
        // Pairs the table with the attribute variables created for it by the base class.
        return operations.create(relation, createAttributeVariables(relation));
    }

    @Override
    protected Expression2 leftJoinOn(Expression2 left, Expression2 right,
                                     Function<RAExpressionAttributes, ImmutableList<ImmutableExpression>> condition, Join join) {
        // The Join object is ignored; only the condition function, applied to the joined
        // attributes, reaches the tree.
        return operations.leftJoinOn(left, right, condition);
    }

    @Override
    protected Expression2 leftJoinUsing(Expression2 left, Expression2 right, ImmutableSet<QuotedID> using, Join join) {
        return operations.leftJoinUsing(left, right, using);
    }

    @Override
    protected Expression2 translateSelect(SelectBody selectBody, List<WithItem> withItems) {
        // A non-empty WITH list is rejected before anything is translated. Null and empty lists
        // pass, and set-operation branches rely on this because they pass null.
        if (withItems != null && !withItems.isEmpty())
            throw new UnsupportedSelectQueryRuntimeException("WITH is not supported", selectBody);

        // A set operation is handled as a whole, including its own ORDER BY, LIMIT and OFFSET.
        if (selectBody instanceof SetOperationList)
            return translateSetOperations((SetOperationList) selectBody);

        PlainSelect plainSelect = getPlainSelect(selectBody);
        // SELECT INTO is rejected as invalid, not merely as unsupported.
        if (plainSelect.getIntoTables() != null)
            throw new InvalidSelectQueryRuntimeException("SELECT INTO is not allowed", plainSelect);

        Expression2 source;
        try {
            // Without FROM, the source comes from operations.create() with no arguments.
            source = plainSelect.getFromItem() == null
                    ? operations.create()
                    : translateJoins(plainSelect.getFromItem(), plainSelect.getJoins());
        }
        catch (IllegalJoinException e) {
            // A join error is reported as an invalid query, with the text of the cause as its
            // message.
            throw new InvalidSelectQueryRuntimeException(e.toString(), plainSelect);
        }

        if (plainSelect.getWhere() != null)
            source = operations.filter(source, termParser.parseBooleanExpression(plainSelect.getWhere(), source.getAttributes()));

        RAExpressionAttributes sourceAttributes = source.getAttributes();
        // Select items, GROUP BY and HAVING all read the same source attributes, taken after WHERE
        // has been applied.
        ImmutableMap<QuotedID, ImmutableTerm> selected = selectItems(plainSelect.getSelectItems(), sourceAttributes);
        // The names keep select-list order, and position numbers in GROUP BY and ORDER BY index
        // into it.
        ImmutableList<QuotedID> names = ImmutableList.copyOf(selected.keySet());

        ImmutableList<ImmutableTerm> groupBy = plainSelect.getGroupBy() == null
                ? ImmutableList.of()
                : plainSelect.getGroupBy().getGroupByExpressions().stream()
                        .map(e -> groupByTerm(e, sourceAttributes, selected, names))
                        .collect(ImmutableCollectors.toList());

        ImmutableList<ImmutableExpression> having = plainSelect.getHaving() == null
                ? ImmutableList.of()
                : termParser.parseBooleanExpression(plainSelect.getHaving(), sourceAttributes);

        // Selected terms, grouping and HAVING are combined in one extend step; without GROUP BY or
        // HAVING, empty lists are passed.
        Expression2 extended = operations.extend(source, attributeOperations.create(selected), groupBy, having, idfac);
        if (plainSelect.getOrderByElements() != null)
            extended = orderBy(extended, plainSelect.getOrderByElements(), names);

        // The projection keeps only the select item names, which drops the source columns that
        // ORDER BY could use.
        Expression2 result = operations.retainAttributes(extended, ImmutableSet.copyOf(names));
        if (plainSelect.getDistinct() != null) {
            // DISTINCT ON is rejected. Plain DISTINCT is applied after the projection, so only the
            // selected columns count.
            if (plainSelect.getDistinct().getOnSelectItems() != null)
                throw new UnsupportedSelectQueryRuntimeException("DISTINCT ON is not supported", plainSelect);
            result = operations.distinct(result);
        }
        // An OFFSET clause takes precedence; an offset written inside LIMIT is used only when
        // there is no OFFSET clause.
        Expression offset = plainSelect.getOffset() != null ? plainSelect.getOffset().getOffset()
                : plainSelect.getLimit() != null ? plainSelect.getLimit().getOffset() : null;
        Expression limit = plainSelect.getLimit() == null ? null : plainSelect.getLimit().getRowCount();
        return slice(result, limit, offset, plainSelect);
    }

    /**
     * UNION ALL keeps every row of its branches; UNION, EXCEPT and MINUS remove duplicates. The
     * first branch names the columns.
     */
    private Expression2 translateSetOperations(SetOperationList setOperations) {
        List<SelectBody> selects = setOperations.getSelects();
        // The first branch is translated alone, and each later branch i is combined with the
        // result so far by operation i - 1. So A UNION B EXCEPT C is read as (A UNION B) EXCEPT C.
        Expression2 result = translateSelect(selects.get(0), null);
        for (int i = 1; i < selects.size(); i++) {
            SetOperation operation = setOperations.getOperations().get(i - 1);
            Expression2 right = translateSelect(selects.get(i), null);
            if (operation instanceof UnionOp) {
                // Each step unions two inputs. For UNION without ALL, distinct is applied to the
                // whole result so far, so duplicates left by earlier ALL steps are removed too.
                result = operations.union(ImmutableList.of(result, right));
                if (!((UnionOp) operation).isAll())
                    result = operations.distinct(result);
            }
            else if (operation instanceof ExceptOp || operation instanceof MinusOp) {
                // EXCEPT and MINUS are an anti-join of the left side against the right, followed
                // by distinct.
                result = operations.distinct(operations.antiJoin(result, right));
            }
            else
                throw new UnsupportedSelectQueryRuntimeException("Unsupported set operation " + operation, setOperations);
        }
        if (setOperations.getOrderByElements() != null)
            result = orderBy(result, setOperations.getOrderByElements(),
                    ImmutableList.copyOf(result.getAttributes().getUnqualifiedAttributes().keySet()));
        Expression offset = setOperations.getOffset() == null ? null : setOperations.getOffset().getOffset();
        Expression limit = setOperations.getLimit() == null ? null : setOperations.getLimit().getRowCount();
        return slice(result, limit, offset, setOperations);
    }

    /**
     * Each item is named by its alias, else by its column, else by its function (count, sum...),
     * else "?column?", as PostgreSQL names them. A name given twice keeps its first column.
     */
    private ImmutableMap<QuotedID, ImmutableTerm> selectItems(List<SelectItem> items, RAExpressionAttributes attributes) {
        // LinkedHashMap keeps select-list order, and putIfAbsent keeps the first term under a
        // repeated name: SELECT a, b AS a yields one column a bound to a.
        Map<QuotedID, ImmutableTerm> selected = new LinkedHashMap<>();
        for (SelectItem item : items) {
            if (item instanceof SelectExpressionItem) {
                SelectExpressionItem expressionItem = (SelectExpressionItem) item;
                selected.putIfAbsent(itemName(expressionItem), termParser.parseTerm(expressionItem.getExpression(), attributes));
            }
            else {
                // * and t.*
                new SelectItemParser(attributes, termParser::parseTerm, idfac)
                        .parseSelectItems(ImmutableList.of(item))
                        .getUnqualifiedAttributes()
                        .forEach(selected::putIfAbsent);
            }
        }
        return ImmutableMap.copyOf(selected);
    }

    private QuotedID itemName(SelectExpressionItem item) {
        // For example, t.x is named x, COUNT(*) is named count, x::int is named x, and 1+1 is
        // named ?column?.
        if (item.getAlias() != null)
            return idfac.createAttributeID(item.getAlias().getName());
        Expression expression = item.getExpression();
        if (expression instanceof Column)
            return idfac.createAttributeID(((Column) expression).getColumnName());
        if (expression instanceof net.sf.jsqlparser.expression.Function)
            return idfac.createAttributeID(((net.sf.jsqlparser.expression.Function) expression).getName().toLowerCase());
        if (expression instanceof CastExpression && ((CastExpression) expression).getLeftExpression() instanceof Column)
            return idfac.createAttributeID(((Column) ((CastExpression) expression).getLeftExpression()).getColumnName());
        // Unlike the other names, this one is written with quotes, so it is taken as a quoted
        // identifier.
        return idfac.createAttributeID("\"?column?\"");
    }

    /**
     * A GROUP BY element is a term over the source, or the position or the name of a select item.
     */
    private ImmutableTerm groupByTerm(Expression expression, RAExpressionAttributes attributes,
                                      ImmutableMap<QuotedID, ImmutableTerm> selected, ImmutableList<QuotedID> names) {
        // A number is a 1-based select position: with SELECT a, b+1, GROUP BY 2 groups by the term
        // b+1.
        if (expression instanceof LongValue)
            return selected.get(names.get(position(expression, names)));
        try {
            // Source columns are tried first. A bare column is looked up as a select alias only
            // when that parse fails, so a source column shadows an alias with the same name.
            return termParser.parseTerm(expression, attributes);
        }
        catch (InvalidSelectQueryRuntimeException e) {
            if (expression instanceof Column) {
                ImmutableTerm term = selected.get(idfac.createAttributeID(((Column) expression).getColumnName()));
                if (term != null)
                    return term;
            }
            // The element is neither a source term nor a select alias, so the original error is
            // rethrown.
            throw e;
        }
    }

    /**
     * Order terms are read over the attributes of the projection, where select item names and the
     * still available source columns are known; a number is the position of a select item.
     */
    private Expression2 orderBy(Expression2 expression, List<OrderByElement> elements, ImmutableList<QuotedID> names) {
        // A number picks the attribute of the select item at that position. Other expressions,
        // aliases included, are parsed against the extended attributes.
        ImmutableList<ImmutableTerm> terms = elements.stream()
                .map(e -> e.getExpression() instanceof LongValue
                        ? expression.getAttributes().get(names.get(position(e.getExpression(), names)))
                        : termParser.parseTerm(e.getExpression(), expression.getAttributes()))
                .collect(ImmutableCollectors.toList());
        // Each element's own ascending flag, kept in the same order as terms so the two lists line
        // up by index.
        ImmutableList<Boolean> ascending = elements.stream()
                .map(OrderByElement::isAsc)
                .collect(ImmutableCollectors.toList());
        return operations.orderBy(expression, terms, ascending);
    }

    private static int position(Expression expression, ImmutableList<QuotedID> names) {
        // Checked before narrowing to int: with three items, 1 to 3 map to indexes 0 to 2, while 0
        // or 4 is invalid.
        long position = ((LongValue) expression).getValue();
        if (position < 1 || position > names.size())
            throw new InvalidSelectQueryRuntimeException("Position " + position + " is not in select list", expression);
        return (int) position - 1;
    }

    private Expression2 slice(Expression2 expression, Expression limit, Expression offset, Object query) {
        Optional<Long> rowCount = Optional.ofNullable(limit).map(l -> count(l, query));
        // An offset of 0 or less counts as no offset, so LIMIT 5 OFFSET 0 becomes a plain limit of
        // 5.
        Optional<Long> skipped = Optional.ofNullable(offset).map(o -> count(o, query)).filter(o -> o > 0);
        if (skipped.isPresent())
            return operations.limitOffset(expression, skipped.get(), rowCount.orElse(Long.MAX_VALUE));
        // Without either clause, the expression is returned unchanged.
        return rowCount.map(l -> (Expression2) operations.limit(expression, l)).orElse(expression);
    }

    private static long count(Expression expression, Object query) {
        // Only integer literals are accepted; any other expression, such as a parameter, is
        // unsupported.
        if (expression instanceof LongValue)
            return ((LongValue) expression).getValue();
        throw new UnsupportedSelectQueryRuntimeException("LIMIT and OFFSET take a number", query);
    }
}
