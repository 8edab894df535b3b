/*
 * Indexes how an Ontop mapping uses classes and properties, grouped by the shape of the
 * identifiers of the resources they describe. The constructor picks a ternary RDF atom predicate
 * and builds direct and transitive subclass maps from the classified TBox. It then groups property
 * and class IRIs under the clusters (IRI templates, IRI sets) that their definitions produce for
 * the subject, and widens each cluster with the IRIs of compatible clusters. Lookups by class IRI,
 * cluster or property fill concurrent caches on first use. Each property definition is filtered on
 * its subject cluster, optionally joined with a class definition, and then split by value
 * datatype, literal values or object cluster into rules and assertions. Domain and range queries
 * test each candidate class with an optimizer-backed emptiness check, cache the result per usage
 * and class, and keep the most specific classes.
 */
package ai.ontopic.bi.reformulation.index;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Tables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import it.unibz.inf.ontop.injection.CoreSingletons;
import it.unibz.inf.ontop.injection.IntermediateQueryFactory;
import it.unibz.inf.ontop.injection.OptimizationSingletons;
import it.unibz.inf.ontop.injection.QueryTransformerFactory;
import it.unibz.inf.ontop.iq.IQ;
import it.unibz.inf.ontop.iq.IQTree;
import it.unibz.inf.ontop.iq.UnaryIQTree;
import it.unibz.inf.ontop.iq.node.IntensionalDataNode;
import it.unibz.inf.ontop.iq.optimizer.GeneralStructuralAndSemanticIQOptimizer;
import it.unibz.inf.ontop.model.atom.AtomFactory;
import it.unibz.inf.ontop.model.atom.AtomPredicate;
import it.unibz.inf.ontop.model.atom.DistinctVariableOnlyDataAtom;
import it.unibz.inf.ontop.model.atom.RDFAtomPredicate;
import it.unibz.inf.ontop.model.term.BNode;
import it.unibz.inf.ontop.model.term.IRIConstant;
import it.unibz.inf.ontop.model.term.ImmutableExpression;
import it.unibz.inf.ontop.model.term.ImmutableFunctionalTerm;
import it.unibz.inf.ontop.model.term.ImmutableTerm;
import it.unibz.inf.ontop.model.term.NonConstantTerm;
import it.unibz.inf.ontop.model.term.NonFunctionalTerm;
import it.unibz.inf.ontop.model.term.NonGroundFunctionalTerm;
import it.unibz.inf.ontop.model.term.ObjectConstant;
import it.unibz.inf.ontop.model.term.RDFLiteralConstant;
import it.unibz.inf.ontop.model.term.RDFTermTypeConstant;
import it.unibz.inf.ontop.model.term.TermFactory;
import it.unibz.inf.ontop.model.term.Variable;
import it.unibz.inf.ontop.model.term.functionsymbol.FunctionSymbol;
import it.unibz.inf.ontop.model.term.functionsymbol.FunctionSymbolFactory;
import it.unibz.inf.ontop.model.term.functionsymbol.RDFTermFunctionSymbol;
import it.unibz.inf.ontop.model.term.functionsymbol.db.ObjectStringTemplateFunctionSymbol;
import it.unibz.inf.ontop.model.type.LanguageTag;
import it.unibz.inf.ontop.model.type.ObjectRDFType;
import it.unibz.inf.ontop.model.type.RDFDatatype;
import it.unibz.inf.ontop.model.type.RDFTermType;
import it.unibz.inf.ontop.model.type.TermTypeInference;
import it.unibz.inf.ontop.model.type.TypeFactory;
import it.unibz.inf.ontop.model.vocabulary.XSD;
import it.unibz.inf.ontop.spec.mapping.Mapping;
import it.unibz.inf.ontop.spec.ontology.ClassExpression;
import it.unibz.inf.ontop.spec.ontology.ClassifiedTBox;
import it.unibz.inf.ontop.spec.ontology.EquivalencesDAG;
import it.unibz.inf.ontop.spec.ontology.OClass;
import it.unibz.inf.ontop.spec.ontology.OntologyVocabularyCategory;
import it.unibz.inf.ontop.substitution.InjectiveSubstitution;
import it.unibz.inf.ontop.substitution.SubstitutionFactory;
import it.unibz.inf.ontop.utils.ImmutableCollectors;
import it.unibz.inf.ontop.utils.VariableGenerator;

import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.rdf.api.BlankNodeOrIRI;
import org.apache.commons.rdf.api.IRI;
import org.apache.commons.rdf.api.RDF;
import org.apache.commons.rdf.rdf4j.RDF4J;
import org.apache.commons.rdf.rdf4j.RDF4JBlankNode;

import ai.ontopic.bi.reformulation.functionsymbol.FunctionSymbolFactory2;
import ai.ontopic.bi.reformulation.cluster.AnyCluster;
import ai.ontopic.bi.reformulation.cluster.Cluster;
import ai.ontopic.bi.reformulation.cluster.ClusterEntry;
import ai.ontopic.bi.reformulation.cluster.ClusterKey;
import ai.ontopic.bi.reformulation.cluster.ClusterSummary;
import ai.ontopic.bi.reformulation.cluster.IriClusterKey;
import ai.ontopic.bi.reformulation.cluster.IriSetCluster;
import ai.ontopic.bi.reformulation.cluster.TemplateCluster;
import ai.ontopic.bi.reformulation.clusterimpl.AnyClusterImpl;
import ai.ontopic.bi.reformulation.clusterimpl.ClusterEntryImpl;
import ai.ontopic.bi.reformulation.clusterimpl.IriClusterKeyImpl;
import ai.ontopic.bi.reformulation.clusterimpl.IriSetClusterImpl;
import ai.ontopic.bi.reformulation.clusterimpl.TemplateClusterImpl;
import ai.ontopic.bi.reformulation.usage.ClassUsage;
import ai.ontopic.bi.reformulation.usage.DataPropertyUsage;
import ai.ontopic.bi.reformulation.usage.ObjectPropertyUsage;
import ai.ontopic.bi.reformulation.usage.PropertyUsage;
import ai.ontopic.bi.reformulation.usage.ReformulationNode;
import ai.ontopic.bi.reformulation.usage.SemanticIndexInterface;

/**
 * Immutable semantic index.
 * This implementation is thread-safe
 */

public final class SemanticIndex implements SemanticIndexInterface {
    /**
     * Class usages per cluster key, filled only through getClassUsage. An empty Optional is stored
     * as a value too, so a key that has no usage is never rebuilt.
     */
    private final ConcurrentHashMap<ClusterKey, Optional<ClassUsage>> queryCache;
    /**
     * Object property usages per property IRI. Only mapped properties are inserted; an unmapped
     * property gets a fresh empty set on every call and leaves this map unchanged.
     */
    private final ConcurrentHashMap<IRI, ImmutableSet<ObjectPropertyUsage>> objectPropertyUsageCache;
    /**
     * Data property usages per property IRI, built from datatype and literal rules and filled the
     * same way as the object cache.
     */
    private final ConcurrentHashMap<IRI, ImmutableSet<DataPropertyUsage>> dataPropertyUsageCache;
    /**
     * Memo for isObjectUsageOf. The row is the usage, the column is the class IRI, and the value
     * records whether hasUsage proved that the checked side belongs to the class.
     */
    private final Table<PropertyUsage, IRI, Boolean> objectPropertyAtomCache;
    /**
     * Memo for isUsageOf. It is kept apart from the object table because the same usage can be
     * checked on its subject side and on its object side, and the two answers can differ.
     */
    private final Table<PropertyUsage, IRI, Boolean> dataPropertyAtomCache;

    private final Mapping mapping;
    /**
     * The first arity-3 RDF atom predicate of the mapping. When it is absent, rdfClasses and
     * rdfProperties are empty, and getClassUsage and both property usage lookups return empty
     * results.
     */
    private final Optional<RDFAtomPredicate> rdfAtomPredicate;
    /**
     * Classes defined in the mapping for rdfAtomPredicate. These are exactly the keys of
     * directSubClassMap and allSubClassMap, so removeSubclasses only accepts IRIs from this set.
     */
    private final ImmutableSet<IRI> rdfClasses;
    /**
     * Only contains the Map between a class and it's direct Sub-Classes
     */
    private final ImmutableMap<IRI, ImmutableSet<IRI>> directSubClassMap;
    /**
     * This map contains each Class together with its Sub-Classes
     */
    private final ImmutableMap<IRI, ImmutableSet<IRI>> allSubClassMap;
    /**
     * Properties defined in the mapping; getObjectPropertyUsages and getDataPropertyUsages answer
     * only for these.
     */
    private final ImmutableSet<IRI> rdfProperties;

    /**
     * Read only by directSubClassesOf, while the constructor fills directSubClassMap.
     */
    private final ClassifiedTBox classifiedTBox;

    private final CoreSingletons coreSingletons;
    private final GeneralStructuralAndSemanticIQOptimizer optimizer;
    private final TermFactory termFactory;
    private final IntermediateQueryFactory iqFactory;
    private final FunctionSymbolFactory2 biFunctionSymbolFactory;
    private final FunctionSymbolFactory functionSymbolFactory;
    private final TypeFactory typeFactory;

    /**
     * Cluster to the property IRIs whose definitions yield that cluster for the subject, plus the
     * IRIs of every cluster compatible with it. It is read when usages are built for a class or a
     * bare cluster.
     */
    private final ImmutableMultimap<Cluster, IRI> propertyClusterMultimap;
    /**
     * Cluster to class IRIs, built and widened the same way; templateClassesOf reads it to find
     * candidate classes for a template.
     */
    private final ImmutableMultimap<Cluster, IRI> classClusterMultimap;

    /**
     * Applied to an id or value term inside filters so they can compare its lexical string; it is
     * created for the abstract object RDF type.
     */
    private final FunctionSymbol lexExtractFunctionSymbol;
    private final AtomFactory atomFactory;
    private final SubstitutionFactory substitutionFactory;
    private final QueryTransformerFactory queryTransformerFactory;
    /**
     * Used by iriClusterOf to turn Ontop blank node labels into Commons RDF blank nodes, so IRIs
     * and blank nodes fit in one set type.
     */
    private final RDF rdfFactory;
    /**
     * A term counts toward an IRI-set or any cluster only when its inferred type is this one. It
     * must be set before the constructor calls clusterMultimap, which reaches iriClusterOf and
     * anyClusterOf.
     */
    private final ObjectRDFType abstractObjectRDFType;

