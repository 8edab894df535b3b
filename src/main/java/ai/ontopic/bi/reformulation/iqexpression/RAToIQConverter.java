/*
 * Translates relational-algebra operations (table scans, joins, filters, projections with
 * aggregation, unions, anti-joins, ordering, slicing and distinct) into Ontop IQ trees. Each
 * result is an IQTreeExpression that pairs an IQTree with the RAExpressionAttributes mapping
 * column names to terms over that tree's variables. Binary operations first rename those variables
 * of the right operand that clash with the left one, then combine both trees and ask
 * RAExpressionAttributesBuilder for the merged attribute map. extend splits projected and
 * filtering terms into aggregate bindings and residual terms and stacks construction, aggregation
 * and filter nodes. After projection every attribute maps to a variable, which union and
 * retainAttributes require.
 */
package ai.ontopic.bi.reformulation.iqexpression;

import ai.ontopic.bi.reformulation.expression.Expression2;
import ai.ontopic.bi.reformulation.expression.ExpressionOperations;
import ai.ontopic.bi.reformulation.typing.TypingTransformer;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableMultiset;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import it.unibz.inf.ontop.dbschema.NamedRelationDefinition;
import it.unibz.inf.ontop.dbschema.QualifiedAttributeID;
import it.unibz.inf.ontop.dbschema.QuotedID;
import it.unibz.inf.ontop.dbschema.QuotedIDFactory;
import it.unibz.inf.ontop.dbschema.RelationDefinition;
import it.unibz.inf.ontop.dbschema.RelationID;
import it.unibz.inf.ontop.exception.MinorOntopInternalBugException;
import it.unibz.inf.ontop.injection.CoreSingletons;
import it.unibz.inf.ontop.injection.IntermediateQueryFactory;
import it.unibz.inf.ontop.iq.BinaryNonCommutativeIQTree;
import it.unibz.inf.ontop.iq.IQTree;
import it.unibz.inf.ontop.iq.NaryIQTree;
import it.unibz.inf.ontop.iq.UnaryIQTree;
import it.unibz.inf.ontop.iq.node.AggregationNode;
import it.unibz.inf.ontop.iq.node.ConstructionNode;
import it.unibz.inf.ontop.iq.node.ExtensionalDataNode;
import it.unibz.inf.ontop.iq.node.FilterNode;
import it.unibz.inf.ontop.iq.node.OrderByNode.OrderComparator;
import it.unibz.inf.ontop.iq.node.normalization.ConstructionSubstitutionNormalizer;
import it.unibz.inf.ontop.iq.node.normalization.ConstructionSubstitutionNormalizer.ConstructionSubstitutionNormalization;
import it.unibz.inf.ontop.iq.type.NotYetTypedBinaryMathOperationTransformer;
import it.unibz.inf.ontop.iq.type.NotYetTypedEqualityTransformer;
import it.unibz.inf.ontop.iq.type.PartiallyTypedSimpleCastTransformer;
import it.unibz.inf.ontop.model.term.ImmutableExpression;
import it.unibz.inf.ontop.model.term.ImmutableFunctionalTerm;
import it.unibz.inf.ontop.model.term.ImmutableTerm;
import it.unibz.inf.ontop.model.term.NonGroundTerm;
import it.unibz.inf.ontop.model.term.TermFactory;
import it.unibz.inf.ontop.model.term.Variable;
import it.unibz.inf.ontop.model.term.functionsymbol.AggregationFunctionSymbol;
import it.unibz.inf.ontop.model.term.functionsymbol.FunctionSymbol;
import it.unibz.inf.ontop.spec.sqlparser.RAExpressionAttributeOccurrencesOperations;
import it.unibz.inf.ontop.spec.sqlparser.RAExpressionAttributes;
import it.unibz.inf.ontop.spec.sqlparser.exception.IllegalJoinException;
import it.unibz.inf.ontop.spec.sqlparser.exception.UnsupportedSelectQueryRuntimeException;
import it.unibz.inf.ontop.spec.sqlparser.RAExpressionAttributesBuilder;
import it.unibz.inf.ontop.substitution.InjectiveSubstitution;
import it.unibz.inf.ontop.substitution.Substitution;
import it.unibz.inf.ontop.substitution.SubstitutionFactory;
import it.unibz.inf.ontop.utils.CoreUtilsFactory;
import it.unibz.inf.ontop.utils.ImmutableCollectors;
import it.unibz.inf.ontop.utils.VariableGenerator;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Implements the ExpressionOperations callbacks for the IQ representation; the public overrides
 * are the operations a caller chains, and the private helpers handle variable renaming and tree
 * assembly.
 */
public final class RAToIQConverter implements ExpressionOperations {

    private final TermFactory termFactory;
    private final IntermediateQueryFactory iqFactory;
    /**
     * Computes the attribute maps (columns to terms) for scans, aliases, cross joins and USING/ON
     * joins, alongside the trees built here.
     */
    private final RAExpressionAttributesBuilder attributeOperations = new RAExpressionAttributesBuilder();
    private final NotYetTypedEqualityTransformer equalityTransformer;
    private final PartiallyTypedSimpleCastTransformer simpleCastTransformer;
    private final TypingTransformer typingTransformer;
    /**
     * Used by projectWithConstructions to split the final projection substitution and adjust the
     * child tree to match.
     */
    private final ConstructionSubstitutionNormalizer substitutionNormalizer;
    private final SubstitutionFactory substitutionFactory;
    private final CoreUtilsFactory coreUtilsFactory;
    private final NotYetTypedBinaryMathOperationTransformer binaryMathTransformer;

    /**
     * Used only by splitAttributes, to rebuild the occurrence information of the attribute set it
     * creates.
     */
    private RAExpressionAttributeOccurrencesOperations occurrenceOperations = new RAExpressionAttributeOccurrencesOperations();

    /**
     * Takes every factory and transformer from the shared CoreSingletons except TypingTransformer,
     * which is built here from those singletons.
     */
    public RAToIQConverter(CoreSingletons singletons) {
        this.termFactory = singletons.getTermFactory();
        this.iqFactory = singletons.getIQFactory();
        this.substitutionNormalizer = singletons.getConstructionSubstitutionNormalizer();
        this.substitutionFactory = singletons.getSubstitutionFactory();
        this.equalityTransformer = singletons.getNotYetTypedEqualityTransformer();
        this.binaryMathTransformer = singletons.getNotYetTypedBinaryMathOperationTransformer();
        this.simpleCastTransformer = singletons.getPartiallyTypeSimpleCastTransformer();
        this.coreUtilsFactory = singletons.getCoreUtilsFactory();
        this.typingTransformer = new TypingTransformer(singletons);
    }

    /**
     * Backs create(): a TrueNode leaf with an empty attribute map, so cross-joining another
     * expression with it keeps that expression's rows and columns.
     */
    private IQTreeExpression emptyExpression() {
        final IQTree tree = iqFactory.createTrueNode();
        final RAExpressionAttributes attributes = attributeOperations.create();
        return new IQTreeExpression(tree, attributes);
    }

    /**
     * Scans a stored relation; the i-th variable in arguments is bound to the i-th column of the
     * relation, and the attributes are built from the same definition and variables.
     */
    @Override
    public final IQTreeExpression create(final NamedRelationDefinition relationDefinition,
                                         final ImmutableList<Variable> arguments) {
        final ExtensionalDataNode extensionalDataNode = extensionalDataNode(relationDefinition, arguments);
        final RAExpressionAttributes attributes = attributeOperations.create(relationDefinition, arguments);
        return new IQTreeExpression(extensionalDataNode, attributes);
    }

    private IQTreeExpression extensionalExpression(final NamedRelationDefinition relationDefinition,
                                                   final ImmutableList<Variable> arguments) {
        final ExtensionalDataNode extensionalDataNode = extensionalDataNode(relationDefinition, arguments);
        final RAExpressionAttributes attributes = attributeOperations.create(relationDefinition, arguments);
        return new IQTreeExpression(extensionalDataNode, attributes);
    }

    /**
     * Only the attributes change: the same tree is reused and the columns are requalified with the
     * alias, so no variable is renamed.
     */
    private IQTreeExpression aliasedExpression(
            final Expression2 joinExpression,
            final RelationID alias) {
        final RAExpressionAttributes newAttributes = attributeOperations.withAlias(joinExpression.getAttributes(), alias);
        return new IQTreeExpression(joinExpression.getTree(), newAttributes);
    }

