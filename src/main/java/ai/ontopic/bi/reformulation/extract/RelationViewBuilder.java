/*
 * Turns a query's IQ into a Lens, a relational view whose columns are the IQ's projected
 * variables. Subclasses first derive one RDF type per projected variable with inferVariableTypes
 * or firstVariableTypes, both built on possibleTypeMaps and inferType. They then pass those types
 * to createLens. createLens rewrites the top construction node so each RDF term becomes its DB
 * conversion, maps each RDF type to its closest DB type, and builds the attribute list from the
 * rewritten tree's nullability. A new lens sits one level above the deepest lens its tree already
 * reads.
 */
package ai.ontopic.bi.reformulation.extract;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.collect.Sets.SetView;

import it.unibz.inf.ontop.dbschema.Lens;
import it.unibz.inf.ontop.dbschema.QuotedIDFactory;
import it.unibz.inf.ontop.dbschema.RelationDefinition;
import it.unibz.inf.ontop.dbschema.RelationDefinition.AttributeListBuilder;
import it.unibz.inf.ontop.dbschema.RelationID;
import it.unibz.inf.ontop.dbschema.impl.AbstractRelationDefinition;
import it.unibz.inf.ontop.dbschema.impl.LensImpl;
import it.unibz.inf.ontop.dbschema.impl.PostgreSQLQuotedIDFactory;
import it.unibz.inf.ontop.exception.MinorOntopInternalBugException;
import it.unibz.inf.ontop.injection.CoreSingletons;
import it.unibz.inf.ontop.injection.IntermediateQueryFactory;
import it.unibz.inf.ontop.iq.IQ;
import it.unibz.inf.ontop.iq.IQTree;
import it.unibz.inf.ontop.iq.UnaryIQTree;
import it.unibz.inf.ontop.iq.node.ConstructionNode;
import it.unibz.inf.ontop.iq.node.ExtensionalDataNode;
import it.unibz.inf.ontop.iq.node.QueryNode;
import it.unibz.inf.ontop.iq.node.SliceNode;
import it.unibz.inf.ontop.iq.node.VariableNullability;
import it.unibz.inf.ontop.model.atom.DistinctVariableOnlyDataAtom;
import it.unibz.inf.ontop.model.term.ImmutableFunctionalTerm;
import it.unibz.inf.ontop.model.term.ImmutableTerm;
import it.unibz.inf.ontop.model.term.NonGroundFunctionalTerm;
import it.unibz.inf.ontop.model.term.RDFConstant;
import it.unibz.inf.ontop.model.term.RDFTermTypeConstant;
import it.unibz.inf.ontop.model.term.TermFactory;
import it.unibz.inf.ontop.model.term.Variable;
import it.unibz.inf.ontop.model.term.functionsymbol.RDFTermFunctionSymbol;
import it.unibz.inf.ontop.model.term.functionsymbol.db.DBIfElseNullFunctionSymbol;
import it.unibz.inf.ontop.model.term.functionsymbol.db.impl.DefaultDBIfElseNullFunctionSymbol;
import it.unibz.inf.ontop.model.type.DBTermType;
import it.unibz.inf.ontop.model.type.DBTypeFactory;
import it.unibz.inf.ontop.model.type.ObjectRDFType;
import it.unibz.inf.ontop.model.type.RDFTermType;
import it.unibz.inf.ontop.model.type.TypeFactory;
import it.unibz.inf.ontop.substitution.Substitution;
import it.unibz.inf.ontop.substitution.SubstitutionFactory;
import it.unibz.inf.ontop.utils.ImmutableCollectors;

import java.util.Collection;
import java.util.Map;

import ai.ontopic.bi.reformulation.infoschema.ColumnTable;

/**
 * Every instance field is final and set in the constructor, so each method's result depends only
 * on its arguments and these factories.
 */
public abstract class RelationViewBuilder {

    protected final TermFactory termFactory;
    protected final SubstitutionFactory substitutionFactory;
    protected final IntermediateQueryFactory iqFactory;
    protected final DBTypeFactory dbTypeFactory;
    protected final CoreSingletons coreSingletons;
    protected final QuotedIDFactory idFactory;
    /**
     * Two differing candidate types for one variable are accepted as compatible only when both are
     * subtypes of this abstract object type.
     */
    private final ObjectRDFType objectRdfType;
    private static String informationSchemaName = "information_schema";