    /**
     * Field order matters here. rdfClasses must come before directSubClassMap, and
     * directSubClassMap before buildSubClassMap. rdfFactory and abstractObjectRDFType must come
     * before the clusterMultimap calls, because each step reads fields set by earlier ones.
     * termFactory and the other factories are assigned later, so nothing the constructor runs
     * before them may use them.
     */
    public SemanticIndex(Mapping mapping, ClassifiedTBox classifiedTBox, OptimizationSingletons optimizationSingletons,
                         GeneralStructuralAndSemanticIQOptimizer optimizer) {
        this.mapping = mapping;
        this.coreSingletons = optimizationSingletons.getCoreSingletons();
        this.optimizer = optimizer;
        this.atomFactory = coreSingletons.getAtomFactory();
        this.rdfFactory = new RDF4J();
        // Keeps triple predicates only. If several exist, findAny picks one of them, and a quad
        // predicate is never chosen.
        this.rdfAtomPredicate = mapping.getRDFAtomPredicates().stream()
                .filter(predicate -> {
                    if (predicate.getArity() == 3) {
                        return true;
                    }
                    return false;
                })
                .findAny();

        // Both sets fall back to empty when no triple predicate exists, which turns every later
        // class and property lookup into an empty answer.
        this.rdfClasses = rdfAtomPredicate.map(mapping::getRDFClasses).orElseGet(ImmutableSet::of);
        this.rdfProperties = rdfAtomPredicate.map(mapping::getRDFProperties).orElseGet(ImmutableSet::of);

        this.classifiedTBox = classifiedTBox;
        // Keys are exactly rdfClasses. Values come from the TBox and may name classes that the
        // mapping does not define.
        this.directSubClassMap = rdfClasses.stream().collect(ImmutableCollectors.toMap(
                Function.identity(),
                this::directSubClassesOf
        ));
        // Must follow the assignment of directSubClassMap, which addSubClassClosure reads.
        this.allSubClassMap = buildSubClassMap();
        this.queryCache = new ConcurrentHashMap<>();
        this.objectPropertyUsageCache = new ConcurrentHashMap<>();
        this.dataPropertyUsageCache = new ConcurrentHashMap<>();
        // Synchronized: the lookups lock per class IRI, so different classes reach a table at once.
        this.objectPropertyAtomCache = Tables.synchronizedTable(HashBasedTable.create());
        this.dataPropertyAtomCache = Tables.synchronizedTable(HashBasedTable.create());
        this.typeFactory = coreSingletons.getTypeFactory();
        this.abstractObjectRDFType = typeFactory.getAbstractObjectRDFType();

        // Each mapped property is listed under every cluster that extractClusters finds for the
        // subject of its definition; properties without a definition are skipped.
        ImmutableMultimap<Cluster, IRI> propertyClusterMultimap = rdfAtomPredicate.map(predicate -> clusterMultimap(
                mapping.getRDFProperties(predicate),
                iri -> mapping.getRDFPropertyDefinition(predicate, iri)
        )).orElseGet(ImmutableMultimap::of);

        ImmutableMultimap<Cluster, IRI> classClusterMultimap = rdfAtomPredicate.map(predicate -> clusterMultimap(
                mapping.getRDFClasses(predicate),
                iri -> mapping.getRDFClassDefinition(predicate, iri)
        )).orElseGet(ImmutableMultimap::of);

        this.termFactory = coreSingletons.getTermFactory();
        this.iqFactory = coreSingletons.getIQFactory();
        this.substitutionFactory = coreSingletons.getSubstitutionFactory();
        // Supplies the lex-extract, has-template and not-created-from-constant-or-template symbols
        // that the filter builders below rely on.
        this.biFunctionSymbolFactory = new FunctionSymbolFactory2(coreSingletons);
        this.functionSymbolFactory = coreSingletons.getFunctionSymbolFactory();

        this.lexExtractFunctionSymbol = biFunctionSymbolFactory.createLexExtractFunctionSymbol(
                coreSingletons.getTypeFactory().getAbstractObjectRDFType()
        );

        this.queryTransformerFactory = coreSingletons.getQueryTransformerFactory();

        // Distinct clusters from properties and classes together, copied into a list so that pairs
        // can be enumerated by index.
        ImmutableList<Cluster> clusters = ImmutableList.copyOf(Sets.union(
                propertyClusterMultimap.keySet(),
                classClusterMultimap.keySet()
        ));

        // Tests every unordered pair once (second index above the first) and emits it in both
        // directions. Example: clusters [T1, T2, S] where only T1 and S are compatible give the
        // entries T1→S and S→T1, so T2 gets no partner.
        ImmutableMultimap<Cluster, Cluster> clusterPairs = IntStream.range(0, clusters.size()).boxed().flatMap(i -> {
            Cluster c1 = clusters.get(i);
            return IntStream.range(i + 1, clusters.size()).mapToObj(clusters::get)
                    .filter(c -> c1.compatibleWith(c, coreSingletons))
                    .flatMap(c -> Stream.of(
                            Maps.immutableEntry(c1, c),
                            Maps.immutableEntry(c, c1)
                    ));
        }).collect(ImmutableCollectors.toMultimap());

        // The pairs come from the union of both key sets. A cluster seen only among classes can
        // therefore still receive property IRIs from a compatible property cluster, and a
        // property-only cluster can receive class IRIs.
        this.propertyClusterMultimap = combineClusterMultimaps(clusterPairs, propertyClusterMultimap);
        this.classClusterMultimap = combineClusterMultimaps(clusterPairs, classClusterMultimap);
    }

    /**
     * Transitive closure of directSubClassMap for every mapped class, where each set also contains
     * the class itself.
     */
    private ImmutableMap<IRI, ImmutableSet<IRI>> buildSubClassMap() {
        ConcurrentHashMap<IRI, ImmutableSet<IRI>> subClassesMap = new ConcurrentHashMap<>();
        for (IRI iri : rdfClasses) {
            addSubClassClosure(iri, subClassesMap);
        }
        return ImmutableMap.copyOf(subClassesMap);
    }

    /**
     * Builds the closure for iri recursively. Example: with A→{B} and B→{C}, A first gets {A, B};
     * then B's closure {B, C} is built and merged, giving {A, B, C}. A direct subclass outside
     * rdfClasses stays in the set but is not expanded. Because iri is stored before the loop, a
     * later containsKey check finds it and does not recurse into it again.
     */
    private void addSubClassClosure(IRI iri, ConcurrentHashMap<IRI, ImmutableSet<IRI>> subClassesMap) {
        // iri must be a key of directSubClassMap. The callers pass only members of rdfClasses, or
        // subclasses that passed the containsKey check below.
        subClassesMap.put(iri, ImmutableSet.copyOf(Sets.union(ImmutableSet.of(iri), directSubClassMap.get(iri))));
        // Each mapped subclass's own closure is built first, once, and added to this class's set.
        for (IRI subClass : directSubClassMap.get(iri)) {
            if (directSubClassMap.containsKey(subClass)) {
                if (!subClassesMap.containsKey(subClass)) {
                    addSubClassClosure(subClass, subClassesMap);
                }
                // Re-reads this class's current set on each pass, so merges from earlier
                // subclasses are kept.
                subClassesMap.put(iri, ImmutableSet.copyOf(Sets.union(subClassesMap.get(iri), subClassesMap.get(subClass))));
            }
        }

    }

    /**
     * For each IRI that has a definition, pairs every cluster of that definition's subject with
     * the IRI. A definition that yields no cluster contributes no entry.
     */
    private ImmutableMultimap<Cluster, IRI> clusterMultimap(
            ImmutableSet<IRI> iris,
            Function<IRI, Optional<IQ>> getDef
    ) {
        return iris.stream()
                .flatMap(iri -> getDef.apply(iri)
                        .map(this::extractClusters)
                        .map(Collection::stream)
                        .stream()
                        .flatMap(e -> e.map(c -> Maps.immutableEntry(c, iri))))
                .collect(ImmutableCollectors.toMultimap());
    }

    /**
     * Performs the same pairing that the constructor computes inline: each compatible unordered
     * pair, emitted in both directions.
     */
    private ImmutableMultimap<Cluster, Cluster> clusterPairs(ImmutableList<Cluster> clusters) {
        return IntStream.range(0, clusters.size()).boxed().flatMap(i -> {
            Cluster c1 = clusters.get(i);
            return IntStream.range(i + 1, clusters.size()).mapToObj(clusters::get)
                    .filter(c -> c1.compatibleWith(c, coreSingletons))
                    .flatMap(c -> Stream.of(
                            Maps.immutableEntry(c1, c),
                            Maps.immutableEntry(c, c1)
                    ));
        }).collect(ImmutableCollectors.toMultimap());
    }

    /**
     * Keeps every original entry and adds, for each pair (a, b), b's IRIs under a. Example: {T1:
     * [p], S: [q]} with pairs T1↔S becomes {T1: [p, q], S: [q, p]}. distinct drops the repeats
     * that arise when both clusters already list the same IRI.
     */
    private static ImmutableMultimap<Cluster, IRI> combineClusterMultimaps(
            ImmutableMultimap<Cluster, Cluster> clusterPairs,
            ImmutableMultimap<Cluster, IRI> clusterMultimap
    ) {
        return Stream.concat(
                        clusterMultimap.entries().stream(),
                        clusterPairs.entries().stream().flatMap(e -> clusterMultimap.get(e.getValue()).stream()
                                .map(iri -> Maps.immutableEntry(e.getKey(), iri))))
                .distinct()
                .collect(ImmutableCollectors.toMultimap());
    }

    /**
     * Answers only for classes mapped under the triple predicate. The IRI is wrapped in a cluster
     * key, so class lookups share queryCache and buildNode with cluster lookups.
     */
    @Override
    public final Optional<ClassUsage> getClassUsage(IRI iri) {
        if (rdfClasses.contains(iri) && !rdfAtomPredicate.isEmpty()) {
            return getClassUsage(new IriClusterKeyImpl(iri));
        }
        return Optional.empty();
    }