    /**
     * Renaming must come first because innerJoinExpression rejects trees that share any known
     * variable; attributeOperations.crossJoin can throw IllegalJoinException, for example on
     * conflicting column names.
     */
    private IQTreeExpression crossJoinExpressions(
            final Expression2 joinExpression1,
            final Expression2 joinExpression2
            ) throws IllegalJoinException {
        Expression2 renamedExpression2 = renameSharedVariables(joinExpression1, joinExpression2);
        final RAExpressionAttributes newAttributes = attributeOperations.crossJoin(
                joinExpression1.getAttributes(),
                renamedExpression2.getAttributes());
        return innerJoinExpression(joinExpression1, renamedExpression2, newAttributes);
    }


    /**
     * Renames the variables of the second expression that also occur in the first expression.
     * Used before joining two expressions.
     */
    private Expression2 renameSharedVariables(Expression2 lhs, Expression2 rhs) {
        IQTree rhsTree = rhs.getTree();

        ImmutableSet<Variable> lhsVars = lhs.getTree().getKnownVariables();
        ImmutableSet<Variable> rhsVars = rhsTree.getKnownVariables();
        // Known variables include variables used only inside the subtree, not just projected ones,
        // so internal helper variables of the right tree are renamed as well.
        ImmutableSet<Variable> overlappingVars = Sets.intersection(lhsVars, rhsVars).immutableCopy();
        // Without any overlap, the right expression is returned unchanged, with no copy of tree or
        // attributes.
        if (overlappingVars.isEmpty()) {
            return rhs;
        }

        // Seeding the generator with the union of both sides makes the fresh names collide with
        // neither operand.
        final VariableGenerator variableGenerator = coreUtilsFactory.createVariableGenerator(Sets.union(lhsVars, rhsVars));
        final InjectiveSubstitution<Variable> renamingSubstitution = overlappingVars.stream()
                .collect(substitutionFactory.toFreshRenamingSubstitution(variableGenerator));
        // Need to rename the variables in the attributes.
        RAExpressionAttributes renamedAttributes = RAExpressionAttributesBuilder.applySubstitution(rhs.getAttributes(), renamingSubstitution);
        // The tree gets the same injective renaming as the attributes, so each attribute keeps
        // pointing at the variable it had before; the left expression is never touched.
        IQTree renamedTree = rhsTree.applyFreshRenaming(renamingSubstitution);
        return new IQTreeExpression(renamedTree, renamedAttributes);
    }

    /**
     * Builds an inner join followed by equalities between same-named USING columns; for USING
     * (id), with the left id mapped to x and the right id mapped to x before renaming (and to a
     * fresh variable after), the filter compares x with that fresh variable.
     */
    private Expression2 joinUsingExpressions(
            final Expression2 joinExpression1,
            final Expression2 joinExpression2,
            final ImmutableSet<QuotedID> using) throws IllegalJoinException {
        // First of all, we rename the variables in the second expression that overlap with those of the first expression.
        final Expression2 renamedExpression2 = renameSharedVariables(joinExpression1, joinExpression2);
        // The merged attributes come from the original left and the renamed right attributes;
        // IllegalJoinException propagates to the caller of joinUsing.
        final RAExpressionAttributes newAttributes = attributeOperations.joinUsing(
                joinExpression1.getAttributes(),
                renamedExpression2.getAttributes(),
                using);

        final IQTreeExpression innerJoinedExpressions = innerJoinExpression(joinExpression1, renamedExpression2, newAttributes);

        // Conditions are read from the renamed right attributes so they refer to the variables
        // that actually appear in the joined tree.
        ImmutableList<ImmutableExpression> conditions =
                joinUsingConditions(joinExpression1.getAttributes(),
                renamedExpression2.getAttributes(),
                using);
        return filterExpression(innerJoinedExpressions, conditions);
    }

    /**
     * Produces one not-yet-typed equality per USING name, following the set's iteration order; an
     * empty set gives an empty list, so filterExpression then adds no filter.
     */
    private ImmutableList<ImmutableExpression> joinUsingConditions(
            final RAExpressionAttributes joinAttributes1,
            final RAExpressionAttributes joinAttributes2,
            final ImmutableSet<QuotedID> using) {
        return using.stream()
                .map(attributeName ->
                        termFactory.getNotYetTypedEquality(joinAttributes1.get(attributeName), joinAttributes2.get(attributeName)))
                .collect(ImmutableCollectors.toList());
    }

    /**
     * Cross-joins first, then evaluates the condition function on the merged attributes, so the
     * names used in the ON clause resolve to the renamed right-hand variables.
     */
    private Expression2 joinOnExpressions(
            final Expression2 joinExpression1,
            final Expression2 joinExpression2,
            final Function<RAExpressionAttributes, ImmutableList<ImmutableExpression>> condition) throws IllegalJoinException {
        Expression2 joinedExpressionsWithoutCondition = crossJoinExpressions(joinExpression1, joinExpression2);
        ImmutableList<ImmutableExpression> filteringCondition = condition.apply(joinedExpressionsWithoutCondition.getAttributes());
        return filterExpression(joinedExpressionsWithoutCondition, filteringCondition);
    }

    private ImmutableSet<QuotedID> sharedAttributeNames(
            final Expression2 joinExpression1,
            final Expression2 joinExpression2) {
        return attributeOperations.getSharedAttributeNames(joinExpression1.getAttributes(), joinExpression2.getAttributes());
    }


    /**
     * An empty condition list returns the input expression itself; otherwise all conditions become
     * one conjunction in a single FilterNode, and the attributes are reused unchanged.
     */
    private Expression2 filterExpression(final Expression2 expression,
                                         final ImmutableList<ImmutableExpression> conditions) {
        if (conditions.isEmpty())
            return expression;
        final UnaryIQTree filteredTree = iqFactory.createUnaryIQTree(
                iqFactory.createFilterNode(termFactory.getConjunction(conditions)),
                expression.getTree()
        );
        return new IQTreeExpression(filteredTree, expression.getAttributes());
    }

    /**
     * Precondition: the two trees share no known variable, because in IQ an inner join equates
     * same-named variables, so a leftover overlap would silently add join conditions.
     */
    private IQTreeExpression innerJoinExpression(
            final Expression2 leftExpression,
            final Expression2 rightExpression,
            final RAExpressionAttributes newAttributes) {
        final IQTree tree1 = leftExpression.getTree();
        final IQTree tree2 = rightExpression.getTree();

        final Sets.SetView<Variable> commonVariables = Sets.intersection(
                tree1.getKnownVariables(), tree2.getKnownVariables());

        if (!commonVariables.isEmpty())
            throw new IllegalArgumentException("Common variables found between the 2 trees. " +
                    "Please renaming the right one before calling this method.");


        // The join node has no condition of its own; callers add conditions later as a FilterNode
        // on top.
        final IQTree tree = iqFactory.createNaryIQTree(
                iqFactory.createInnerJoinNode(),
                ImmutableList.of(tree1, tree2)
        );

        return new IQTreeExpression(tree, newAttributes);
    }

    /**
     * Maps argument positions to variables: arguments [x, y] give {0: x, 1: y}, tying each
     * variable to the relation column at that index.
     */
    private ExtensionalDataNode extensionalDataNode(final RelationDefinition relationDefinition,
                                                   final ImmutableList<Variable> arguments) {

        final ImmutableMap<Integer, Variable> argumentMap = IntStream.range(0, arguments.size())
                .boxed()
                .collect(ImmutableCollectors.toMap(Function.identity(), arguments::get));

        return iqFactory.createExtensionalDataNode(relationDefinition, argumentMap);
    }


    /**
     * Puts a DistinctNode over the tree; the columns and their variables stay the same.
     */
    @Override
    public final IQTreeExpression distinct(final Expression2 expression) {
        final UnaryIQTree resultTree = iqFactory.createUnaryIQTree(
                iqFactory.createDistinctNode(),
                expression.getTree());
        return new IQTreeExpression(resultTree, expression.getAttributes());
    }