    public RelationViewBuilder(CoreSingletons coreSingletons) {
        this.coreSingletons = coreSingletons;
        this.termFactory = coreSingletons.getTermFactory();
        this.substitutionFactory = coreSingletons.getSubstitutionFactory();
        this.iqFactory = coreSingletons.getIQFactory();
        final TypeFactory typeFactory = coreSingletons.getTypeFactory();
        this.objectRdfType = typeFactory.getAbstractObjectRDFType();
        this.dbTypeFactory = typeFactory.getDBTypeFactory();
        // The ID factory is created here rather than taken from coreSingletons, so attribute names
        // always follow PostgreSQL quoting rules.
        this.idFactory = new PostgreSQLQuotedIDFactory();
    }

    /**
     * Adds one attribute per variable, in list order, named by the variable name wrapped in
     * quotation strings so it is read as a quoted identifier. The type is looked up in
     * variableSqlTypes, and get returns null for an absent variable. Nullability comes from
     * wrappedTree. Example: with idAtFront and variables [id, name], both possibly null, id is
     * added non-nullable and name nullable.
     */
    protected final AttributeListBuilder buildAttributes(ImmutableList<Variable> variables, ImmutableMap<Variable, DBTermType> variableSqlTypes, IQTree wrappedTree, boolean idAtFront) {
        final AttributeListBuilder builder;
        builder = AbstractRelationDefinition.attributeListBuilder();
        final VariableNullability variableNullability;
        variableNullability = wrappedTree.getVariableNullability();
        for (int i = 0; i < variables.size(); i++) {
            final Variable variable = variables.get(i);
            final String name = idFactory.getIDQuotationString() + variable.getName() + idFactory.getIDQuotationString();
            // With the id at front, the first attribute is never nullable
            builder.addAttribute(idFactory.createAttributeID(name), variableSqlTypes.get(variable), (!idAtFront || (i != 0)) && variableNullability.isPossiblyNullable(variable));
        }
        return builder;
    }

    /**
     * Adds one attribute per table cell, in the table's cell order. The row key becomes the quoted
     * column name and the column key is passed as the type. Only a cell value of Boolean.TRUE
     * makes the attribute nullable, so false or null both give non-nullable.
     */
    protected final AttributeListBuilder attributesFromTable(ColumnTable table) {
        final AttributeListBuilder builder;
        builder = AbstractRelationDefinition.attributeListBuilder();
        table.cells().forEach(cell ->
            builder.addAttribute(idFactory.createAttributeID(quote(cell.getRowKey())), cell.getColumnKey(), Boolean.TRUE.equals(cell.getValue())));
        return builder;
    }

    /**
     * Returns the highest level of any Lens read by an extensional node in the tree, or 0 if none
     * is. A leaf extensional node gives its lens level, or 0 for a plain relation; any other node
     * gives the maximum over its children, 0 when it has none. Example: a join over a level-2 lens
     * and a plain table gives 2.
     */
    private int lensLevel(IQTree iqTree) {
        if (iqTree.getRootNode() instanceof ExtensionalDataNode) {
            final RelationDefinition relationDefinition;
            if ((relationDefinition = ((ExtensionalDataNode) iqTree.getRootNode()).getRelationDefinition()) instanceof Lens) {
                return ((Lens) relationDefinition).getLevel();
            }
            return 0;
        }
        return iqTree.getChildren().stream().reduce(0, (level, child) -> Math.max(level, lensLevel(child)), Math::max);
    }

    /**
     * Level for a lens built on this tree: a tree over plain tables gives 1, one over a level-2
     * lens gives 3.
     */
    protected final int nestingDepth(IQTree tree) {
        return (lensLevel(tree) + 1);
    }