    @Override
    public final Optional<ClassUsage> getClassUsage(ClusterKey clusterKey) {
        if (rdfAtomPredicate.isEmpty()) {
            return Optional.empty();
        }
        // buildNode runs inside computeIfAbsent, so it must not write to queryCache, since
        // ConcurrentHashMap forbids that for the mapping function. Nothing on its build path calls
        // getClassUsage.
        synchronized (clusterKey) {
            return queryCache.computeIfAbsent(clusterKey, this::buildNode);
        }
    }

    @Override
    public final ImmutableSet<ObjectPropertyUsage> getObjectPropertyUsages(IRI property) {
        // An unmapped property gets an empty set without touching the cache; a mapped one computes
        // its usages once through objectPropertyUsagesOf.
        if (rdfProperties.contains(property) && !rdfAtomPredicate.isEmpty()) {
            synchronized (property) {
                return objectPropertyUsageCache.computeIfAbsent(property, this::objectPropertyUsagesOf);
            }
        }
        return ImmutableSet.of();
    }

    @Override
    public final ImmutableSet<DataPropertyUsage> getDataPropertyUsages(IRI property) {
        // Mirrors getObjectPropertyUsages, but for data usages.
        if (rdfProperties.contains(property) && !rdfAtomPredicate.isEmpty()) {
            synchronized (property) {
                return dataPropertyUsageCache.computeIfAbsent(property, this::dataPropertyUsagesOf);
            }
        }
        return ImmutableSet.of();
    }

    /**
     * Uses objectUsages as the per-subject extractor; the type filter narrows the wildcard-typed
     * set to object usages.
     */
    private ImmutableSet<ObjectPropertyUsage> objectPropertyUsagesOf(IRI property) {
        return extractUsages(property, this::objectUsages).stream()
                .filter(p -> p instanceof ObjectPropertyUsage)
                .map(p -> (ObjectPropertyUsage) p)
                .collect(ImmutableCollectors.toSet());
    }

    /**
     * collectUsages yields only data usages, from datatype and literal rules; the filter casts
     * them to the data usage type.
     */
    private ImmutableSet<DataPropertyUsage> dataPropertyUsagesOf(IRI property) {
        return extractUsages(property, this::collectUsages).stream()
                .filter(p -> p instanceof DataPropertyUsage)
                .map(p -> (DataPropertyUsage) p)
                .collect(ImmutableCollectors.toSet());
    }

    /**
     * Precondition: rdfAtomPredicate is present, which both public callers check first. A property
     * without a definition yields an empty set.
     */
    private ImmutableSet<? extends PropertyUsage> extractUsages(
            IRI property,
            SubjectExtractor subjectExtractor
    ) {
        return mapping.getRDFPropertyDefinition(rdfAtomPredicate.orElseThrow(), property)
                .map(iq -> extractUsages(
                        property,
                        iq,
                        subjectExtractor
                ))
                .orElse(ImmutableSet.of());
    }

    /**
     * Each cluster of the property's own subject becomes a separate subject entry. Its rules list
     * only this property, not the IRIs of compatible clusters. The extractor runs once per cluster
     * and joins no class definition.
     */
    private ImmutableSet<? extends PropertyUsage> extractUsages(
            IRI property,
            IQ iq,
            SubjectExtractor subjectExtractor
    ) {
        ImmutableMap<Cluster, ImmutableSet<IRI>> extractRules = extractClusters(iq).stream()
                .collect(ImmutableCollectors.toMap(
                        e -> e,
                        e -> ImmutableSet.of(property)
                ));

        // Identity combiner: the property tree keeps only its subject-cluster filter.
        IqCombiner combiner = (tree, variable, atom, iri) -> tree;

       // Merging into one set collapses equal usages that come from different subject clusters.
       return extractRules.entrySet().stream()
                .flatMap(e -> subjectExtractor.extract(
                        new ClusterEntryImpl(e.getKey()),
                        ImmutableMap.of(e.getKey(), e.getValue()),
                        combiner
                ).stream())
                .collect(ImmutableCollectors.toSet());
    }

    /**
     * Maps each subject cluster of iq to the widened property IRIs from propertyClusterMultimap;
     * buildUsage builds the same map inline.
     */
    private ImmutableMap<Cluster, ImmutableSet<IRI>> mapClustersToIris(IQ iq) {
        return extractClusters(iq).stream().collect(ImmutableCollectors.toMap(
                e -> e,
                e -> ImmutableSet.copyOf(propertyClusterMultimap.get(e))
        ));
    }

    /**
     * Class keys go through the class definition. A bare cluster key collects every property
     * associated with that cluster, with no class join. Any other key kind yields empty. The
     * cluster branch always returns a present value, even when it finds no usages.
     */
    private Optional<ClassUsage> buildNode(ClusterKey key) {
        if (key instanceof IriClusterKey) {
            IriClusterKey iriKey = (IriClusterKey) key;
            return buildClassUsage(iriKey);

        } else if (key instanceof Cluster) {
            Cluster cluster = (Cluster) key;
            // Single rule: the cluster itself with its widened property IRIs. If the multimap has
            // no entry for it, the resulting mapping has no usages.
            ImmutableMap<Cluster, ImmutableSet<IRI>> extractRules = ImmutableMap.of(cluster, ImmutableSet.copyOf(propertyClusterMultimap.get(cluster)));
            ClusterEntryImpl clusterEntry = new ClusterEntryImpl(cluster);
            IqCombiner combiner = (tree, variable, atom, iri) -> tree;
            ImmutableSet<PropertyUsage> result = buildUsages(clusterEntry, extractRules, combiner);
            return Optional.of(toMapping(clusterEntry, result));
        }
        return Optional.empty();
    }

    /**
     * A class without a definition under the triple predicate gives an empty result, which
     * queryCache then stores.
     */
    private Optional<ClassUsage> buildClassUsage(IriClusterKey iriKey) {
        ClusterEntryImpl clusterEntry = new ClusterEntryImpl(iriKey);
        return mapping.getRDFClassDefinition(rdfAtomPredicate.orElseThrow(), iriKey.iri())
                .flatMap(iq -> buildUsage(clusterEntry, iq));
    }

    /**
     * Rules come from the subject clusters of the class definition, with AnyCluster already
     * removed. Each rule lists the properties of that cluster and of its compatible clusters.
     */
    private Optional<ClassUsage> buildUsage(ClusterEntry clusterEntry, IQ iq) {
        ImmutableMap<Cluster, ImmutableSet<IRI>> extractRules = extractClusters(iq).stream().collect(ImmutableCollectors.toMap(
                c -> c,
                e -> ImmutableSet.copyOf(propertyClusterMultimap.get(e))
        ));
        // A class whose subjects form no template or IRI-set cluster has no usage at all, rather
        // than a usage with empty lists.
        if (extractRules.isEmpty()) {
            return Optional.empty();
        }

        // Joins each filtered property tree with the class definition through propertyTree, so
        // only subjects that may carry this class remain. The variable passed in is the property's
        // subject.
        IqCombiner combiner = (tree, variable, atom, iri) -> propertyTree(tree, iq, variable, atom, iri);

        ImmutableSet<PropertyUsage> result = buildUsages(clusterEntry, extractRules, combiner);

        return Optional.of(toMapping(clusterEntry, result));
    }

    /**
     * Runs the datatype, literal and object extractors over the same rules, so each property
     * definition is loaded and filtered once per extractor kind. The results are merged into one
     * set.
     */
    private ImmutableSet<PropertyUsage> buildUsages(
            ClusterEntry clusterEntry,
            ImmutableMap<Cluster, ImmutableSet<IRI>> extractRules,
            IqCombiner combiner
    ) {
        ImmutableSet<PropertyUsage> propertyUsages = collectUsages(clusterEntry, extractRules, combiner);
        ImmutableSet<ObjectPropertyUsage> objectPropertyUsages = objectUsages(clusterEntry, extractRules, combiner);

        return Stream.concat(
                propertyUsages.stream(),
                objectPropertyUsages.stream()
        ).collect(ImmutableCollectors.toSet());
    }

    private ImmutableSet<ObjectPropertyUsage> objectUsages(
            ClusterEntry clusterEntry,
            ImmutableMap<Cluster, ImmutableSet<IRI>> extractRules,
            IqCombiner combiner
    ) {
        // Each value cluster of each property becomes one object assertion.
        return extractAll(extractRules, clusterEntry, combiner, this::objectRules);
    }

    private ImmutableSet<PropertyUsage> collectUsages(
            ClusterEntry clusterEntry,
            ImmutableMap<Cluster, ImmutableSet<IRI>> extractRules,
            IqCombiner combiner
    ) {
        // Datatype rules cover non-ground values, and literal rules cover values that simplify to
        // constants. One property can therefore yield both kinds.
        ImmutableSet<DataPropertyUsage> dataPropertyUsages = extractAll(extractRules, clusterEntry, combiner, this::datatypeRules);
        ImmutableSet<DataPropertyUsage> directDataPropertyUsages = extractAll(extractRules, clusterEntry, combiner, this::literalRules);

        return Stream.concat(
                dataPropertyUsages.stream(),
                directDataPropertyUsages.stream()
        ).collect(ImmutableCollectors.toSet());
    }

    /**
     * Splits the usages into data and object lists for the mapping; each list follows the set's
     * iteration order.
     */
    private static ReformulationMapping toMapping(
            ClusterEntry clusterEntry,
            ImmutableSet<PropertyUsage> usages
    ) {
        return new ReformulationMapping(
                clusterEntry,
                usages.stream()
                        .filter(p -> p instanceof DataPropertyUsage)
                        .map(p -> (DataPropertyUsage) p)
                        .collect(ImmutableCollectors.toList()),
                usages.stream()
                        .filter(p -> p instanceof ObjectPropertyUsage)
                        .map(p -> (ObjectPropertyUsage) p)
                        .collect(ImmutableCollectors.toList())
        );
    }