    /**
     * The offset and limit go straight into a SliceNode over the tree; the attributes are
     * unchanged.
     */
    @Override
    public final IQTreeExpression limitOffset(final Expression2 expression,
                                        final long offset,
                                        final long limit) {
        final UnaryIQTree result = iqFactory.createUnaryIQTree(
                iqFactory.createSliceNode(offset, limit),
                expression.getTree());
        return new IQTreeExpression(result, expression.getAttributes());
    }

    /**
     * Same as limitOffset with the offset fixed at 0.
     */
    @Override
    public final IQTreeExpression limit(final Expression2 expression,
                              final long limit) {
        final UnaryIQTree result = iqFactory.createUnaryIQTree(
                iqFactory.createSliceNode(0, limit),
                expression.getTree());
        return new IQTreeExpression(result, expression.getAttributes());
    }

    /**
     * Recognises a tree shaped as an optional ConstructionNode over an AggregationNode over an
     * optional ConstructionNode, and rewrites ORDER BY terms that equal a computed term into the
     * variable bound to it. If the aggregation node binds v1 to SUM(x), ordering by SUM(x) becomes
     * ordering by v1.
     */
    @Override
    public final IQTreeExpression orderBy(final Expression2 expression,
                                          final ImmutableList<ImmutableTerm> orderByTerms,
                                          final ImmutableList<Boolean> ascOrderings) {
        // Get the parts of expression tree that are necessary to compute the mapping from functional terms to expressions
        Optional<ConstructionNode> optionalTopConstructionNode = Optional.of(expression.getTree().getRootNode())
                .filter(n -> n instanceof ConstructionNode)
                .map(n -> (ConstructionNode) n);

        // When the root is a ConstructionNode, its single child is inspected next; otherwise the
        // whole tree is, so the aggregation may sit at the root.
        IQTree topConstructionChild = optionalTopConstructionNode
                .map(n -> expression.getTree().getChildren().get(0))
                .orElse(expression.getTree());

        Optional<AggregationNode> optionalTopAggregationNode = Optional.of(topConstructionChild.getRootNode())
                .filter(n -> n instanceof AggregationNode)
                .map(n -> (AggregationNode) n);

        // Calculate the total mapping and invert it
        final ImmutableMap<ImmutableTerm, Variable> inverseMapping;
        // With no aggregation node at that position, the order terms are used as given.
        if (optionalTopAggregationNode.isEmpty()) {
            inverseMapping = ImmutableMap.of();
        } else {
            // The aggregation node is unary, so child 0 exists; that child contributes its
            // substitution only if it is itself a ConstructionNode, which holds the
            // pre-aggregation terms.
            Optional<ConstructionNode> optionalSubTopConstructionNode = Optional.of(topConstructionChild)
                    .map(n -> topConstructionChild.getChildren().get(0))
                    .filter(n -> n.getRootNode() instanceof ConstructionNode )
                    .map(n -> (ConstructionNode) n.getRootNode());

            // Substitutions from the lower construction node come first and the aggregation node's
            // follow; each becomes a variable-to-term entry.
            Stream<Map.Entry<Variable, ImmutableTerm>> substitutionMappings = Stream.of(optionalSubTopConstructionNode, Optional.of(optionalTopAggregationNode.get()))
                    .flatMap(Optional::stream)
                    .flatMap(node -> node.getSubstitution().stream().map(e -> Maps.<Variable, ImmutableTerm>immutableEntry(e.getKey(), e.getValue())));

            // Only bindings whose variable is projected by the whole expression are kept, since
            // the OrderByNode sits on top and can only refer to visible variables.
            ImmutableSet<Variable> filteredVariables = expression.getTree().getVariables();

            // Inverts the bindings into a term-to-variables multimap; when several variables
            // compute the same term, the first one in iteration order becomes that term's
            // representative.
            ImmutableMultimap<ImmutableTerm, Variable> totalMap = substitutionMappings
                    .filter(e -> filteredVariables.contains(e.getKey()))
                    .collect(ImmutableCollectors.toMultimap(Map.Entry::getValue, Map.Entry::getKey));
            // This may be several variables mapping to the same term

            inverseMapping = totalMap.asMap().entrySet().stream().collect(ImmutableCollectors.toMap(Map.Entry::getKey, e -> e.getValue().iterator().next()));

        }
        // Use the inverse map to replace sub-terms with the representative variables
        ImmutableList<ImmutableTerm> newTerms = inverseMapping.isEmpty() ? orderByTerms : orderByTerms.stream().map(t -> replaceSubTerms(t, inverseMapping)).collect(ImmutableCollectors.toList());

        // Create the comparators and join them to the new OrderByNode
        ImmutableList<OrderComparator> comparators = IntStream.range(0, newTerms.size())
                .boxed()
                .map(idx -> orderComparator(newTerms.get(idx), ascOrderings.get(idx)))
                .collect(ImmutableCollectors.toList());

        // The OrderByNode wraps the whole tree; comparator i pairs term i with
        // ascOrderings.get(i), so ascOrderings needs at least as many entries as orderByTerms, and
        // orderComparator rejects ground terms.
        UnaryIQTree resultTree = iqFactory.createUnaryIQTree(iqFactory.createOrderByNode(comparators), expression.getTree());
        return new IQTreeExpression(resultTree, expression.getAttributes());
    }

    private static ImmutableMap<ImmutableTerm, Variable> aggregationTermMap(IQTree tree) {
        // Get the parts of expression tree that are necessary to compute the mapping from functional terms to expressions
        Optional<ConstructionNode> optionalTopConstructionNode = Optional.of(tree.getRootNode())
                .filter(n -> n instanceof ConstructionNode)
                .map(n -> (ConstructionNode) n);

        IQTree topConstructionChild = optionalTopConstructionNode
                .map(n -> tree.getChildren().get(0))
                .orElse(tree);

        Optional<AggregationNode> optionalTopAggregationNode = Optional.of(topConstructionChild.getRootNode())
                .filter(n -> n instanceof AggregationNode)
                .map(n -> (AggregationNode) n);

        // Calculate the total mapping and invert it
        if (optionalTopAggregationNode.isEmpty()) {
            return ImmutableMap.of();
        } else {
            Optional<ConstructionNode> optionalSubTopConstructionNode = Optional.of(topConstructionChild)
                    .map(n -> topConstructionChild.getChildren().get(0))
                    .filter(n -> n.getRootNode() instanceof ConstructionNode )
                    .map(n -> (ConstructionNode) n.getRootNode());

            Stream<Map.Entry<Variable, ImmutableTerm>> substitutionMappings = Stream.of(optionalSubTopConstructionNode, Optional.of(optionalTopAggregationNode.get()))
                    .flatMap(Optional::stream)
                    .flatMap(node -> node.getSubstitution().stream().map(e -> Maps.<Variable, ImmutableTerm>immutableEntry(e.getKey(), e.getValue())));

            ImmutableSet<Variable> filteredVariables = tree.getVariables();

            ImmutableMultimap<ImmutableTerm, Variable> totalMap = substitutionMappings
                    .filter(e -> filteredVariables.contains(e.getKey()))
                    .collect(ImmutableCollectors.toMultimap(Map.Entry::getValue, Map.Entry::getKey));
            // This may be several variables mapping to the same term

            return totalMap.asMap().entrySet().stream().collect(ImmutableCollectors.toMap(Map.Entry::getKey, e -> e.getValue().iterator().next()));
        }
    }

    /**
     * The first child defines the result columns and the union's projected variables; each later
     * child is renamed so that its columns, by position, land on those same variables. With first
     * child a→x, b→y and second child a→u, b→v, the second tree has u renamed to x and v to y. An
     * empty list fails at get(0).
     */
    @Override
    public final IQTreeExpression union(final ImmutableList<Expression2> subExpressions) {
        // The attributes of the first sub-expression must be used to create the new attribute map
        Expression2 firstExpression = subExpressions.get(0);
        RAExpressionAttributes newAttributes = firstExpression.getAttributes();
        ImmutableList<Variable> distinctVariables = unqualifiedAttributeVariables(newAttributes);
        // check that they are indeed distinct
        ImmutableSet<Variable> distinctVariableSet = ImmutableSet.copyOf(distinctVariables);
        // Two attributes sharing one variable would make the union project fewer variables than
        // there are columns, breaking the positional match with the other children.
        if (distinctVariableSet.size() != distinctVariables.size())
            throw new MinorOntopInternalBugException("Was expecting all the attributes of a child to be mapped to distinct variables");

        // Children are renamed with the ordered list, not the set, because the list order pairs
        // columns across children.
        ImmutableList<IQTree> childTrees = unionChildTrees(subExpressions, distinctVariables);
        IQTree tree = iqFactory.createNaryIQTree(iqFactory.createUnionNode(distinctVariableSet), childTrees);
        return new IQTreeExpression(tree, newAttributes);
    }