    /**
     * Builds a lens named by ids from iq, using rdfTypes both to convert the top definitions and
     * to pick column types. Columns follow the projection atom's argument order, and the first one
     * is always non-nullable.
     */
    protected final Lens createLens(IQ iq, ImmutableList<RelationID> ids, ImmutableMap<Variable, RDFTermType> rdfTypes, boolean idAtFront) {
        final DistinctVariableOnlyDataAtom projectionAtom;
        final ImmutableMap<Variable, DBTermType> variableSqlTypes;
        final IQTree wrappedTree;
        final int nestingDepth;
        final AttributeListBuilder builder;

        final IQ normalizedIQ;
        projectionAtom = iq.getProjectionAtom();
        variableSqlTypes = rdfTypes.entrySet().stream().collect(ImmutableCollectors.toMap(entry -> entry.getKey(), entry -> entry.getValue().getClosestDBType(dbTypeFactory)));
        // Types are applied first so that the level and the nullability are both read from the
        // tree the lens will actually wrap.
        wrappedTree = applyTypes(iq.getTree(), rdfTypes);
        nestingDepth = (lensLevel(wrappedTree) + 1);
        builder = buildAttributes(projectionAtom.getArguments(), variableSqlTypes, wrappedTree, true);
        // Normalization happens only after the attributes are built, so nullability comes from the
        // unnormalized wrapped tree.
        normalizedIQ = iqFactory.createIQ(projectionAtom, wrappedTree).normalizeForOptimization();
        return new LensImpl(ids, builder, normalizedIQ, nestingDepth, coreSingletons);
    }


    /**
     * Wraps string in the ID factory's quotation string on both sides, the same way
     * buildAttributes builds its names inline.
     */
    protected final String quote(String string) {
        final String idQuote;
        return ((idQuote = idFactory.getIDQuotationString()) + string + idQuote);
    }


    private ImmutableTerm toDbTerm(ImmutableTerm term, RDFTermType type) {
        if (term instanceof Variable) {
            return term;
        }
        if (term instanceof RDFConstant) {
            return termFactory.getConversionFromRDFLexical2DB(termFactory.getDBStringConstant(((RDFConstant) term).getValue()), type);
        }
        if (term instanceof ImmutableFunctionalTerm && ((ImmutableFunctionalTerm) term).getFunctionSymbol() instanceof RDFTermFunctionSymbol) {
            return termFactory.getConversionFromRDFLexical2DB(((ImmutableFunctionalTerm) term).getTerm(0), type);
        }
        throw new MinorOntopInternalBugException("BI connector: unexpected tree shape (proper exception should have already been thrown)");
    }

    /**
     * Replaces the RDF terms defined by the top construction node (below an optional slice)
     * by their DB conversions, according to the given RDF types.
     */
    protected final IQTree applyTypes(IQTree tree, ImmutableMap<Variable, RDFTermType> variableRdfTypes) {
        // An empty type map means there is nothing to convert, so the tree is returned unchanged
        // whatever its shape.
        if (variableRdfTypes.isEmpty()) {
            return tree;
        }
        final QueryNode queryNode;
        // A slice stays on top and the conversion recurses into its child, so any number of
        // stacked slices above the construction node is accepted.
        if (((queryNode = tree.getRootNode()) instanceof SliceNode)) {
            final SliceNode sliceNode = (SliceNode) queryNode;
            return iqFactory.createUnaryIQTree(sliceNode, applyTypes(((UnaryIQTree) tree).getChild(), variableRdfTypes));
        }
        if (queryNode instanceof ConstructionNode) {
            final ConstructionNode constructionNode = (ConstructionNode) queryNode;
            // Only the substitution changes; the projected variables and the child subtree are
            // kept as they are.
            return iqFactory.createUnaryIQTree(iqFactory.createConstructionNode(constructionNode.getVariables(), convertSubstitution(constructionNode.getSubstitution(), variableRdfTypes)), ((UnaryIQTree) tree).getChild());
        }
        throw new MinorOntopInternalBugException("BI connector: unexpected tree shape (proper exception should have already been thrown)");
    }

