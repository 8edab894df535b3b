/*
 * Reads SPARQL view definitions from a TOML source and turns each view into a lens. The TOML is
 * converted to a map, written out as JSON bytes and bound to SparqlViews, which holds groups of
 * named views. Each call to streamLenses builds one LensPipeline for the given specification and
 * reuses it for every view. For each view, the optimized IQ yields the lens projection, column
 * types (inferred RDF term types mapped to their closest DB types), nesting depth and unique
 * constraints inferred from the tree. The returned stream is lazy, so view queries are
 * reformulated, and their ViewExceptions thrown, only when the stream is consumed.
 */
package ai.ontopic.bi.reformulation.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.moandjiezana.toml.Toml;

import it.unibz.inf.ontop.answering.reformulation.rewriting.QueryRewriter;
import it.unibz.inf.ontop.dbschema.AttributeNotFoundException;
import it.unibz.inf.ontop.dbschema.FunctionalDependency;
import it.unibz.inf.ontop.dbschema.Lens;
import it.unibz.inf.ontop.dbschema.QuotedID;
import it.unibz.inf.ontop.dbschema.RelationDefinition.AttributeListBuilder;
import it.unibz.inf.ontop.dbschema.RelationID;
import it.unibz.inf.ontop.dbschema.impl.LensImpl;
import it.unibz.inf.ontop.dbschema.impl.UniqueConstraintImpl;
import it.unibz.inf.ontop.exception.MinorOntopInternalBugException;
import it.unibz.inf.ontop.exception.OntopKGQueryException;
import it.unibz.inf.ontop.exception.OntopReformulationException;
import it.unibz.inf.ontop.injection.CoreSingletons;
import it.unibz.inf.ontop.iq.IQ;
import it.unibz.inf.ontop.iq.IQTree;
import it.unibz.inf.ontop.iq.exception.EmptyQueryException;
import it.unibz.inf.ontop.iq.optimizer.AggregationSimplifier;
import it.unibz.inf.ontop.iq.optimizer.JoinLikeOptimizer;
import it.unibz.inf.ontop.iq.optimizer.UnionAndBindingLiftOptimizer;
import it.unibz.inf.ontop.model.atom.DistinctVariableOnlyDataAtom;
import it.unibz.inf.ontop.model.term.ImmutableTerm;
import it.unibz.inf.ontop.model.term.Variable;
import it.unibz.inf.ontop.model.type.DBTermType;
import it.unibz.inf.ontop.model.type.RDFTermType;
import it.unibz.inf.ontop.query.KGQueryFactory;
import it.unibz.inf.ontop.query.translation.KGQueryTranslator;
import it.unibz.inf.ontop.query.unfolding.QueryUnfolder.Factory;
import it.unibz.inf.ontop.spec.OBDASpecification;
import it.unibz.inf.ontop.utils.ImmutableCollectors;

import ai.ontopic.bi.reformulation.extract.RelationViewBuilder;
import ai.ontopic.bi.reformulation.lens.LensStreamReader;

import java.io.IOException;
import java.io.Reader;
import java.util.UUID;
import java.util.stream.IntStream;
import java.util.stream.Stream;

@Singleton
public class SparqlViewExtractor extends RelationViewBuilder implements LensStreamReader {

    /**
     * These services are held only to build a fresh pipeline on each call to streamLenses.
     */
    private final KGQueryFactory queryFactory;
    private final KGQueryTranslator queryTranslator;
    private final QueryRewriter queryRewriter;
    private final Factory unfolderFactory;
    private final UnionAndBindingLiftOptimizer bindingLiftOptimizer;
    private final JoinLikeOptimizer joinOptimizer;
    private final AggregationSimplifier aggregationSimplifier;

    @Inject
    protected SparqlViewExtractor(KGQueryFactory queryFactory, KGQueryTranslator queryTranslator,
                                  QueryRewriter queryRewriter, Factory unfolderFactory,
                                  UnionAndBindingLiftOptimizer bindingLiftOptimizer,
                                  JoinLikeOptimizer joinOptimizer, AggregationSimplifier aggregationSimplifier,
                                  CoreSingletons coreSingletons) {
        super(coreSingletons);
        this.queryFactory = queryFactory;
        this.queryTranslator = queryTranslator;
        this.queryRewriter = queryRewriter;
        this.unfolderFactory = unfolderFactory;
        this.bindingLiftOptimizer = bindingLiftOptimizer;
        this.joinOptimizer = joinOptimizer;
        this.aggregationSimplifier = aggregationSimplifier;
    }

    @Override
    public final Stream<Lens> streamLenses(final OBDASpecification spec, final Reader reader) {
        try {
            // Parse views input:
            final SparqlViews views = parseConfig(reader);
            // Unfold views
            final LensPipeline pipeline = new LensPipeline(spec, queryFactory, queryTranslator, queryRewriter, unfolderFactory, bindingLiftOptimizer, joinOptimizer, aggregationSimplifier);
            // Construct
            return views.schemas.stream().flatMap(group -> lensesFromGroup(group, pipeline));
        } catch (ViewException e) {
            throw new RuntimeException("problem in extracting sparql views" + e.getMessage());
        } catch (IOException e) {
            throw new RuntimeException("problem in extracting sparql views" + e);
        }
    }