    // The attributes of the sub-expressions should all be unqualified and map to variables
    private static ImmutableList<Variable> unqualifiedAttributeVariables(RAExpressionAttributes a) {
        // There should be no qualified names
        ImmutableList<QualifiedAttributeID> attributeNames = a.asMap().keySet().stream().collect(ImmutableCollectors.toList());
        // A null relation marks an unqualified attribute; any qualified attribute raises
        // MinorOntopInternalBugException.
        if (!attributeNames.stream()
                .allMatch(x -> x.getRelation() == null))
            throw new MinorOntopInternalBugException("Was expecting all the attributes of a child to be unqualified");

        // Each attribute should be mapped to a variable
        if (!a.asMap().values().stream().allMatch(x -> x instanceof Variable))
            throw new MinorOntopInternalBugException("Was expecting all the attributes of a child of the union to be mapped to variables");

        // The order of the result follows the key order of asMap(), and this positional order is
        // what lines up the columns of the union children.
        return attributeNames.stream().map(a::get).map(t -> (Variable)t).collect(ImmutableCollectors.toList());
    }

    /**
     * All known variables of every child, projected or internal, seed one generator shared by all
     * children, so fresh names chosen for one child cannot reuse a name of any child.
     */
    private ImmutableList<IQTree> unionChildTrees(ImmutableList<Expression2> subExpressions, ImmutableList<Variable> distinctVariables) {
        // we don't want any clash of variables between sub-queries, so we rename all variables after the first element is seen
        final ImmutableMap<Integer, ImmutableSet<Variable>> knownVariablesList = IntStream.range(0, subExpressions.size())
                .boxed()
                .collect(ImmutableCollectors.toMap(
                        idx -> idx,
                        idx -> subExpressions.get(idx).getTree().getKnownVariables()));
        final VariableGenerator variableGenerator =
                coreUtilsFactory.createVariableGenerator(
                        knownVariablesList.values().stream().flatMap(Collection::stream).collect(ImmutableCollectors.toSet()));


        // Child 0 is kept as is, so the union variables are exactly its attribute variables.
        return IntStream.range(0, subExpressions.size())
                .mapToObj(i -> {
                    // iteratively rename any variables that clash with the previous expressions
                    if (i == 0) {
                        // don't bother with renaming the first element as it's original
                        return subExpressions.get(i).getTree();
                    } else {
                        // Collects the original known variables of children 0..i-1; only variables
                        // of this child that clash with those are moved to fresh names.
                        ImmutableSet<Variable> previousVariables = IntStream.range(0, i).mapToObj(knownVariablesList::get).flatMap(Collection::stream).collect(ImmutableCollectors.toSet());
                        Expression2 childExpression = subExpressions.get(i);

                        ImmutableList<Variable> childAttributeVariables = unqualifiedAttributeVariables(childExpression.getAttributes());

                        // Children must expose as many columns as the first child, otherwise
                        // UnsupportedSelectQueryRuntimeException reports the index of the
                        // offending child.
                        if (childAttributeVariables.size() != distinctVariables.size())
                            throw new UnsupportedSelectQueryRuntimeException(
                                    "The sub-query at index " + i + " does not the same number of columns as the first child of the union",
                                    childExpression);

                        IQTree returnedTree = childExpression.getTree();
                        // First renaming: clashing variables, internal ones included, get fresh
                        // names, so they cannot collide with earlier children once the trees sit
                        // under one union.
                        InjectiveSubstitution<Variable> renaming = Sets.intersection(returnedTree.getKnownVariables(), previousVariables).stream()
                                .collect(substitutionFactory.toFreshRenamingSubstitution(variableGenerator));
                        // Second renaming: the image of each child column variable under the first
                        // renaming is mapped to the first child's variable at the same position,
                        // which is why the renamings are applied in this order.
                        InjectiveSubstitution<Variable> replacement = IntStream.range(0, distinctVariables.size())
                                .boxed()
                                .map(idx -> Maps.immutableEntry(substitutionFactory.apply(renaming, childAttributeVariables.get(idx)), distinctVariables.get(idx)))
                                .collect(substitutionFactory.toSubstitution()).injective();
                        return returnedTree.applyFreshRenaming(renaming).applyFreshRenaming(replacement);
                    }
                })
                .collect(ImmutableCollectors.toList());
    }

    private IQTree renamedUnionChild(final int i,
                                     final ImmutableList<Expression2> subExpressions,
                                     final ImmutableList<Variable> distinctVariables,
                                     final ImmutableMap<Integer, ImmutableSet<Variable>> knownVariablesList,
                                     final VariableGenerator variableGenerator) {

        // iteratively rename any variables that clash with the previous expressions
        ImmutableSet<Variable> previousVariables = IntStream.range(0, i).mapToObj(knownVariablesList::get).flatMap(Collection::stream).collect(ImmutableCollectors.toSet());
        Expression2 childExpression = subExpressions.get(i);

        ImmutableList<Variable> childAttributeVariables = unqualifiedAttributeVariables(childExpression.getAttributes());

        if (childAttributeVariables.size() != distinctVariables.size())
            throw new UnsupportedSelectQueryRuntimeException(
                    "The sub-query at index " + i + " does not the same number of columns as the first child of the union",
                    childExpression);

        IQTree returnedTree = childExpression.getTree();
        InjectiveSubstitution<Variable> renaming = Sets.intersection(returnedTree.getKnownVariables(), previousVariables).stream()
                .collect(substitutionFactory.toFreshRenamingSubstitution(variableGenerator));
        InjectiveSubstitution<Variable> replacement = IntStream.range(0, distinctVariables.size())
                .boxed()
                .map(idx -> Maps.immutableEntry(substitutionFactory.apply(renaming, childAttributeVariables.get(idx)), distinctVariables.get(idx)))
                .collect(substitutionFactory.toSubstitution()).injective();
        return returnedTree.applyFreshRenaming(renaming).applyFreshRenaming(replacement);
    }

    /**
     * Keeps the left rows that have no match on the right, built as a left join followed by a test
     * that a marker variable coming from the right side is NULL. Variables shared by both sides
     * and projected by the right tree act as the match keys.
     */
    @Override
    public final IQTreeExpression antiJoin(Expression2 leftExpression, Expression2 rightExpression) {
        IQTree leftTree = leftExpression.getTree();
        IQTree rightTree = rightExpression.getTree();

        // rename the shared variables that the right side does not project
        Sets.SetView<Variable> intersection = Sets.intersection(leftTree.getKnownVariables(), rightTree.getKnownVariables());
        // Shared variables that the right tree does not project are only internal to it; they are
        // renamed so they do not create extra join conditions, while shared projected variables
        // stay as match keys. If the left projects x and y and the right projects x but uses y
        // internally, the right's y is renamed and rows match on x.
        ImmutableSet<Variable> possibleReturnedVariables = rightTree.getVariables();
        ImmutableSet<Variable> clashingVariables = intersection.stream().filter(x -> !possibleReturnedVariables.contains(x)).collect(ImmutableCollectors.toSet());

        IQTree rightRenamedTree;
        if (clashingVariables.isEmpty()) {
            rightRenamedTree = rightTree;
        } else {
            VariableGenerator variableGenerator = coreUtilsFactory.createVariableGenerator(Sets.union(leftTree.getKnownVariables(), rightTree.getKnownVariables()));
            InjectiveSubstitution<Variable> substitution = clashingVariables.stream()
                    .collect(substitutionFactory.toFreshRenamingSubstitution(variableGenerator));
            rightRenamedTree = rightTree.applyFreshRenaming(substitution);
        }

        // A second generator is seeded from the left tree and the renamed right tree, so the
        // marker name is fresh with respect to both.
        ImmutableSet<Variable> allVariables = Stream.of(leftTree, rightRenamedTree)
                .flatMap(t -> t.getKnownVariables().stream())
                .collect(ImmutableCollectors.toSet());
        VariableGenerator variableGenerator = coreUtilsFactory.createVariableGenerator(allVariables);

        // add variable to mark the left rows that found a match on the right
        final Variable rhsExistenceVariable = variableGenerator.generateNewVariable("rightProv");
        // The right side projects its own variables plus the marker bound to TRUE; after the left
        // join the marker is NULL exactly for left rows with no right counterpart.
        ImmutableSet<Variable> newRightVariables = ImmutableSet.<Variable>builder().addAll(rightRenamedTree.getVariables()).add(rhsExistenceVariable).build();
        final UnaryIQTree newRightTree = iqFactory.createUnaryIQTree(
                iqFactory.createConstructionNode(newRightVariables, substitutionFactory.getSubstitution(
                        rhsExistenceVariable, termFactory.getDBBooleanConstant(true))),
                rightRenamedTree);

        // The LeftJoinNode has no explicit condition; rows match through the variables both sides
        // project.
        BinaryNonCommutativeIQTree leftJoin =
                iqFactory.createBinaryNonCommutativeIQTree(
                        iqFactory.createLeftJoinNode(),
                        leftExpression.getTree(),
                        newRightTree);
        // Keeping only rows whose marker is NULL turns the left join into an anti-join.
        FilterNode filterNode = iqFactory.createFilterNode(termFactory.getDBIsNull(rhsExistenceVariable));
        UnaryIQTree filteredJoin = iqFactory.createUnaryIQTree(filterNode, leftJoin);

        // restrict to only the variables from the lhs
        UnaryIQTree projectedJoin =
                iqFactory.createUnaryIQTree(
                        iqFactory.createConstructionNode(leftExpression.getTree().getVariables()),
                        filteredJoin);
        // The top construction node projects only the left tree's variables, dropping the right
        // columns and the marker, which is why the left attributes describe the result.
        return new IQTreeExpression(projectedJoin, leftExpression.getAttributes());
    }