    /**
     * Performs the same steps as the cluster branch of buildNode.
     */
    private Optional<ClassUsage> buildClusterUsage(Cluster cluster) {
        ImmutableMap<Cluster, ImmutableSet<IRI>> extractRules = ImmutableMap.of(cluster, ImmutableSet.copyOf(propertyClusterMultimap.get(cluster)));

        IqCombiner combiner = (tree, variable, atom, iri) -> tree;

        ClusterEntryImpl clusterEntry = new ClusterEntryImpl(cluster);
        ImmutableSet<PropertyUsage> result = buildUsages(clusterEntry, extractRules, combiner);

        return Optional.of(toMapping(clusterEntry, result));
    }

    /**
     * Walks every (cluster, property IRI) pair of the rules, loads each property's definition and
     * runs extractFromIq on it. IRIs without a definition are skipped, and equal results collapse
     * in the set.
     */
    private <T extends PropertyUsage> ImmutableSet<T> extractAll(
            ImmutableMap<Cluster, ImmutableSet<IRI>> extractRules,
            ClusterEntry clusterEntry,
            IqCombiner combiner,
            ArgumentExtractor<T> extractor) {
        return extractRules.entrySet().stream()
                // for each idCluster
                .flatMap(e -> e.getValue().stream()
                        // for each iri
                        .flatMap(iri -> rdfAtomPredicate
                                .flatMap(p -> mapping.getRDFPropertyDefinition(p, iri))
                                .stream()
                                .flatMap(q -> extractFromIq(e.getKey(), iri, q, clusterEntry, combiner, extractor))
                        ))
                .collect(ImmutableCollectors.toSet());
    }

    /**
     * Single-IRI form of the inner step of extractAll.
     */
    private <T extends PropertyUsage> Stream<T> extractStream(
            Cluster cluster,
            IRI iri,
            ClusterEntry clusterEntry,
            IqCombiner combiner,
            ArgumentExtractor<T> extractor
    ) {
        return rdfAtomPredicate
                .flatMap(p -> mapping.getRDFPropertyDefinition(p, iri))
                .stream()
                .flatMap(q -> extractFromIq(cluster, iri, q, clusterEntry, combiner, extractor));
    }

    /**
     * Precondition: the projection atom has at least three arguments, with position 0 as the
     * subject and position 2 as the object; quad atoms keep these positions. The subject is
     * filtered to the cluster, and the combiner may then join a class definition. The possible
     * definitions of the remaining tree give the candidate value terms that are handed to the
     * extractor.
     */
    private <T extends PropertyUsage> Stream<T> extractFromIq(
            Cluster cluster,
            IRI iri,
            IQ iq,
            ClusterEntry clusterEntry,
            IqCombiner combiner,
            ArgumentExtractor<T> extractor
    ) {
        Variable id = iq.getProjectionAtom().getArguments().get(0);
        Variable value = iq.getProjectionAtom().getArguments().get(2);

        VariableGenerator vGenerator = iq.getVariableGenerator();

        DistinctVariableOnlyDataAtom atom = iq.getProjectionAtom();
        // Filtering before the combiner means propertyTree receives a tree that is already
        // restricted to this subject cluster.
        IQTree idFilteredTree = combiner.combine(filterTree(cluster, iq.getTree(), id, vGenerator), id, atom, iri);

        // One term per possible definition of the object variable. These terms decide which
        // datatype, literal and object-cluster rules get built.
        ImmutableSet<ImmutableTerm> valuesFound = idFilteredTree.getPossibleVariableDefinitions().stream()
                .map(s -> s.apply(value))
                .collect(ImmutableCollectors.toSet());

        return extractor.extract(valuesFound, cluster, iri, clusterEntry, value, vGenerator, idFilteredTree, atom).stream();
    }

    /**
     * Keeps value terms of the form RDF(lexical, typeConstant) that still contain variables and
     * whose type is an RDF datatype rather than an object type. Each such term yields at most one
     * datatype usage.
     */
    private ImmutableList<DataPropertyUsage> datatypeRules(
            ImmutableSet<ImmutableTerm> valuesFound,
            Cluster cluster, IRI iri, ClusterEntry clusterEntry, Variable value, VariableGenerator vGenerator,
            IQTree idFilteredTree, DistinctVariableOnlyDataAtom atom
    ) {
        return valuesFound.stream()
                .filter(t -> t instanceof NonGroundFunctionalTerm)
                .filter(t -> t instanceof ImmutableFunctionalTerm)
                .map(t -> (ImmutableFunctionalTerm) t)
                .filter(t -> t.getFunctionSymbol() instanceof RDFTermFunctionSymbol)
                .map(t -> t.getTerm(1))
                .filter(t -> t instanceof RDFTermTypeConstant)
                .map(t -> ((RDFTermTypeConstant) t).getRDFTermType())
                .filter(t -> t instanceof RDFDatatype)
                .map(t -> (RDFDatatype) t)
                .flatMap(t ->
                        datatypeUsage(
                                cluster, iri, clusterEntry,
                                value, vGenerator, idFilteredTree, t, atom
                        ).stream()
                ).collect(ImmutableCollectors.toList());
    }

    /**
     * Handles values that simplify to RDF literal constants. Example: constants a and b typed
     * xsd:string and 1 typed xsd:integer form two groups. This gives one literal usage for
     * xsd:string with {a, b} and one for xsd:integer with {1}.
     */
    private ImmutableList<DataPropertyUsage> literalRules(
            ImmutableSet<ImmutableTerm> valuesFound,
            Cluster cluster, IRI iri, ClusterEntry clusterEntry, Variable value, VariableGenerator vGenerator,
            IQTree idFilteredTree, DistinctVariableOnlyDataAtom atom
    ) {
        // Simplify the terms
        ImmutableSet<RDFLiteralConstant> literals = valuesFound.stream().map(ImmutableTerm::simplify)
                .filter(t -> t instanceof RDFLiteralConstant)
                .map(t -> (RDFLiteralConstant) t)
                .collect(ImmutableCollectors.toSet());
        // Cluster Values
        ImmutableMap<RDFDatatype, ImmutableSet<RDFLiteralConstant>> literalsByType = ImmutableMap.copyOf(
                literals.stream().collect(
                        Collectors.groupingBy(RDFLiteralConstant::getType, Collectors.mapping(
                                Function.identity(),
                                ImmutableCollectors.toSet()
                        )))
        );

        // Each group yields at most one usage; buildRule drops it when its filtered tree is empty.
        return literalsByType.entrySet().stream()
                .flatMap(t ->
                        literalUsage(
                                cluster, iri, clusterEntry,
                                value, vGenerator, idFilteredTree, t.getKey(), t.getValue(),
                                atom
                        ).stream()
                ).collect(ImmutableCollectors.toList());
    }

    /**
     * Returns null unless t is RDF(lexical, typeConstant) with an RDF datatype as the type. These
     * are the same checks as the chain in datatypeRules, minus the non-ground test.
     */
    private static RDFDatatype extractDatatype(ImmutableTerm t) {
        if (!(t instanceof ImmutableFunctionalTerm)) {
            return null;
        }
        ImmutableFunctionalTerm function = (ImmutableFunctionalTerm) t;
        if (!(function.getFunctionSymbol() instanceof RDFTermFunctionSymbol)) {
            return null;
        }
        if (!(function.getTerm(1) instanceof RDFTermTypeConstant)) {
            return null;
        }
        RDFTermType rdfTermType = ((RDFTermTypeConstant) function.getTerm(1)).getRDFTermType();
        if (!(rdfTermType instanceof RDFDatatype)) {
            return null;
        }
        return (RDFDatatype) rdfTermType;
    }

    /**
     * Builds the same literal filter as literalUsage over tree. For literals {a, b} the filter is
     * (lex(value) = a and type(a) = datatype) or (lex(value) = b and type(b) = datatype). When the
     * literals were grouped by that datatype, each type equality compares two equal constants. An
     * empty set throws IllegalArgumentException.
     */
    private IQTree literalFilterTree(
            RDFDatatype datatype,
            ImmutableSet<RDFLiteralConstant> filters,
            IQTree tree,
            Variable value,
            VariableGenerator vGenerator
    ) {
        ImmutableFunctionalTerm lexFunctionalTerm = termFactory.getImmutableFunctionalTerm(
                lexExtractFunctionSymbol,
                value
        );

        RDFTermTypeConstant termType = termFactory.getRDFTermTypeConstant(datatype);

        ImmutableExpression literalFilter = termFactory.getDisjunction(filters.stream()
                .map(l -> termFactory.getConjunction(Stream.of(
                        termFactory.getStrictEquality(
                                termFactory.getDBStringConstant(l.getValue()),
                                lexFunctionalTerm
                        ),
                        termFactory.getStrictEquality(
                                termFactory.getRDFTermTypeConstant(l.getType()),
                                termType
                        )
                )).orElseThrow(() -> new IllegalArgumentException("Was expecting a lexical value and type equality")))
        ).orElseThrow(() -> new IllegalArgumentException("Was not expecting an empty cluster"));

        // Normalizing lets a filter that contradicts the tree collapse it to an empty tree.
        return iqFactory.createUnaryIQTree(iqFactory.createFilterNode(literalFilter), tree)
                .normalizeForOptimization(vGenerator);
    }