    /**
     * Keeps every key. A variable stays itself, an RDF constant becomes the DB conversion of its
     * lexical string, and an RDF term function becomes the DB conversion of its first argument,
     * the lexical term. Each conversion uses the variable's RDF type.
     */
    private Substitution<ImmutableTerm> convertSubstitution(Substitution<ImmutableTerm> substitution, ImmutableMap<Variable, RDFTermType> variableRdfTypes) {
        return substitution.builder().transform(
                        k -> k,
                        (term, variable) -> {
                            // type is null when variable has no entry in variableRdfTypes.
                            final RDFTermType type = variableRdfTypes.get(variable);
                            if (term instanceof Variable) {
                                return term;
                            }
                            if (term instanceof RDFConstant) {
                                return termFactory.getConversionFromRDFLexical2DB(termFactory.getDBStringConstant(((RDFConstant) term).getValue()), type);
                            }
                            if (term instanceof ImmutableFunctionalTerm && ((ImmutableFunctionalTerm) term).getFunctionSymbol() instanceof RDFTermFunctionSymbol) {
                                return termFactory.getConversionFromRDFLexical2DB(((ImmutableFunctionalTerm) term).getTerm(0), type);
                            }
                            throw new MinorOntopInternalBugException("BI connector: unexpected tree shape (proper exception should have already been thrown)");
                        }).build();
    }

    /**
     * Returns an empty map when there are no definitions, and the only map when there is one.
     * Otherwise it merges each variable's types across all maps. Equal types collapse, two
     * differing object types keep the first met, and any other mix throws a RuntimeException.
     */
    protected final ImmutableMap<Variable, RDFTermType> inferVariableTypes(String query, IQ iq) {
        final ImmutableSet<ImmutableMap<Variable, RDFTermType>> typeMaps;
        if ((typeMaps = possibleTypeMaps(query, iq)).isEmpty()) {
            return ImmutableMap.of();
        }
        if (typeMaps.size() == 1) {
            return typeMaps.iterator().next();
        }
        // Example: if one map gives ?x an IRI type and another gives it a string literal type, the
        // reduce throws. A variable that appears in only some maps is typed from those maps alone.
        final Map<Variable, RDFTermType> finalTypes = typeMaps.stream().flatMap(typeMap -> typeMap.entrySet().stream()).collect(ImmutableCollectors.toMultimap()).asMap().entrySet().stream().collect(ImmutableCollectors.toMap(
                entry -> entry.getKey(),
                entry -> {
                    final Variable variable = entry.getKey();
                    return entry.getValue().stream().distinct().reduce((type0, type1) -> {
                        if (type0.isA(objectRdfType) && type1.isA(objectRdfType)) {
                            return type0;
                        }
                        throw new RuntimeException("Incompatible types found for variable " + entry.getKey());
                    }).orElseThrow(() -> new IllegalArgumentException("At least one type should have been provided for variable " + variable));
                }));
        return ImmutableMap.copyOf(finalTypes);
    }

    private RDFTermType mergeTypes(Collection<RDFTermType> types, Variable variable) {
        return types.stream().distinct().reduce((type0, type1) -> {
            if (type0.isA(objectRdfType) && type1.isA(objectRdfType)) {
                return type0;
            }
            throw new RuntimeException("Incompatible types found for variable " + variable);
        }).orElseThrow(() -> new IllegalArgumentException("At least one type should have been provided for variable " + variable));
    }


    /**
     * Uses only the first type map in the set's iteration order and ignores the rest; it throws a
     * RuntimeException when there are no maps.
     */
    protected final ImmutableMap<Variable, RDFTermType> firstVariableTypes(String query, IQ iq) {
        return possibleTypeMaps(query, iq).stream().findFirst().orElseThrow(() -> new RuntimeException("More than one rdfTypes identified for a language property:" + query));
    }

    /**
     * Builds one variable-to-type map per distinct possible definition of the tree. Duplicate
     * substitutions collapse in the set, variables defined as NULL are left out, and the rest are
     * typed by inferType, which may throw ViewBuildException. Equal maps collapse too, so a size
     * of 1 means every definition yields the same typing.
     */
    protected final ImmutableSet<ImmutableMap<Variable, RDFTermType>> possibleTypeMaps(String query, IQ iq) {
        return iq.getTree().getPossibleVariableDefinitions().stream()
                .map(substitution -> substitution.stream().collect(ImmutableCollectors.toMap()))
                .collect(ImmutableCollectors.toSet()).stream()
                .map(definition -> definition.entrySet().stream()
                        .filter(entry -> !entry.getValue().isNull())
                        .collect(ImmutableCollectors.toMap(Map.Entry::getKey, entry -> inferType(query, entry.getKey(), entry.getValue(), definition))))
                .collect(ImmutableCollectors.toSet());
    }