    private IQTree freshRenamedTree(IQTree leftTree, IQTree rightTree) {
        Sets.SetView<Variable> intersection = Sets.intersection(leftTree.getKnownVariables(), rightTree.getKnownVariables());
        ImmutableSet<Variable> possibleReturnedVariables = rightTree.getVariables();
        ImmutableSet<Variable> clashingVariables = intersection.stream().filter(x -> !possibleReturnedVariables.contains(x)).collect(ImmutableCollectors.toSet());

        if (clashingVariables.isEmpty()) {
            return rightTree;
        } else {
            VariableGenerator variableGenerator = coreUtilsFactory.createVariableGenerator(Sets.union(leftTree.getKnownVariables(), rightTree.getKnownVariables()));
            InjectiveSubstitution<Variable> substitution = clashingVariables.stream()
                    .collect(substitutionFactory.toFreshRenamingSubstitution(variableGenerator));
            return rightTree.applyFreshRenaming(substitution);
        }
    }

    /**
     * Projects new columns (possibly with aggregates) and applies filter conditions over the
     * source. Each new attribute will be exposed as a variable named after it, so source variables
     * that already carry such a name are renamed first unless the attribute simply maps to that
     * same-named variable. If a new column total is SUM(price) and the source already uses a
     * variable named total, that source variable is renamed before projecting.
     */
    @Override
    public final Expression2 extend(final Expression2 sourceExpression,
                                    final RAExpressionAttributes newAttributes,
                                    final ImmutableList<ImmutableTerm> projectedExpressions,
                                    final ImmutableList<ImmutableExpression> filterExpressions,
                                    final QuotedIDFactory quotedIDFactory) {
        // One variable per new attribute, named after the attribute's unqualified name.
        final ImmutableSet<Variable> newAttributeVariables = newAttributes.asMap().keySet().stream()
                .map(id -> termFactory.getVariable(id.getAttribute().getName()))
                .collect(ImmutableCollectors.toSet());
        // Attributes already mapped to the variable of their own name need no renaming, because
        // projecting them is a no-op.
        final ImmutableSet<Variable> identityNewVariables = newAttributes.asMap()
                .entrySet().stream()
                .filter(e -> e.getValue() instanceof Variable)
                .filter(e -> ((Variable)e.getValue()).getName().equals(e.getKey().getAttribute().getName()))
                .map(e -> (Variable) e.getValue())
                .collect(ImmutableCollectors.toSet());
        // Only variables that exist in the source tree, are wanted as new attribute names and are
        // not such identities count as conflicts.
        final ImmutableSet<Variable> conflictingNewAttributeVariables = sourceExpression.getTree().getKnownVariables().stream()
                .filter(newAttributeVariables::contains)
                .filter(v -> !identityNewVariables.contains(v))
                .collect(ImmutableCollectors.toSet());
        // Without conflicts the inputs go to projectWithConstructions unchanged.
        if (conflictingNewAttributeVariables.isEmpty()) {
            return projectWithConstructions(sourceExpression.getTree(), sourceExpression.getAttributes(), newAttributes,
                    projectedExpressions, filterExpressions, quotedIDFactory);
        }

        // Fresh names must avoid both the source variables and the wanted new attribute names, or
        // the renaming could create a fresh conflict.
        final VariableGenerator variableGenerator = coreUtilsFactory.createVariableGenerator(Sets.union(sourceExpression.getTree().getKnownVariables(), newAttributeVariables));
        final InjectiveSubstitution<Variable> renamingSubstitution = conflictingNewAttributeVariables.stream()
                .collect(substitutionFactory.toFreshRenamingSubstitution(variableGenerator));

        final IQTree renamedIQ = sourceExpression.getTree().applyFreshRenaming(renamingSubstitution);
        // Old attributes whose own name was just renamed away are dropped; the rest, like the new
        // attributes, projected terms and filters below, get the same renaming so every term
        // points at the renamed tree.
        final ImmutableMap<QualifiedAttributeID, ImmutableTerm> renamedCurrentAttributes = sourceExpression.getAttributes()
                .asMap().entrySet().stream()
                .filter(e -> !renamingSubstitution.isDefining(termFactory.getVariable(e.getKey().getAttribute().getName())))
                .collect(ImmutableCollectors.toMap(
                        Map.Entry::getKey,
                        e -> renamingSubstitution.applyToTerm(e.getValue())));
        // new projections will use the variables being assigned to
        return projectWithConstructions(
                renamedIQ,
                attributeOperations.createAttributes(renamedCurrentAttributes),
                attributeOperations.createAttributes(newAttributes.asMap().entrySet().stream()
                        .collect(ImmutableCollectors.toMap(
                                Map.Entry::getKey,
                                e -> renamingSubstitution.applyToTerm(e.getValue())))),
                projectedExpressions.stream().map(renamingSubstitution::applyToTerm).collect(ImmutableCollectors.toList()),
                filterExpressions.stream().map(renamingSubstitution::apply).collect(ImmutableCollectors.toList()),
                quotedIDFactory);
    }