    /**
     * Builds a query for triples (s, iri, o) whose subject s also has some rdf:type triple.
     * DefinitionQueryMerger then combines it with the class definition iq and with the filtered
     * property query, and the optimized tree is returned. The value parameter holds the property's
     * subject variable here.
     */
    private IQTree propertyTree(
            IQTree iriFilteredTree,
            IQ iq,
            Variable value,
            DistinctVariableOnlyDataAtom atom,
            IRI iri
    ) {
        IQ iriPredicateQuery = iqFactory.createIQ(
                atom,
                iriFilteredTree
        );

        AtomPredicate predicate = iq.getProjectionAtom().getPredicate();

        // The class variable gets a random UUID name so that it cannot clash with any variable of
        // the atom.
        IRIConstant rdfType = termFactory.getConstantIRI(it.unibz.inf.ontop.model.vocabulary.RDF.TYPE);
        Variable classVariable = termFactory.getVariable(UUID.randomUUID().toString());
        // Triple predicates take (s, rdf:type, c); any other arity gets a fourth fresh variable
        // for the extra position.
        ImmutableList<NonFunctionalTerm> arguments = predicate.getArity() == 3 ?
                ImmutableList.of(value, rdfType, classVariable) :
                ImmutableList.of(value, rdfType, classVariable, termFactory.getVariable(UUID.randomUUID().toString()));
        IntensionalDataNode typeNode = iqFactory.createIntensionalDataNode(
                atomFactory.getDataAtom(
                        predicate,
                        arguments
                ));

        IRIConstant iriConstant = termFactory.getConstantIRI(iri);
        ImmutableList<Variable> atomArguments = atom.getArguments();
        // Copies the atom's variables but fixes position 1, the predicate, to the property IRI.
        ImmutableList<NonFunctionalTerm> derivedArguments = IntStream.range(0, atomArguments.size()).mapToObj(
                i -> {
                    if (i == 1) {
                        return iriConstant;
                    } else {
                        return (NonFunctionalTerm) atomArguments.get(i);
                    }
                }
        ).collect(ImmutableCollectors.toList());

        IntensionalDataNode intensionalDataNode = iqFactory.createIntensionalDataNode(
                atomFactory.getDataAtom(
                        atom.getPredicate(),
                        derivedArguments
                )
        );

        // The substitution binds the atom's predicate variable back to the IRI, so the tree
        // projects the same variables as the atom.
        UnaryIQTree propertyTree = iqFactory.createUnaryIQTree(
                iqFactory.createConstructionNode(
                        atom.getVariables(),
                        substitutionFactory.getSubstitution(atomArguments.get(1), iriConstant)
                ),
                iqFactory.createNaryIQTree(
                        iqFactory.createInnerJoinNode(),
                        ImmutableList.of(
                                typeNode,
                                intensionalDataNode
                        )
                ));

        IQ subsumed = iqFactory.createIQ(atom, propertyTree);

        // The returned tree replaces the id-filtered tree in every later datatype, literal and
        // object filter for this class.
        return optimizeWith(iq, iriPredicateQuery, subsumed).getTree();
    }

    /**
     * One assertion per cluster among the value terms: each template, at most one IRI set and at
     * most one AnyCluster. Each assertion filters the object variable to its cluster and records
     * whether the object was proven single-valued.
     */
    private ImmutableList<ObjectPropertyUsage> objectRules(
            ImmutableSet<ImmutableTerm> valuesFound,
            Cluster cluster, IRI iri, ClusterEntry clusterEntry, Variable value, VariableGenerator vGenerator,
            IQTree idFilteredTree,
            DistinctVariableOnlyDataAtom atom
    ) {
        return clusterStream(valuesFound)
                .map(filter -> {
                    IQTree filteredTree = filterTree(filter, idFilteredTree, value, vGenerator);
                    IQ filteredIq = iqFactory.createIQ(atom, filteredTree);
                    return new ReformulationAssertion(
                            cluster, iri, filter, clusterEntry, false,
                            filteredIq, buildOptionalIndex(filteredIq, atom.getTerm(2), vGenerator), ClusterSummary.empty()
                    );
                })
                .collect(ImmutableCollectors.toList());
    }

    /**
     * Every call here passes a class definition, a second definition query and the query to
     * rewrite, in that order.
     */
    private IQ optimizeWith(IQ classDefinition, IQ propertyDefinition, IQ query) {
        return new DefinitionQueryMerger(classDefinition, propertyDefinition, coreSingletons).optimize(query);
    }

    /**
     * Language-tagged datatypes filter on LANG(value) equal to the tag, and all others on
     * DATATYPE(value) equal to the datatype IRI. No literal set is recorded, and the rule is not
     * marked as literal.
     */
    private Optional<DataPropertyUsage> datatypeUsage(
            Cluster cluster, IRI iri, ClusterEntry clusterEntry, Variable value, VariableGenerator vGenerator,
            IQTree idFilteredTree, RDFDatatype datatype, DistinctVariableOnlyDataAtom atom
    ) {
        ImmutableExpression dataFilter = datatype.getLanguageTag()
                .map(l -> languageEquality(value, l))
                .orElseGet(() -> datatypeEquality(value, datatype));

        // Normalization may declare the tree empty, which makes buildRule return nothing.
        IQTree datatypeTree = iqFactory.createUnaryIQTree(iqFactory.createFilterNode(dataFilter), idFilteredTree)
                .normalizeForOptimization(vGenerator);

        return buildRule(cluster, iri, clusterEntry, vGenerator, datatype, datatypeTree, null, atom, false);
    }

    /**
     * Restricts the value to the given literals of this datatype. The rule keeps the literal set
     * and is marked as literal.
     */
    private Optional<DataPropertyUsage> literalUsage(
            Cluster cluster, IRI iri,
            ClusterEntry clusterEntry, Variable value, VariableGenerator vGenerator,
            IQTree idFilteredTree, RDFDatatype datatype,
            ImmutableSet<RDFLiteralConstant> filters, DistinctVariableOnlyDataAtom atom
    ) {
        ImmutableFunctionalTerm lexFunctionalTerm = termFactory.getImmutableFunctionalTerm(
                lexExtractFunctionSymbol,
                value
        );

        RDFTermTypeConstant termType = termFactory.getRDFTermTypeConstant(datatype);

        // Two conjuncts per literal, so getConjunction is always present. Only an empty literal
        // set makes the disjunction throw, and grouping in literalRules never produces one.
        ImmutableExpression literalFilter = termFactory.getDisjunction(filters.stream()
                .map(l -> termFactory.getConjunction(Stream.of(
                        termFactory.getStrictEquality(
                                termFactory.getDBStringConstant(l.getValue()),
                                lexFunctionalTerm
                        ),
                        termFactory.getStrictEquality(
                                termFactory.getRDFTermTypeConstant(l.getType()),
                                termType
                        )
                )).orElseThrow(() -> new IllegalArgumentException("Was expecting a lexical value and type equality")))
        ).orElseThrow(() -> new IllegalArgumentException("Was not expecting an empty cluster"));

        IQTree literalFilteredTree = iqFactory.createUnaryIQTree(iqFactory.createFilterNode(literalFilter), idFilteredTree)
                .normalizeForOptimization(vGenerator);

        return buildRule(cluster, iri, clusterEntry, vGenerator, datatype, literalFilteredTree, filters, atom, true);
    }

    /**
     * An empty tree means the filter excluded every possible value, so no rule is built. literals
     * is null for datatype rules.
     */
    private Optional<DataPropertyUsage> buildRule(
            Cluster cluster, IRI iri, ClusterEntry clusterEntry, VariableGenerator vGenerator,
            RDFDatatype datatype, IQTree literalFilteredTree, ImmutableSet<RDFLiteralConstant> literals,
            DistinctVariableOnlyDataAtom atom, boolean isLiteral
    ) {
        IQ result = iqFactory.createIQ(atom, literalFilteredTree);

        // Checks only what normalization has already declared; no further optimization runs at
        // this point.
        if (result.getTree().isDeclaredAsEmpty()) {
            return Optional.empty();
        }

        return Optional.of(new ReformulationRule(
                cluster,
                iri,
                datatype,
                clusterEntry,
                result,
                literals,
                buildOptionalIndex(result, atom.getTerm(2), vGenerator),
                ClusterSummary.empty(),
                isLiteral
        ));
    }

    /**
     * Same construction as the lambda in objectRules, except that the filter is applied to the id
     * argument given by the caller.
     */
    private ReformulationAssertion buildAssertion(
            Cluster cluster, IRI iri, ClusterEntry clusterEntry, Variable id, VariableGenerator vGenerator,
            IQTree idFilteredTree, Cluster filter, DistinctVariableOnlyDataAtom atom) {

        IQTree filteredTree = filterTree(filter, idFilteredTree, id, vGenerator);
        IQ filteredIq = iqFactory.createIQ(atom, filteredTree);
        return new ReformulationAssertion(
                cluster, iri, filter, clusterEntry, false,
                filteredIq,
                buildOptionalIndex(filteredIq, atom.getTerm(2), vGenerator),
                ClusterSummary.empty()
        );
    }

    /**
     * Template clusters filter the lexical form on the template, and IRI-set clusters on equality
     * with one of the set's strings. Every other cluster kind filters on values built neither from
     * a constant nor from a template. Normalizing lets an impossible filter collapse the tree to
     * empty.
     */
    private IQTree filterTree(Cluster idCluster, IQTree tree, Variable id, VariableGenerator vGenerator) {
        ImmutableExpression expression = idCluster instanceof TemplateCluster ? templateFilter((TemplateCluster) idCluster, id) :
                idCluster instanceof IriSetCluster ? constantFilter((IriSetCluster) idCluster, id) :
                        anyFilter(id);

        IQTree idFilterTree = iqFactory.createUnaryIQTree(iqFactory.createFilterNode(expression), tree);
        return idFilterTree.normalizeForOptimization(vGenerator);
    }

    private ImmutableExpression templateFilter(TemplateCluster templateCluster, Variable id) {
        return termFactory.getImmutableExpression(
                biFunctionSymbolFactory.createHasTemplateFunctionSymbol(templateCluster.template()),
                termFactory.getImmutableFunctionalTerm(lexExtractFunctionSymbol, id)
        );
    }

    /**
     * Example: a set {i1, i2} gives lex(id) = i1 or lex(id) = i2, using each IRI string. Members
     * that are not IRIs are cast to RDF4J blank nodes and contribute their ID, which matches the
     * blank nodes that iriClusterOf creates. An empty set throws.
     */
    private ImmutableExpression constantFilter(IriSetCluster idCluster, Variable id) {
        ImmutableFunctionalTerm lexicalTerm = termFactory.getImmutableFunctionalTerm(lexExtractFunctionSymbol, id);
        return termFactory.getDisjunction(idCluster.iris().stream()
                .map(c -> c instanceof IRI ? ((IRI) c).getIRIString() : ((RDF4JBlankNode) c).asValue().getID())
                .map(termFactory::getDBStringConstant)
                .map(c -> termFactory.getStrictEquality(c, lexicalTerm))
        ).orElseThrow(() -> new IllegalArgumentException("Was not expecting an empty cluster"));
    }