    /**
     * Follows variable-to-variable definitions until reaching a non-variable, then reads the type
     * from an RDF constant or from argument 1 of an RDF term function. Error messages name the
     * last variable followed, and a chain ending in an undefined variable leaves value null.
     */
    protected final RDFTermType inferType(String query, Variable variable, ImmutableTerm value, ImmutableMap<Variable, ? extends ImmutableTerm> substitution) {
        while (value instanceof Variable) {
            value = substitution.get(variable = (Variable) value);
        }
        if (value instanceof RDFConstant) {
            return ((RDFConstant) value).getType();
        }
        if (value instanceof ImmutableFunctionalTerm && ((ImmutableFunctionalTerm) value).getFunctionSymbol() instanceof RDFTermFunctionSymbol) {
            final ImmutableTerm typeTerm;
            // A constant type term gives the type directly, for example xsd:string.
            if ((typeTerm = ((ImmutableFunctionalTerm) value).getTerms().get(1)) instanceof RDFTermTypeConstant) {
                return ((RDFTermTypeConstant) typeTerm).getRDFTermType();
            }
            // For an if-else-null type term whose argument 1 is a type constant, that constant gives
            // the type; any other argument there falls through to the checks below.
            if ((typeTerm instanceof NonGroundFunctionalTerm) && ((NonGroundFunctionalTerm) typeTerm).getFunctionSymbol() instanceof DefaultDBIfElseNullFunctionSymbol
                    && ((NonGroundFunctionalTerm) typeTerm).getTerms().get(1) instanceof RDFTermTypeConstant) {
                return ((RDFTermTypeConstant) ((NonGroundFunctionalTerm) typeTerm).getTerms().get(1)).getRDFTermType();
            }
            // Same test for any DBIfElseNullFunctionSymbol, which also covers ground terms that
            // the NonGroundFunctionalTerm check above does not catch.
            if (typeTerm instanceof ImmutableFunctionalTerm && ((ImmutableFunctionalTerm) typeTerm).getFunctionSymbol() instanceof DBIfElseNullFunctionSymbol) {
                final ImmutableFunctionalTerm ifElseTerm;
                if ((ifElseTerm = ((ImmutableFunctionalTerm) typeTerm)).getTerm(1) instanceof RDFTermTypeConstant) {
                    return ((RDFTermTypeConstant) ifElseTerm.getTerm(1)).getRDFTermType();
                }
            }
            throw new ViewBuildException(String.format("Unsupported query (%s) for building a relational view: its variable %s may not be uniquely typed", query, variable));
        }
        // Reached for non-RDF terms and for a variable chain that ends with value null.
        throw new ViewBuildException(String.format("Unsupported query (%s) for building a relational view: could not infer the unique type of its variable %s", query, variable));
    }

    /**
     * Skips any slices at the root and returns the top construction node's definitions as a map.
     * Every variable of that subtree must be defined, or it throws naming the undefined ones; for
     * example, projecting {x, y} with only x defined throws listing [y]. Any other root is
     * accepted only when it projects no variables, which gives an empty map.
     */
    protected final ImmutableMap<Variable, ImmutableTerm> projectionDefinitions(String query, IQTree iqTree) {
        Substitution<ImmutableTerm> definitions;
        SetView<Variable> diff;
        QueryNode rootNode;
        while (true) {
            if ((rootNode = iqTree.getRootNode()) instanceof ConstructionNode) {
                if ((diff = Sets.difference(iqTree.getVariables(), (definitions = ((ConstructionNode) rootNode).getSubstitution()).getDomain())).isEmpty()) {
                    return definitions.stream().collect(ImmutableCollectors.toMap());
                }
                throw new ViewBuildException(String.format("Unsupported query (%s) for building a relational view: its variables %s are missing an independent definition", query, diff));
            }
            if (!(rootNode instanceof SliceNode)) {
                break;
            }
            // Slice nodes sit in unary trees, so the child is the only subtree to descend into.
            iqTree = ((UnaryIQTree) iqTree).getChild();
        }
        if (iqTree.getVariables().isEmpty()) {
            return ImmutableMap.of();
        }
        throw new ViewBuildException("Was expected to have an extended projection at the top. IQ: " + iqTree);
    }

}