    /**
     *
     * Creates a tree with several construction and aggregation nodes
     *
     * The tree is of the form:
     * * extend
     * * filter (if any)
     * * aggregate (if needed)
     * * extend
     * * source tree
     *
     * @param tree the source tree
     * @param oldAttributes the set of source attributes to be maintained in the output relation
     * @param newAttributes the set of projected attributes to be placed in the output relation
     * @param projectedExpressions the expressions to project
     * @param filterExpressions the predicate to filter on
     * @param quotedIDFactory generator for new attribute names where necessary
     */
    private IQTreeExpression projectWithConstructions(IQTree tree,
                                                      RAExpressionAttributes oldAttributes,
                                                      RAExpressionAttributes newAttributes,
                                                      ImmutableList<ImmutableTerm> projectedExpressions,
                                                      ImmutableList<ImmutableExpression> filterExpressions,
                                                      QuotedIDFactory quotedIDFactory) {


        // Pulls aggregate subterms out of the filter conditions: SUM(x) > 10 becomes a binding
        // agg… ↦ SUM(x) for the aggregation node and a residual condition over that variable for
        // the filter above it.
        final MappedValue<ImmutableList<ImmutableExpression>> filterSplit = splitExpressions(filterExpressions);
        // Same split for the new attribute terms; their aggregate bindings also go into the
        // aggregation node.
        final MappedValue<RAExpressionAttributes> attributeSplit = splitAttributes(newAttributes);
        // Gives each distinct non-aggregate functional projected term a fresh variable, so it is
        // computed in the construction node below the aggregation and can serve as a grouping
        // variable.
        final Substitution<ImmutableTerm> termMapping = functionalTermSubstitution(projectedExpressions);

        // Grouping variables for the aggregation: the fresh variables of computed terms plus
        // projected plain variables. A projection of plain variables with no aggregates still
        // yields an AggregationNode grouping by those variables; only when this list and both
        // binding maps are empty is the aggregation skipped.
        final ImmutableList<Variable> distinctProjectedExpressions =
                ImmutableList.<Variable>builder()
                        .addAll(termMapping.getDomain())
                        .addAll(projectedExpressions.stream()
                                .filter(t -> t instanceof Variable)
                                .map(t -> (Variable) t)
                                .collect(ImmutableCollectors.toList()))
                        .build();
        // compute the non-aggregate functional terms below the aggregation
        final UnaryIQTree aggregationInputTree =
                iqFactory.createUnaryIQTree(
                        iqFactory.createConstructionNode(Sets.union(tree.getVariables(),
                                distinctProjectedExpressions.stream().collect(ImmutableCollectors.toSet())).immutableCopy(), termMapping),
                        tree);

        // combine the aggregation results

        final IQTree aggregationTree =
                aggregationTree(distinctProjectedExpressions, filterSplit.bindings, attributeSplit.bindings, aggregationInputTree);

        // apply the filter
        // no filter -> just return aggregation tree
        final IQTree filteredAggregationTree = filterSplit.value.isEmpty() ? aggregationTree : iqFactory.createUnaryIQTree(
                iqFactory.createFilterNode(termFactory.getConjunction(filterSplit.value)), aggregationTree
        );


        // project non-aggregated terms
        // the new attributes table is mapped to variables

        final ImmutableMap<QualifiedAttributeID, ImmutableTerm> resultTransprojectedTerms =
            mergeProjectedAttributes(oldAttributes, attributeSplit.value, filteredAggregationTree.getVariables(),
                    termMapping, quotedIDFactory);

        // The keys of newAttributes are the columns explicitly requested by this projection.
        ImmutableSet<QualifiedAttributeID> originalAttributes = newAttributes.asMap().keySet();

        // Unqualified and requested attributes become variables named after the attribute; other
        // carried-over qualified attributes such as t.id get the attribute name followed by a
        // 32-hex-digit random suffix, so t1.id and t2.id cannot both claim variable id.
        ImmutableMap<QualifiedAttributeID, Variable> resultFreshVariables = resultTransprojectedTerms.keySet().stream()
                .collect(ImmutableCollectors.toMap(
                        Function.identity(),
                        a -> a.getRelation() == null || originalAttributes.contains(a) ?
                                termFactory.getVariable(a.getAttribute().getName()) :
                                // when a table is join with itself the same variable may be assigned to multiple projected columns
                                // these variables must be made unique
                                termFactory.getVariable(a.getAttribute().getName() + UUID.randomUUID().toString().replaceAll("-", ""))));

        // Fails when two requested attributes resolve to the same variable, since they would then
        // share a single output column.
        checkDistinctProvenances(newAttributes, resultFreshVariables);

        // map the fresh variables from the attributes to projection expression variables
        final ImmutableSet<Variable> projectedFreshVariables = resultFreshVariables.keySet().stream()
                .map(resultFreshVariables::get)
                .collect(ImmutableCollectors.toSet());

        // Maps each output variable to the term it exposes, dropping identities such as id ↦ id,
        // which a ConstructionNode does not need, and duplicate entries.
        Substitution<ImmutableTerm> projectedAttributeSubstitution = resultTransprojectedTerms.entrySet().stream()
                .map(e -> Maps.immutableEntry(resultFreshVariables.get(e.getKey()), e.getValue()))
                .filter(e -> !e.getKey().equals(e.getValue()))
                .distinct()
                .collect(substitutionFactory.toSubstitution());

        // The normaliser splits the projection substitution against the projected variables and
        // may require changes in the child; updateChild applies them, with a generator that avoids
        // both output and child variables.
        ConstructionSubstitutionNormalization substitutionNormalization =
                substitutionNormalizer.normalizeSubstitution(projectedAttributeSubstitution, projectedFreshVariables);

        IQTree updatedFilteredAggregationTree =
                substitutionNormalization.updateChild(filteredAggregationTree, coreUtilsFactory.createVariableGenerator(Sets.union(projectedFreshVariables, filteredAggregationTree.getKnownVariables())));

        // The top ConstructionNode projects exactly one variable per output attribute.
        IQTree resultTree =
                iqFactory.createUnaryIQTree(
                        iqFactory.createConstructionNode(projectedFreshVariables, substitutionNormalization.getNormalizedSubstitution()),
                        updatedFilteredAggregationTree);
        // Every resulting attribute maps to a plain variable, the shape later relied upon by union
        // and retainAttributes.
        final RAExpressionAttributes attributes = attributeOperations.createAttributes(
                // get the new attribute variables
                resultFreshVariables);

        return new IQTreeExpression(resultTree, attributes);
    }

    /**
     * Removes duplicate terms first, so each distinct non-aggregate functional term gets a single
     * variable named fun followed by random hex digits; aggregate terms are left to splitTerm. The
     * values of the result are therefore distinct, which mergeProjectedAttributes needs when it
     * inverts this map.
     */
    private Substitution<ImmutableTerm> functionalTermSubstitution(ImmutableList<ImmutableTerm> projectedExpressions) {
        ImmutableList<ImmutableTerm> distinctProjectedExpressions = projectedExpressions.stream().distinct().collect(ImmutableCollectors.toList());
        return distinctProjectedExpressions.stream()
                .filter(t -> t instanceof ImmutableFunctionalTerm)
                .filter(t -> !(((ImmutableFunctionalTerm) t).getFunctionSymbol() instanceof AggregationFunctionSymbol))
                .collect(substitutionFactory.toSubstitution(
                        t -> termFactory.getVariable("fun" + UUID.randomUUID().toString().replaceAll("-", "")),
                        t -> t));
    }


    /**
     * Returns the input tree when there is nothing to group by and no aggregate binding; otherwise
     * one AggregationNode groups by the given variables, duplicates collapsed by the set, and
     * binds the aggregates from the attributes and the filters.
     */
    private IQTree aggregationTree(ImmutableList<Variable> projectedExpressions,
                                   ImmutableMap<Variable, ImmutableFunctionalTerm> aggregateExpressions,
                                   ImmutableMap<Variable, ImmutableFunctionalTerm> postFilterExpressions,
                                   IQTree inputTree) {
        // check if aggregation is required at all

        if (projectedExpressions.isEmpty() && aggregateExpressions.isEmpty() && postFilterExpressions.isEmpty())
            return inputTree;

        AggregationNode aggregationNode = iqFactory.createAggregationNode(
                ImmutableSet.copyOf(projectedExpressions),
                Stream.concat(aggregateExpressions.entrySet().stream(), postFilterExpressions.entrySet().stream())
                        .collect(substitutionFactory.toSubstitution())
        );
        return iqFactory.createUnaryIQTree(aggregationNode, inputTree);
    }


    /**
     * Unlike joinUsing, the equalities go into the LeftJoinNode itself, because a filter above a
     * left join would drop left rows without a match. IllegalJoinException from the attribute
     * builder is rethrown as UnsupportedSelectQueryRuntimeException carrying both attribute sets.
     */
    @Override
    public final IQTreeExpression leftJoinUsing(
            final Expression2 joinExpression1,
            final Expression2 joinExpression2,
            final ImmutableSet<QuotedID> using) {
        // First of all, we rename the variables in the second expression that overlap with those of the first expression.
        final Expression2 renamedExpression2 = renameSharedVariables(joinExpression1, joinExpression2);
        final RAExpressionAttributes newAttributes;
        try {
            newAttributes = attributeOperations.joinUsing(
                    joinExpression1.getAttributes(),
                    renamedExpression2.getAttributes(),
                    using);
        } catch (IllegalJoinException e) {
            throw new UnsupportedSelectQueryRuntimeException(e.getMessage(),
                    ImmutableList.of(renamedExpression2.getAttributes(), joinExpression1.getAttributes()));
        }

        final ImmutableList<ImmutableExpression> conditions = joinUsingConditions(
                joinExpression1.getAttributes(),
                renamedExpression2.getAttributes(),
                using);

        // All USING equalities are merged into one conjunction that becomes the left join
        // condition.
        final ImmutableExpression condition = termFactory.getConjunction(conditions);

        // The original left tree and the renamed right tree are combined; renaming leaves only the
        // explicit condition to relate them.
        final IQTree tree = iqFactory.createBinaryNonCommutativeIQTree(
                iqFactory.createLeftJoinNode(condition),
                joinExpression1.getTree(),
                renamedExpression2.getTree());

        return new IQTreeExpression(tree, newAttributes);
    }