    /**
     * Keeps only ids whose lexical value is neither a constant nor produced by a template, which
     * matches what anyClusterOf accepts.
     */
    private ImmutableExpression anyFilter(Variable id) {
        return termFactory.getImmutableExpression(
                biFunctionSymbolFactory.getNotCreatedFromConstantOrTemplateFunctionSymbol(),
                termFactory.getImmutableFunctionalTerm(lexExtractFunctionSymbol, id)
        );
    }

    /**
     * Applies and normalizes the same DATATYPE or LANG filter that datatypeUsage builds inline.
     */
    private IQTree datatypeFilterTree(
            RDFDatatype datatype, IQTree idFilteredTree, Variable value, VariableGenerator vGenerator) {
        ImmutableExpression dataFilter = datatype.getLanguageTag()
                .map(l -> languageEquality(value, l))
                .orElseGet(() -> datatypeEquality(value, datatype));

        IQTree datatypeTree = iqFactory.createUnaryIQTree(iqFactory.createFilterNode(dataFilter), idFilteredTree);
        return datatypeTree.normalizeForOptimization(vGenerator);
    }

    /**
     * DATATYPE(value) = datatype IRI, using the SPARQL function symbol of arity one.
     */
    private ImmutableExpression datatypeEquality(Variable value, RDFDatatype datatype) {
        return termFactory.getStrictEquality(
                termFactory.getImmutableFunctionalTerm(
                        functionSymbolFactory.getRequiredSPARQLFunctionSymbol("DATATYPE", 1),
                        value
                ),
                termFactory.getConstantIRI(datatype.getIRI())
        );
    }

    /**
     * LANG(value) compared with the full language tag, written as an xsd:string literal.
     */
    private ImmutableExpression languageEquality(Variable value, LanguageTag languageTag) {
        return termFactory.getStrictEquality(
                termFactory.getImmutableFunctionalTerm(
                        functionSymbolFactory.getRequiredSPARQLFunctionSymbol("LANG", 1),
                        value
                ),
                termFactory.getRDFLiteralConstant(languageTag.getFullString(), XSD.STRING)
        );
    }

    /**
     * The index carries the value 1 only when isSingleValued proves the term single-valued;
     * otherwise it carries only its first argument, 0.
     */
    private ReformulationNode buildOptionalIndex(IQ iq, Variable term, VariableGenerator vGenerator) {
        return isSingleValued(iq, term, vGenerator)
                .map(i -> (ReformulationNode) new OptionalIndex(0, i))
                .orElseGet(() -> new OptionalIndex(0));
    }

    /**
     * Proves single-valuedness with a self-join. The term and every non-projected variable are
     * renamed fresh, while the other projected variables stay shared. The join keeps row pairs
     * that agree on the shared variables but differ on the term. Example: projection (s, p, o)
     * with term o renames o to o1 and asks for rows with the same s and p but o different from o1.
     * If that is empty, each (s, p) has one o and Optional.of(1) is returned.
     */
    private Optional<Integer> isSingleValued(IQ iq, Variable term, VariableGenerator vGenerator) {
        IQTree iqTree = iq.getTree();
        ImmutableSet<Variable> iqVariables = iqTree.getVariables();
        InjectiveSubstitution<Variable> renamingSubstitution = iqTree.getKnownVariables().stream()
                .filter(v -> !iqVariables.contains(v) || v.equals(term))
                .collect(substitutionFactory.toFreshRenamingSubstitution(vGenerator));
        IQ renamedIq = queryTransformerFactory.createRenamer(renamingSubstitution).transform(iq);

        ImmutableExpression disequalityCondition = termFactory.getDBNot(
                termFactory.getStrictEquality(term, renamingSubstitution.get(term))
        );

        IQ query = iqFactory.createIQ(
                iq.getProjectionAtom(),
                iqFactory.createUnaryIQTree(
                        iqFactory.createConstructionNode(iqVariables),
                        iqFactory.createNaryIQTree(
                                iqFactory.createInnerJoinNode(disequalityCondition),
                                ImmutableList.of(
                                        iqTree,
                                        renamedIq.getTree()
                                )
                        )));


        // Only a declared-empty tree counts as proof. An empty Optional therefore means the term
        // was not proven single-valued, not that it is multi-valued.
        IQTree optimized = optimizer.optimize(query).getTree();
        return optimized.isDeclaredAsEmpty() ? Optional.of(1) : Optional.empty();
    }

    /**
     * Finds the clusters of the subject over all possible definitions and drops AnyCluster. It
     * returns the template clusters, plus the IRI set if that set survives restriction to them.
     */
    private ImmutableSet<Cluster> extractClusters(IQ iq) {
        Variable id = iq.getProjectionAtom().getArguments().get(0);
        // Only position 0 of the projection atom is inspected, so object positions never add
        // clusters here.
        ImmutableSet<Cluster> idClusters = clusterStream(iq.getTree().getPossibleVariableDefinitions().stream()
                .map(s -> s.get(id))
                .collect(ImmutableSet.toImmutableSet())
        ).filter(c -> !(c instanceof AnyCluster))
                .collect(ImmutableCollectors.toSet());

        ImmutableSet<Cluster> templateIdClusters = idClusters.stream()
                .filter(c -> !(c instanceof IriSetCluster))
                .collect(ImmutableCollectors.toSet());

        // No template cluster was found, so at most the IRI set remains.
        if (templateIdClusters.isEmpty()) {
            return idClusters;
        }
        // Reached only when no IRI set is present, which means every cluster here is a template
        // cluster.
        if (templateIdClusters.equals(idClusters)) {
            return templateIdClusters;
        }
        // Mixed case: clusterStream yields at most one IRI set. That set is narrowed by chaining
        // restrictTo across every template cluster. As soon as one intersection is empty, the
        // IRI set is dropped. The reduce combiner throws, so this stream must stay sequential.
        Stream<Cluster> associatedConstants = idClusters.stream()
                .filter(c -> c instanceof IriSetCluster)
                .map(c -> (IriSetCluster) c)
                .flatMap(iriSet -> templateIdClusters.stream()
                        .filter(c -> c instanceof TemplateCluster)
                        .map(c -> (TemplateCluster) c)
                        .reduce(Optional.of(iriSet),
                                (optional, template) -> optional.flatMap(current -> current.restrictTo(template, coreSingletons)),
                                (left, right) -> { throw new RuntimeException("Not in //"); }).stream());

        // Example: with one IRI set and two templates, if restricting to the first template leaves
        // no IRI, the result holds only the two template clusters.
        return Stream.concat(templateIdClusters.stream(), associatedConstants).collect(ImmutableSet.toImmutableSet());
    }

    /**
     * Order: template clusters (one per template term, with no deduplication), then at most one
     * IRI-set cluster collecting every object constant, then at most one AnyCluster.
     */
    private Stream<Cluster> clusterStream(ImmutableSet<? extends ImmutableTerm> terms) {
        return Stream.concat(Stream.concat(templateClusters(terms.stream()), iriClusterOf(terms).stream()),
                anyClusterOf(terms).stream());
    }

    /**
     * A term matches when it is RDF(t, type) and t is a function term whose symbol is an object
     * string template. Each match becomes a cluster over that template symbol.
     */
    private Stream<TemplateCluster> templateClusters(Stream<? extends ImmutableTerm> terms) {
        return terms.flatMap(id -> Optional.of(id)
                .filter(i -> i instanceof ImmutableFunctionalTerm)
                .map(i -> (ImmutableFunctionalTerm) i)
                .filter(i -> i.getFunctionSymbol() instanceof RDFTermFunctionSymbol)
                .map(i -> (ImmutableTerm) i.getTerm(0))
                .filter(i -> i instanceof ImmutableFunctionalTerm)
                .map(i -> ((ImmutableFunctionalTerm) i).getFunctionSymbol())
                .filter(i -> i instanceof ObjectStringTemplateFunctionSymbol)
                .map(t -> (ObjectStringTemplateFunctionSymbol) t)
                .map(TemplateClusterImpl::new)
                .stream());
    }

    /**
     * Single-term form of templateClusters.
     */
    private static Optional<TemplateCluster> templateClusterOf(ImmutableTerm term) {
        return Optional.of(term)
                .filter(i -> i instanceof ImmutableFunctionalTerm)
                .map(i -> (ImmutableFunctionalTerm) i)
                .filter(i -> i.getFunctionSymbol() instanceof RDFTermFunctionSymbol)
                .map(i -> (ImmutableTerm) i.getTerm(0))
                .filter(i -> i instanceof ImmutableFunctionalTerm)
                .map(i -> ((ImmutableFunctionalTerm) i).getFunctionSymbol())
                .filter(i -> i instanceof ObjectStringTemplateFunctionSymbol)
                .map(t -> (ObjectStringTemplateFunctionSymbol) t)
                .map(TemplateClusterImpl::new);
    }

    /**
     * Present when some object-typed RDF term has a non-constant lexical argument that is not a
     * template, such as one taken directly from a variable. findAny returns the single shared
     * instance.
     */
    private Optional<AnyCluster> anyClusterOf(ImmutableSet<? extends ImmutableTerm> terms) {
        return terms.stream()
                .flatMap(id -> Optional.of(id)
                        .filter(term -> term.inferType().flatMap(TermTypeInference::getTermType)
                                .filter(type -> type.isA(abstractObjectRDFType)).isPresent())
                        .filter(i -> i instanceof ImmutableFunctionalTerm)
                        .map(i -> (ImmutableFunctionalTerm) i)
                        .filter(i -> i.getFunctionSymbol() instanceof RDFTermFunctionSymbol)
                        .map(i -> (ImmutableTerm) i.getTerm(0))
                        .filter(i -> i instanceof NonConstantTerm)
                        .filter(i -> !(i instanceof ImmutableFunctionalTerm && ((ImmutableFunctionalTerm) i).getFunctionSymbol() instanceof ObjectStringTemplateFunctionSymbol))
                        .map(t -> AnyClusterImpl.getInstance())
                        .stream())
                .findAny();
    }