    /**
     * Closes the reader it is given, so the caller must not reuse it. The detour through Jackson
     * applies two settings: a lone value is accepted where a list is expected (one view table
     * becomes a one-element list), and an empty array binds as null.
     */
    private static SparqlViews parseConfig(final Reader file) throws IOException {
        try (final Reader reader = file) {
            final Toml toml = new Toml().read(reader);
            final ObjectMapper mapper = new ObjectMapper()
                    .registerModule(new GuavaModule())
                    .enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
                    .enable(DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT);
            final byte[] data = mapper.writeValueAsBytes(toml.toMap());
            return mapper.readValue(data, SparqlViews.class);
        }
    }

    private Stream<Lens> lensesFromGroup(final SparqlViewsGroup group, final LensPipeline pipeline) {
        // The group name becomes the schema part of each view's relation identifier.
        return group.views.stream().map(view -> toLens(view, group.name, pipeline));
    }

    private Lens toLens(final SparqlView view, final String name, final LensPipeline pipeline) {
        // The identifier is built before the try so that both error messages can name the failing
        // view.
        final RelationID id = idFactory.createRelationID(name, view.name);
        try {
            final IQ iq = pipeline.optimizeQuery(view.query);
            final DistinctVariableOnlyDataAtom answerAtom = iq.getProjectionAtom();
            // Maps each projected variable to its defining term in the tree; the identifier string
            // is passed along for use in messages.
            final ImmutableMap<Variable, ImmutableTerm> definitions = projectionDefinitions(id.toString(), iq.getTree());
            final ImmutableMap<Variable, RDFTermType> termTypes = inferTermTypes(id, definitions);
            // Each inferred RDF term type is replaced by its closest database type, which is what
            // the lens attributes are declared with.
            final ImmutableMap<Variable, DBTermType> typeMap = termTypes.entrySet().stream().collect(ImmutableCollectors.toMap(t -> t.getKey(), t -> t.getValue().getClosestDBType(dbTypeFactory)));
            final IQTree tree = applyTypes(iq.getTree(), termTypes);
            final int depth = nestingDepth(tree);
            final AttributeListBuilder listBuilder = buildAttributes(answerAtom.getArguments(), typeMap, tree, false);
            // The lens IQ reuses the original projection atom over the typed tree and is
            // normalized before the lens stores it.
            final Lens lens = new LensImpl(ImmutableList.of(id), listBuilder, iqFactory.createIQ(answerAtom, tree).normalizeForOptimization(), depth, coreSingletons);

            // Constraints are added after construction because they refer to the lens's own
            // attributes.
            this.addUniqueConstraints(lens);

            return lens;
        } catch (OntopReformulationException | OntopKGQueryException e) {
            // Checked exceptions are turned into the unchecked ViewException because this method
            // runs inside a stream map, which cannot throw checked exceptions.
            throw new ViewException("Cannot reformulate the SPARQL " + id + ": " + e.getMessage());
        } catch (EmptyQueryException e) {
            throw new ViewException("The SPARQL " + id + " is empty");
        }
    }

    /**
     * Turns each set of variables the lens tree is known to keep unique into a unique constraint
     * on the lens's matching attributes.
     */
    private void addUniqueConstraints(final Lens lens) {
        final IQ definitionIQ = lens.getIQ();
        final IQTree definition = definitionIQ.getTree();
        final ImmutableSet<ImmutableSet<Variable>> allUniqueConstraints = definition.inferUniqueConstraints();
        final DistinctVariableOnlyDataAtom projectedAtom = definitionIQ.getProjectionAtom();
        // Lens attributes are numbered from 1, so projection term i maps to attribute i + 1; for a
        // projection (x, y), x maps to attribute 1 and y to attribute 2.
        final ImmutableMap<Variable, QuotedID> attributeIds = IntStream.range(0, projectedAtom.getArity()).boxed()
                .collect(ImmutableCollectors.toMap(projectedAtom::getTerm, i -> lens.getAttribute(i + 1).getID()));

        allUniqueConstraints.stream()
                .filter(set -> set.size() > 0) // ignore empty constraints
                .forEach(uc -> addUniqueConstraint(lens, uc, attributeIds));

    }

    private static void addUniqueConstraint(final Lens lens,
                                        final ImmutableSet<Variable> variables,
                                        final ImmutableMap<Variable, QuotedID> attributeIds) {
        // A random UUID suffix keeps constraint names distinct even when one lens gets several
        // constraints.
        final FunctionalDependency.Builder ucBuilder = UniqueConstraintImpl.builder(lens,
                "uc_" + UUID.randomUUID());
        try {
            for (Variable v: variables) {
                final QuotedID attributeId = attributeIds.get(v);
                ucBuilder.addDeterminant(attributeId);
            }
        }
        catch (AttributeNotFoundException e) {
            // Every variable here comes from the lens's own tree, so a missing attribute means the
            // projection and the attributes disagree.
            throw new MinorOntopInternalBugException("Internal inconsistency: could not find an attribute while " +
                    "extracting the unique constraint\n" + e.getMessage());
        }
        ucBuilder.build();
    }

    /**
     * Types each variable in turn, passing the full map to inferType so the typing of one term can
     * take the others into account.
     */
    private ImmutableMap<Variable, RDFTermType> inferTermTypes(RelationID tableName, ImmutableMap<Variable, ImmutableTerm> termMap) {
        return termMap.entrySet().stream().collect(ImmutableCollectors.toMap(t -> t.getKey(), t -> inferType(tableName.toString(), t.getKey(), t.getValue(), termMap)));
    }

}