    /**
     * Merges attributes with joinOn, then evaluates the condition function on those merged
     * attributes and puts the conjunction into the LeftJoinNode, keeping unmatched left rows.
     */
    @Override
    public final IQTreeExpression leftJoinOn(final Expression2 joinExpression1,
                                                  final Expression2 joinExpression2,
                                                  final Function<RAExpressionAttributes, ImmutableList<ImmutableExpression>> conditionFn) {
        Expression2 renamedExpression2 = renameSharedVariables(joinExpression1, joinExpression2);
        final RAExpressionAttributes newAttributes;
        try {
            newAttributes = attributeOperations.joinOn(joinExpression1.getAttributes(), renamedExpression2.getAttributes(), conditionFn);
        } catch (IllegalJoinException e) {
            throw new UnsupportedSelectQueryRuntimeException(e.getMessage(), ImmutableList.of(
                    renamedExpression2.getAttributes(), joinExpression1.getAttributes()));
        }
        // The condition function is evaluated against the joined attributes, so its condition can name
        // columns of both sides.
        ImmutableList<ImmutableExpression> conditions = conditionFn.apply(newAttributes);
        final ImmutableExpression condition = termFactory.getConjunction(conditions);

        final IQTree tree = iqFactory.createBinaryNonCommutativeIQTree(
                iqFactory.createLeftJoinNode(condition),
                joinExpression1.getTree(),
                renamedExpression2.getTree());

        return new IQTreeExpression(tree, newAttributes);
    }

    /**
     * Runs the type-related transformers in a fixed order: simple casts, binary math, typing,
     * binary math again, then equalities; the attributes are carried over unchanged.
     */
    @Override
    public final IQTreeExpression typeTree(Expression2 subqueryExpression) {
        IQTree tree = subqueryExpression.getTree();
        tree = simpleCastTransformer.transform(tree);
        tree = binaryMathTransformer.transform(tree);
        tree = typingTransformer.transform(tree);
        tree = binaryMathTransformer.transform(tree);
        tree = equalityTransformer.transform(tree);
        return new IQTreeExpression(
                tree,
                subqueryExpression.getAttributes());
    }

    /**
     * Builds the output column map for projectWithConstructions. New attribute terms are rewritten
     * to use the variables of computed subterms; computed variables that no attribute exposes get
     * fresh unqualified attributes; old attributes survive only if their terms are ground or use
     * only variables still available above the aggregation. When a key appears in several sources,
     * the rewritten new term wins, then the fresh one, then the old one. With new attribute c ↦
     * UPPER(n) and binding f ↦ UPPER(n), c maps to f.
     */
    private ImmutableMap<QualifiedAttributeID, ImmutableTerm> mergeProjectedAttributes(RAExpressionAttributes oldAttributes,
                                                                                       RAExpressionAttributes internalTransProjectedAttributes,
                                                                                       ImmutableSet<Variable> availableVariables,
                                                                                       Substitution<ImmutableTerm> projectedTerms,
                                                                                       QuotedIDFactory quotedIDFactory) {
        // Inverts the computed-term substitution to term ↦ variable; the inversion has no clashing
        // keys because functionalTermSubstitution gives each distinct term one variable.
        ImmutableMap<ImmutableTerm, Variable> inverseMap = projectedTerms.stream().collect(ImmutableCollectors.toMap(Map.Entry::getValue, Map.Entry::getKey));

        // converts each of the normal terms to their intermediate expressions
        ImmutableMap<QualifiedAttributeID, ImmutableTerm> internalProjectedAttributes = internalTransProjectedAttributes.asMap().entrySet().stream()
                .collect(ImmutableCollectors.toMap(
                        Map.Entry::getKey,
                        e -> replaceSubTerms(e.getValue(), inverseMap)
                ));

        // terms already exposed by the attributes
        ImmutableSet<ImmutableTerm> internalVariables = ImmutableSet.copyOf(internalProjectedAttributes.values());

        // add the projected terms not exposed by any attribute
        ImmutableMap<QualifiedAttributeID, ImmutableTerm> freshProjectedAttributes = projectedTerms.getDomain().stream()
                .filter(t -> !internalVariables.contains(t))
                .collect(ImmutableCollectors.toMap(
                        // intermediate aliases have no relation
                        t -> new QualifiedAttributeID(null, quotedIDFactory.createAttributeID(UUID.randomUUID().toString())),
                        t -> t));

        // we iterate over every qualifiedId in the original attributes
        // for columns not exposed by the projection, we take the value from the old attributes
        return Sets.union(Sets.union(internalProjectedAttributes.keySet(), freshProjectedAttributes.keySet()),
                oldAttributes.asMap().entrySet().stream()
                        .filter(e -> e.getValue().isGround() || e.getValue().getVariableStream()
                                .allMatch(availableVariables::contains))
                        .map(Map.Entry::getKey)
                        .collect(Collectors.toSet()))
                .stream()
                .collect(ImmutableCollectors.toMap(
                        // new attribute id
                        t -> t,
                        // the internal expression projected if it is available, or the fresh projected attribute, or the old attribute
                        t ->  Optional.ofNullable(internalProjectedAttributes.get(t))
                                .orElseGet(() -> Optional.ofNullable(freshProjectedAttributes.get(t))
                                        .orElseGet(() -> oldAttributes.get(t)))));

    }

    /**
     * Rewrites top-down: a functional term found in the map as a whole becomes its variable,
     * otherwise its arguments are rewritten recursively. Variables and constants are returned
     * unchanged even if they appear as keys, and an empty map short-circuits.
     */
    private ImmutableTerm replaceSubTerms(ImmutableTerm term, ImmutableMap<ImmutableTerm, Variable> map) {
        if (map.isEmpty())
            return term;

        if (term instanceof ImmutableFunctionalTerm) {
            // replace the full term if it appears in the map
            if (map.containsKey(term))
                return map.get(term);

            // Zero-arity terms are returned as they are, since they have no arguments that could
            // be rewritten.
            ImmutableFunctionalTerm ft = (ImmutableFunctionalTerm)term;
            // no arguments to replace
            if (ft.getArity() == 0)
                return ft;

            ImmutableList<ImmutableTerm> arguments = ft.getTerms().stream()
                    .map(arg -> replaceSubTerms(arg, map))
                    .collect(ImmutableCollectors.toList());
            // Rebuilds the term with the same function symbol and the rewritten arguments.
            return termFactory.getImmutableFunctionalTerm(ft.getFunctionSymbol(), arguments);
        }

        return term;
    }

    /**
     * Looks up the variable for each requested attribute and raises
     * UnsupportedSelectQueryRuntimeException listing every variable reached more than once; for
     * example, requested t1.id and t2.id that both map to variable id.
     */
    private static void checkDistinctProvenances(RAExpressionAttributes attributes, ImmutableMap<QualifiedAttributeID, Variable> resultFreshVariables) {
        ImmutableList<Variable> provenanceVariables = attributes.asMap().keySet().stream()
                .map(resultFreshVariables::get)
                .collect(ImmutableCollectors.toList());
        ImmutableSet<Variable> distinctProvenanceVariables = ImmutableSet.copyOf(provenanceVariables);
        if (provenanceVariables.size() != distinctProvenanceVariables.size()) {
            // The multiset counts each variable so that only the variables occurring more than
            // once are reported.
            ImmutableMultiset<Variable> occurences = ImmutableMultiset.copyOf(provenanceVariables);
            ImmutableSet<Variable> multipleOccurences =
                    occurences.stream().filter(v -> occurences.count(v) > 1).collect(ImmutableCollectors.toSet());
            throw new UnsupportedSelectQueryRuntimeException("The following projected columns have multiple possible provenances: ", multipleOccurences);
        }
    }