    /**
     * Single-term form of anyClusterOf.
     */
    private Optional<AnyCluster> anyClusterOfTerm(ImmutableTerm id) {
        return Optional.of(id)
                .filter(term -> term.inferType().flatMap(TermTypeInference::getTermType)
                        .filter(type -> type.isA(abstractObjectRDFType)).isPresent())
                .filter(i -> i instanceof ImmutableFunctionalTerm)
                .map(i -> (ImmutableFunctionalTerm) i)
                .filter(i -> i.getFunctionSymbol() instanceof RDFTermFunctionSymbol)
                .map(i -> (ImmutableTerm) i.getTerm(0))
                .filter(i -> i instanceof NonConstantTerm)
                .filter(i -> !(i instanceof ImmutableFunctionalTerm && ((ImmutableFunctionalTerm) i).getFunctionSymbol() instanceof ObjectStringTemplateFunctionSymbol))
                .map(t -> AnyClusterImpl.getInstance());
    }

    /**
     * Object-typed terms that simplify to constants go into one set. IRI constants enter as their
     * IRI, and blank nodes are rebuilt from their internal label.
     */
    private Optional<IriSetCluster> iriClusterOf(ImmutableSet<? extends ImmutableTerm> terms) {
        ImmutableSet<BlankNodeOrIRI> iris = terms.stream()
                .filter(term -> term.inferType().flatMap(TermTypeInference::getTermType)
                        .filter(type -> type.isA(abstractObjectRDFType)).isPresent())
                .map(ImmutableTerm::simplify)
                .filter(term -> term instanceof ObjectConstant)
                .map(term -> term instanceof IRIConstant ?
                        ((IRIConstant) term).getIRI() :
                        rdfFactory.createBlankNode(((BNode) term).getInternalLabel()))
                .collect(ImmutableCollectors.toSet());
        // When no term is a constant, there is no IRI-set cluster at all, rather than an empty one
        // that constantFilter would reject.
        if (iris.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new IriSetClusterImpl(iris));
    }

    /**
     * Stream of the type constants found in position 1 of RDF(...) terms.
     */
    private static Stream<RDFTermType> termTypes(Stream<? extends ImmutableTerm> terms) {
        return terms
                .filter(i -> i instanceof ImmutableFunctionalTerm)
                .map(i -> (ImmutableFunctionalTerm) i)
                .filter(i -> i.getFunctionSymbol() instanceof RDFTermFunctionSymbol)
                .map(i -> i.getTerm(1))
                .filter(i -> i instanceof RDFTermTypeConstant)
                .map(t -> ((RDFTermTypeConstant) t).getRDFTermType());
    }

    /**
     * Candidate classes are those defined with the usage's object template cluster. A candidate is
     * kept only when isObjectUsageOf proves that the objects belong to it. IRI-set clusters throw,
     * and AnyCluster yields no class.
     */
    private ImmutableSet<IRI> clusterToIris(ObjectPropertyUsage p) {
        Cluster cluster = p.getObjectType();
        if (cluster instanceof TemplateCluster) {
            TemplateCluster template = (TemplateCluster) cluster;
            return templateClassesOf(template).stream()
                    .filter(c -> isObjectUsageOf(c, p))
                    .collect(ImmutableCollectors.toSet());
        }
        if (cluster instanceof IriSetCluster) {
            throw new RuntimeException("TODO: implement getSuperClasses() for constant ids");
        }
        if (cluster instanceof AnyCluster) {
            return ImmutableSet.of();
        }
        throw new IllegalArgumentException("Unsupported type of IdCluster: " + cluster.getClass());
    }

    /**
     * Overload resolution goes by static type. Callers holding an ObjectPropertyUsage get
     * object-side classes, while the PropertyUsage overload below checks the subject side.
     */
    @Override
    public final ImmutableSet<IRI> minimalClassesOf(ObjectPropertyUsage p) {
        return removeSubclasses(clusterToIris(p));
    }

    /**
     * Subject-side classes for any usage, including an object usage passed with the static type
     * PropertyUsage.
     */
    @Override
    public final ImmutableSet<IRI> minimalClassesOf(PropertyUsage p) {
        return removeSubclasses(clusterToIris(p));
    }

    /**
     * Same dispatch as the object version, but on the subject cluster and through isUsageOf.
     */
    private ImmutableSet<IRI> clusterToIris(PropertyUsage p) {
        Cluster cluster = p.getSubjectType();
        if (cluster instanceof TemplateCluster) {
            TemplateCluster template = (TemplateCluster) cluster;
            return templateClassesOf(template).stream()
                    .filter(c -> isUsageOf(c, p))
                    .collect(ImmutableCollectors.toSet());
        }
        if (cluster instanceof IriSetCluster) {
            throw new RuntimeException("TODO: implement getSuperClasses() for constant ids");
        }
        if (cluster instanceof AnyCluster) {
            return ImmutableSet.of();
        }
        throw new IllegalArgumentException("Unsupported type of IdCluster: " + cluster.getClass());
    }

    /**
     * Intersects the object-side candidate classes of every template-object usage of the property,
     * then keeps the most specific. Example: usages giving {A, B} and {B, C} leave {B}.
     */
    @Override
    public final ImmutableSet<IRI> minimalRangeClasses(IRI property) {
        ImmutableSet<ObjectPropertyUsage> objectUsages = getObjectPropertyUsages(property).stream()
                .filter(x -> x.getObjectType() instanceof TemplateCluster)
                .collect(ImmutableCollectors.toSet());
        if (objectUsages.isEmpty()) {
            return ImmutableSet.of();
        }
        // Non-empty at this point, which intersectAll requires.
        ImmutableList<Set<IRI>> classLists = objectUsages.stream()
                .map(p -> clusterToIris(p).stream().collect(Collectors.toSet()))
                .collect(ImmutableCollectors.toList());

        return removeSubclasses(intersectAll(classLists));
    }

    /**
     * Subject-side counterpart over both the object and data usages of the property, limited to
     * template subjects.
     */
    @Override
    public final ImmutableSet<IRI> minimalDomainClasses(IRI property) {
        ImmutableSet<PropertyUsage> usages = Stream.concat(
                getObjectPropertyUsages(property).stream().map(p -> p),
                getDataPropertyUsages(property).stream().map(p -> p)
        ).collect(ImmutableCollectors.toSet());

        ImmutableSet<PropertyUsage> templateUsages = usages.stream()
                .filter(x -> x.getSubjectType() instanceof TemplateCluster)
                .collect(ImmutableCollectors.toSet());
        if (templateUsages.isEmpty()) {
            return ImmutableSet.of();
        }

        // One candidate set per usage; the early return above guarantees at least one set.
        ImmutableList<Set<IRI>> constraints = templateUsages.stream()
                .map(p -> clusterToIris(p).stream().collect(Collectors.toSet()))
                .collect(ImmutableCollectors.toList());

        return removeSubclasses(intersectAll(constraints));
    }

    /**
     * Drops `other` when `current` is in other's set but `other` is not in current's set. Example:
     * A maps to {A, B} and B maps to {B}, so A is dropped and B is kept. Two classes that each
     * contain the other are both kept. Every input IRI must be a key of allSubClassMap, that is,
     * one of rdfClasses.
     */
    private ImmutableSet<IRI> removeSubclasses(ImmutableSet<IRI> classes) {
        HashSet<IRI> toRemove = new HashSet<>();
        for (IRI current : classes) {
            for (IRI other : classes) {
                // other is dropped as a superclass of current, unless the two contain each other.
                // References are compared with !=, and classes already dropped are not tested
                // again.
                if (current != other && !toRemove.contains(other) && allSubClassMap.get(other).contains(current) && !allSubClassMap.get(current).contains(other)) {
                    toRemove.add(other);
                }
            }
        }
        // The remaining classes keep their input order.
        return ImmutableSet.copyOf(Sets.difference(classes, toRemove));
    }

    /**
     * Works within one class's usage. Each template-object usage of the property gives its
     * minimized object-side classes, and these sets are intersected. Unlike minimalRangeClasses,
     * minimization happens before the intersection, so the result may still hold a class together
     * with its subclass.
     */
    @Override
    public final ImmutableSet<IRI> objectPropertyRangeClasses(IRI classIri, IRI property) {
        ImmutableSet<ObjectPropertyUsage> usages = objectUsagesOf(classIri, property).stream()
                .filter(x -> x.getObjectType() instanceof TemplateCluster)
                .collect(ImmutableCollectors.toSet());
        if (usages.isEmpty()) {
            return ImmutableSet.of();
        }
        ImmutableList<Set<IRI>> constraints = usages.stream()
                .map(p -> removeSubclasses(clusterToIris(p)).stream().collect(Collectors.toSet()))
                .collect(ImmutableCollectors.toList());
        if (constraints.isEmpty()) {
            return ImmutableSet.of();
        }
        return intersectAll(constraints);
    }

    /**
     * Subject-side counterpart of objectPropertyRangeClasses, over the class's object and data
     * usages of the property that have a template subject.
     */
    @Override
    public final ImmutableSet<IRI> propertySubjects(IRI classIri, IRI property) {
        ImmutableSet<PropertyUsage> usages = Stream.concat(
                objectUsagesOf(classIri, property).stream().map(p -> p),
                getClassUsage(classIri).stream().flatMap(t -> t.getDataPropertyUsages().stream())
                        .filter(d -> d.getPredicateIri().equals(property))
                        .collect(ImmutableCollectors.toSet()).stream().map(p -> p)
        ).collect(ImmutableCollectors.toSet())
        .stream().filter(x -> x.getSubjectType() instanceof TemplateCluster)
                .collect(ImmutableCollectors.toSet());
        if (usages.isEmpty()) {
            return ImmutableSet.of();
        }
        ImmutableList<Set<IRI>> constraints = usages.stream()
                .map(p -> removeSubclasses(clusterToIris(p)).stream().collect(Collectors.toSet()))
                .collect(ImmutableCollectors.toList());
        if (constraints.isEmpty()) {
            return ImmutableSet.of();
        }
        return intersectAll(constraints);
    }

    /**
     * Precondition: at least one set, since get(0) on an empty list throws. Copies the first set
     * and then retains each later set in order. Example: [{A, B, C}, {B, C}, {C, D}] gives {C}.
     */
    private static <T> ImmutableSet<T> intersectAll(Collection<Set<T>> sets) {
        ImmutableList<Set<T>> setList = sets.stream().collect(ImmutableCollectors.toList());
        HashSet<T> result = new HashSet<>(setList.get(0));
        // On a sequential stream, collect uses only the supplier and the accumulator. The supplier
        // returns the shared result set, so retainAll narrows it in place.
        setList.stream().skip(1).collect(
                () -> result,
                Set::retainAll,
                Set::retainAll
        );
        return ImmutableSet.copyOf(result);
    }

    /**
     * Union of the property's object and data usages; empty for unmapped properties.
     */
    private ImmutableSet<PropertyUsage> allUsagesOf(IRI property) {
        ImmutableSet<ObjectPropertyUsage> objectUsages = getObjectPropertyUsages(property);
        ImmutableSet<DataPropertyUsage> dataUsages = getDataPropertyUsages(property);

        return Stream.concat(
                objectUsages.stream().map(p -> p),
                dataUsages.stream().map(p -> p)
        ).collect(ImmutableCollectors.toSet());
    }

    /**
     * Object usages of the property inside the class's usage; empty when the class has no usage.
     */
    private ImmutableSet<ObjectPropertyUsage> objectUsagesOf(IRI classIri, IRI property) {
        ImmutableSet<ClassUsage> nodes = getClassUsage(classIri).stream().collect(ImmutableCollectors.toSet());
        return nodes.stream()
                .flatMap(p -> p.getObjectPropertyUsages().stream().map(d -> d))
                .filter(t -> t.getPredicateIri().equals(property))
                .collect(ImmutableCollectors.toSet());
    }

    /**
     * Data counterpart of objectUsagesOf.
     */
    private ImmutableSet<DataPropertyUsage> dataUsagesOf(IRI classIri, IRI property) {
        ImmutableSet<ClassUsage> nodes = getClassUsage(classIri).stream().collect(ImmutableCollectors.toSet());
        return nodes.stream()
                .flatMap(p -> p.getDataPropertyUsages().stream().map(d -> d))
                .filter(t -> t.getPredicateIri().equals(property))
                .collect(ImmutableCollectors.toSet());
    }

    /**
     * Union of the class's object and data usages of the property.
     */
    private ImmutableSet<PropertyUsage> usagesOf(IRI classIri, IRI property) {
        return Stream.concat(
                objectUsagesOf(classIri, property).stream().map(p -> p),
                dataUsagesOf(classIri, property).stream().map(p -> p)
        ).collect(ImmutableCollectors.toSet());
    }

    /**
     * For object usages the checked variable is the object (term 2) unless the usage is inverse.
     * This is the opposite choice from isUsageOf.
     */
    private boolean isObjectUsageOf(IRI classIri, ObjectPropertyUsage usage) {
        if (!(usage instanceof ObjectPropertyUsage)) {
            throw new RuntimeException("An objectPropertyUsage was required, but a dataPropertyUsage is provided.");
        }
        // The lookup, the check and the store run under one lock on the classIri object, so
        // callers sharing that object compute each pair at most once.
        synchronized (classIri) {
            // A missing entry reads as null; stored false and true values are both reused.
            Boolean result = objectPropertyAtomCache.get(usage, classIri);
            if (result != null) {
                return result;
            }
            DistinctVariableOnlyDataAtom projectionAtom = usage.getQuery().getProjectionAtom();
            // Non-inverse usages check the object (term 2); inverse ones check term 0.
            boolean hasUsage = hasUsage(
                    classIri, !usage.isInverse() ? projectionAtom.getTerm(2) : projectionAtom.getTerm(0),
                    usage, projectionAtom, usage.getQuery()
            );
            objectPropertyAtomCache.put(usage, classIri, hasUsage);
            return hasUsage;
        }
    }

    /**
     * Checks the subject (term 0) unless the usage is an inverse object usage, and caches the
     * result separately from object usages.
     */
    private boolean isUsageOf(IRI classIri, PropertyUsage usage) {
        synchronized (classIri) {
            Boolean result = dataPropertyAtomCache.get(usage, classIri);
            if (result != null) {
                return result;
            }
            DistinctVariableOnlyDataAtom projectionAtom = usage.getQuery().getProjectionAtom();
            // Only inverse object usages switch to term 2; data usages always check the subject.
            boolean hasUsage = hasUsage(
                    classIri, !(usage instanceof ObjectPropertyUsage && ((ObjectPropertyUsage) usage).isInverse()) ? projectionAtom.getTerm(0) : projectionAtom.getTerm(2),
                    usage, projectionAtom, usage.getQuery()
            );
            dataPropertyAtomCache.put(usage, classIri, hasUsage);
            return hasUsage;
        }
    }

    /**
     * Builds (s, property, o) LEFT JOIN (usedVariable rdf:type classVariable) and keeps only the
     * rows where classVariable is null. These are values of usedVariable that have no matching
     * type row.
     * DefinitionQueryMerger receives the class definition and the usage query. The method returns
     * true only when the optimizer declares the merged query empty.
     */
    private boolean hasUsage(IRI classIri, Variable usedVariable, PropertyUsage usage, DistinctVariableOnlyDataAtom atom, IQ usageQuery) {
        // A class without a definition can never be proven, so the usage is not counted for it.
        Optional<IQ> optionalClassDef = rdfClassDefinition(classIri);
        if (optionalClassDef.isEmpty()) {
            return false;
        }
        IQ classDef = optionalClassDef.get();
        AtomPredicate predicate = classDef.getProjectionAtom().getPredicate();
        IRIConstant rdfType = termFactory.getConstantIRI(it.unibz.inf.ontop.model.vocabulary.RDF.TYPE);
        // A random UUID name keeps the class variable apart from every variable of the usage atom.
        Variable classVariable = termFactory.getVariable(UUID.randomUUID().toString());
        // Triple predicates take (v, rdf:type, c); any other arity gets a fourth fresh variable.
        ImmutableList<NonFunctionalTerm> arguments = predicate.getArity() == 3 ?
                ImmutableList.of(usedVariable, rdfType, classVariable) :
                ImmutableList.of(usedVariable, rdfType, classVariable, termFactory.getVariable(UUID.randomUUID().toString()));
        IntensionalDataNode typeNode = iqFactory.createIntensionalDataNode(
                atomFactory.getDataAtom(
                        predicate,
                        arguments
                ));

        IRIConstant iriConstant = termFactory.getConstantIRI(usage.getPredicateIri());
        ImmutableList<Variable> atomArguments = atom.getArguments();
        // Position 1, the predicate, is fixed to the usage's property IRI; the other positions
        // reuse the atom's variables.
        ImmutableList<NonFunctionalTerm> derivedArguments = IntStream.range(0, atomArguments.size()).mapToObj(
                i -> {
                    if (i == 1) {
                        return iriConstant;
                    } else {
                        return (NonFunctionalTerm) atomArguments.get(i);
                    }
                }
        ).collect(ImmutableCollectors.toList());

        IntensionalDataNode intensionalDataNode = iqFactory.createIntensionalDataNode(
                atomFactory.getDataAtom(
                        atom.getPredicate(),
                        derivedArguments
                )
        );

        // Keeps the left-join rows that have no type match and projects only the checked variable.
        UnaryIQTree propertyTree = iqFactory.createUnaryIQTree(
                iqFactory.createConstructionNode(
                        ImmutableSet.of(usedVariable)
                ),
                iqFactory.createUnaryIQTree(
                        iqFactory.createFilterNode(
                                termFactory.getDBIsNull(classVariable)
                        ),
                        iqFactory.createBinaryNonCommutativeIQTree(
                                iqFactory.createLeftJoinNode(),
                                intensionalDataNode,
                                typeNode
                        )
                ));

        // Wrapped under a unary answer predicate over the checked variable, so the merged query
        // has a single output column.
        IQ impossible = iqFactory.createIQ(
                atomFactory.getDistinctVariableOnlyDataAtom(
                        atomFactory.getRDFAnswerPredicate(1),
                        ImmutableList.of(usedVariable)
                ),
                propertyTree
        );

        // The merge receives the class definition and the usage query. The result is optimized
        // again, and true means that no untyped value can remain.
        IQ subsumed = optimizeWith(classDef, usageQuery, impossible);
        return optimizer.optimize(subsumed).getTree().isDeclaredAsEmpty();
    }

    /**
     * Calls get on rdfAtomPredicate, so it requires the triple predicate to be present.
     */
    private Optional<IQ> rdfClassDefinition(IRI classIri) {
        return mapping.getRDFClassDefinition(rdfAtomPredicate.get(), classIri);
    }

    /**
     * Classes unknown to the TBox have no subclasses. Otherwise every named class in each direct
     * sub-vertex of the classes DAG is returned, including all members of an equivalence vertex.
     */
    private ImmutableSet<IRI> directSubClassesOf(IRI iri) {
        OntologyVocabularyCategory<OClass> classes = classifiedTBox.classes();
        if (!classes.contains(iri)) {
            return ImmutableSet.of();
        }
        EquivalencesDAG<ClassExpression> dag = classifiedTBox.classesDAG();
        return dag.getDirectSub(dag.getVertex(classes.get(iri)))
                .stream()
                .flatMap(t -> t.getMembers().stream())
                .filter(ce -> ce instanceof OClass)
                .map(cec -> ((OClass) cec).getIRI())
                .collect(ImmutableCollectors.toSet());
    }

    /**
     * Template clusters give the classes listed under them in classClusterMultimap, and AnyCluster
     * gives every mapped class. IRI-set clusters throw.
     */
    @Override
    public final ImmutableSet<IRI> possibleClassesOf(Cluster cluster) {
        if (cluster instanceof TemplateCluster) {
            return templateClassesOf((TemplateCluster) cluster);
        }
        if (cluster instanceof IriSetCluster) {
            throw new RuntimeException("TODO: implement getPossibleClasses() for constant ids");
        }
        if (cluster instanceof AnyCluster) {
            return rdfClasses;
        }
        throw new IllegalArgumentException("Unsupported type of IdCluster: " + cluster.getClass());
    }

    /**
     * A Guava multimap returns an empty collection for an unknown key, so an unknown cluster gives
     * an empty set.
     */
    private ImmutableSet<IRI> templateClassesOf(TemplateCluster cluster) {
        return ImmutableSet.copyOf(classClusterMultimap.get(cluster));
    }
}