    /**
     * Keeps only the named columns, looked up by unqualified name, and projects their variables
     * with a ConstructionNode; any named column not mapped to a plain variable raises
     * IllegalArgumentException.
     */
    @Override
    public final IQTreeExpression retainAttributes(Expression2 expression, ImmutableSet<QuotedID> attributeNames) {
        RAExpressionAttributes oldAttributes = expression.getAttributes();

        ImmutableMap<QuotedID, ImmutableTerm> newAttributeMap = attributeNames.stream()
                .collect(ImmutableCollectors.toMap(
                        a -> a,
                        oldAttributes::get));


        if (!newAttributeMap.values().stream().allMatch(t -> t instanceof Variable))
            throw new IllegalArgumentException("Was expecting all the attributes to be assigned to variables at that stage");

        // guaranteed to be variables
        ImmutableSet<Variable> retainedAttributeVariables = newAttributeMap.values().stream().map(t -> (Variable)t).collect(ImmutableCollectors.toSet());

        UnaryIQTree tree = iqFactory.createUnaryIQTree(
                iqFactory.createConstructionNode(retainedAttributeVariables),
                expression.getTree());
        return new IQTreeExpression(tree, attributeOperations.create(newAttributeMap));

    }

    /**
     * Only non-ground terms can order rows; a ground term, such as a constant, raises
     * RuntimeException.
     */
    private OrderComparator orderComparator(ImmutableTerm term, boolean asc) {
        if (!term.isGround()) {
            return iqFactory.createOrderComparator((NonGroundTerm) term, asc);
        }
        throw new RuntimeException("Ground term found");
    }

    /**
     * An empty list is wrapped as is; otherwise each condition is split and the aggregate bindings
     * of all conditions are merged into one map.
     */
    private MappedValue<ImmutableList<ImmutableExpression>> splitExpressions(ImmutableList<ImmutableExpression> immutableExpressions) {
        if (immutableExpressions.isEmpty())
            return MappedValue.of(immutableExpressions);

        ImmutableList<MappedValue<ImmutableExpression>> mappedValues = immutableExpressions
                .stream()
                .map(this::splitExpression)
                .collect(ImmutableCollectors.toList());

        return MappedValue.ofBindings(collectSubstitutions(mappedValues),
                mappedValues.stream().map(x -> x.value).collect(ImmutableCollectors.toList()));
    }

    /**
     * Splits every attribute term into its aggregate bindings and a residual term, then rebuilds
     * the attribute set from the residual terms with occurrences built from the attribute names.
     */
    private MappedValue<RAExpressionAttributes> splitAttributes(RAExpressionAttributes attributes) {
        ImmutableMap<QualifiedAttributeID, MappedValue<ImmutableTerm>> mappedTerms = attributes.asMap().entrySet().stream()
                .collect(ImmutableCollectors.toMap(
                        e -> e.getKey(),
                        e -> splitTerm(e.getValue())));
        ImmutableMap<Variable, ImmutableFunctionalTerm> bindings = collectSubstitutions(mappedTerms.values());

        ImmutableMap<QualifiedAttributeID, ImmutableTerm> newTerms = mappedTerms.entrySet().stream()
                .collect(ImmutableCollectors.toMap(
                        Map.Entry::getKey,
                        e -> e.getValue().value));
        return MappedValue.ofBindings(bindings, new RAExpressionAttributes(newTerms, occurrenceOperations.create(
                newTerms.keySet().stream().map(QualifiedAttributeID::getAttribute).collect(ImmutableCollectors.toSet()),
                ImmutableSet.of())));
    }

    /**
     * The unchecked cast relies on splitTerm keeping the top function symbol of a non-aggregate
     * term, so the value of a split expression is still an ImmutableExpression.
     */
    @SuppressWarnings("unchecked")
    private MappedValue<ImmutableExpression> splitExpression(ImmutableExpression expression) {
        return (MappedValue<ImmutableExpression>) (MappedValue) splitTerm(expression);
    }

    /**
     * Replaces every outermost aggregate subterm with a fresh agg variable and records the
     * binding; aggregates nested inside an aggregate stay inside it. SUM(x) + 1 becomes agg… + 1
     * with binding agg… ↦ SUM(x). Variables and constants pass through.
     */
    private MappedValue<ImmutableTerm> splitTerm(ImmutableTerm term) {
        if (!(term instanceof ImmutableFunctionalTerm))
            return MappedValue.of(term);

        ImmutableFunctionalTerm ft = (ImmutableFunctionalTerm)term;
        FunctionSymbol fs = ft.getFunctionSymbol();
        // An aggregate at this level is replaced as a whole, so its arguments are not searched
        // further.
        if (fs instanceof AggregationFunctionSymbol) {
            Variable newTerm = termFactory.getVariable("agg" + UUID.randomUUID());
            return MappedValue.ofBindings(ImmutableMap.of(newTerm, ft), newTerm);
        }

        // Non-aggregate functional terms are rebuilt from their split arguments, and the bindings
        // found in every argument are merged.
        ImmutableList<? extends ImmutableTerm> subterms = ft.getTerms();
        ImmutableList<MappedValue<ImmutableTerm>> mappedSubterms = subterms.stream()
                .map(this::splitTerm)
                .collect(ImmutableCollectors.toList());
        ImmutableMap<Variable, ImmutableFunctionalTerm> bindings = collectSubstitutions(mappedSubterms);
        ImmutableList<ImmutableTerm> newSubterms = mappedSubterms.stream()
                .map(x -> x.value)
                .collect(ImmutableCollectors.toList());
        // When no argument changed, the original term object is reused instead of rebuilding it.
        ImmutableTerm newTerm = newSubterms.equals(subterms) ? ft : termFactory.getImmutableFunctionalTerm(fs, newSubterms);
        return MappedValue.ofBindings(bindings, newTerm);
    }

    /**
     * Merges the bindings of all split values into one map; keys are fresh random variables, so
     * distinct values do not share keys.
     */
    private static <T> ImmutableMap<Variable, ImmutableFunctionalTerm> collectSubstitutions(Collection<MappedValue<T>> collection) {
        return collection
                .stream()
                .flatMap(x -> x.bindings.entrySet().stream())
                .collect(ImmutableCollectors.toMap());
    }

    /**
     * Public entry point for filterExpression: an empty condition list returns the same
     * expression.
     */
    @Override
    public final Expression2 filter(final Expression2 expression, final ImmutableList<ImmutableExpression> conditions) {
        return filterExpression(expression,conditions);
    }

    /**
     * Names of columns that both sides expose, as computed by the attribute builder, for deciding
     * the columns of a natural join.
     */
    @Override
    public final ImmutableSet<QuotedID> getSharedAttributeNames(final Expression2 leftExpression, final Expression2 rightExpression) {
        return attributeOperations.getSharedAttributeNames(leftExpression.getAttributes(), rightExpression.getAttributes());
    }

    /**
     * Public entry point for joinOnExpressions: cross join with renaming, then a filter built from
     * the merged attributes.
     */
    @Override
    public final Expression2 joinOn(Expression2 leftExpression, Expression2 rightExpression, Function<RAExpressionAttributes, ImmutableList<ImmutableExpression>> conditionFn) throws IllegalJoinException {
        return joinOnExpressions(leftExpression, rightExpression, conditionFn);
    }

    /**
     * Public entry point for joinUsingExpressions: inner join followed by one equality per USING
     * name.
     */
    @Override
    public final Expression2 joinUsing(Expression2 leftExpression, Expression2 rightExpression, ImmutableSet<QuotedID> using) throws IllegalJoinException {
        return joinUsingExpressions(leftExpression, rightExpression, using);
    }

    /**
     * Public entry point for crossJoinExpressions; clashing right-hand variables are renamed
     * first.
     */
    @Override
    public final IQTreeExpression crossJoin(Expression2 leftExpression, Expression2 rightExpression) throws IllegalJoinException {
        return crossJoinExpressions(leftExpression, rightExpression);
    }

    /**
     * Public entry point for aliasedExpression, which requalifies the columns and keeps the tree.
     */
    @Override
    public final IQTreeExpression withAlias(Expression2 expression, RelationID alias) {
        return aliasedExpression(expression, alias);
    }

    /**
     * Public entry point for emptyExpression: a TrueNode with no columns.
     */
    @Override
    public final IQTreeExpression create() {
        return emptyExpression();
    }
}
