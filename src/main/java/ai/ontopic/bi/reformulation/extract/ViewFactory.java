package ai.ontopic.bi.reformulation.extract;

import ai.ontopic.bi.reformulation.json.VocabularyTerms;
import ai.ontopic.bi.reformulation.index.SemanticIndex;
import ai.ontopic.bi.reformulation.lens.LensProvider;
import ai.ontopic.bi.reformulation.shortnames.PrefixedIri;
import ai.ontopic.bi.reformulation.shortnames.ReformulationSettings;
import ai.ontopic.bi.reformulation.shortnames.ShortNames;
import ai.ontopic.bi.reformulation.usage.ClassUsage;
import ai.ontopic.bi.reformulation.usage.DataPropertyUsage;
import ai.ontopic.bi.reformulation.usage.ObjectPropertyUsage;
import ai.ontopic.bi.reformulation.usage.PropertyUsage;
import ai.ontopic.bi.reformulation.usage.SemanticIndexInterface;

import com.google.common.base.Functions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import it.unibz.inf.ontop.dbschema.AttributeNotFoundException;
import it.unibz.inf.ontop.dbschema.ForeignKeyConstraint;
import it.unibz.inf.ontop.dbschema.FunctionalDependency;
import it.unibz.inf.ontop.dbschema.Lens;
import it.unibz.inf.ontop.dbschema.QuotedID;
import it.unibz.inf.ontop.dbschema.RelationID;
import it.unibz.inf.ontop.dbschema.UniqueConstraint;
import it.unibz.inf.ontop.injection.CoreSingletons;
import it.unibz.inf.ontop.injection.OptimizationSingletons;
import it.unibz.inf.ontop.iq.BinaryNonCommutativeIQTree;
import it.unibz.inf.ontop.iq.IQ;
import it.unibz.inf.ontop.iq.IQTree;
import it.unibz.inf.ontop.iq.node.ConstructionNode;
import it.unibz.inf.ontop.iq.node.FilterNode;
import it.unibz.inf.ontop.iq.node.IntensionalDataNode;
import it.unibz.inf.ontop.iq.node.VariableNullability;
import it.unibz.inf.ontop.iq.optimizer.AggregationSimplifier;
import it.unibz.inf.ontop.iq.optimizer.GeneralStructuralAndSemanticIQOptimizer;
import it.unibz.inf.ontop.iq.optimizer.JoinLikeOptimizer;
import it.unibz.inf.ontop.iq.optimizer.UnionAndBindingLiftOptimizer;
import it.unibz.inf.ontop.model.atom.AtomFactory;
import it.unibz.inf.ontop.model.atom.DistinctVariableOnlyDataAtom;
import it.unibz.inf.ontop.model.atom.RDFAtomPredicate;
import it.unibz.inf.ontop.model.term.IRIConstant;
import it.unibz.inf.ontop.model.term.ImmutableExpression;
import it.unibz.inf.ontop.model.term.ImmutableFunctionalTerm;
import it.unibz.inf.ontop.model.term.ImmutableTerm;
import it.unibz.inf.ontop.model.term.Variable;
import it.unibz.inf.ontop.model.term.functionsymbol.FunctionSymbolFactory;
import it.unibz.inf.ontop.model.type.ObjectRDFType;
import it.unibz.inf.ontop.model.type.RDFDatatype;
import it.unibz.inf.ontop.model.type.RDFTermType;
import it.unibz.inf.ontop.model.type.impl.LangDatatype;
import it.unibz.inf.ontop.model.vocabulary.RDF;
import it.unibz.inf.ontop.model.vocabulary.XSD;
import it.unibz.inf.ontop.query.unfolding.QueryUnfolder;
import it.unibz.inf.ontop.spec.OBDASpecification;
import it.unibz.inf.ontop.spec.mapping.Mapping;
import it.unibz.inf.ontop.spec.ontology.ClassifiedTBox;
import it.unibz.inf.ontop.utils.ImmutableCollectors;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.rdf.api.IRI;
import org.javatuples.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds one lens per visible class and one per property kind (each plain datatype, language
 * strings, objects), then links them with foreign keys through their bindings.
 */
@Singleton
public class ViewFactory extends RelationViewBuilder implements LensProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(ViewFactory.class);
    private static final String CLASSES_PREFIX = "classes";
    private static final String OBJECT_PROPERTIES_PREFIX = "object_properties";
    private static final String DATA_PROPERTIES_PREFIX = "data_properties";
    private static final String LANG_COLUMN = "lang";
    private static final String UNDERSCORE = "_";
    private static final String DOT = ".";

    // Just a reference to rdf:type IRI
    private final IRIConstant rdfTypeIri;

    // Just to create the unfolder
    private final QueryUnfolder.Factory queryUnfolderFactory;

    // To optimize the views
    private final JoinLikeOptimizer joinLikeOptimizer;
    private final UnionAndBindingLiftOptimizer unionAndBindingLiftOptimizer;
    private final AggregationSimplifier aggregationSimplifier;
    private final OptimizationSingletons optimizationSingletons;
    private final GeneralStructuralAndSemanticIQOptimizer structuralAndSemanticOptimizer;
    private final AtomFactory atomFactory;

    private final FunctionSymbolFactory functionSymbolFactory;

    @Inject
    protected ViewFactory(QueryUnfolder.Factory queryUnfolderFactory,
                          JoinLikeOptimizer joinLikeOptimizer,
                          UnionAndBindingLiftOptimizer unionAndBindingLiftOptimizer,
                          AggregationSimplifier aggregationSimplifier,
                          CoreSingletons coreSingletons,
                          OptimizationSingletons optimizationSingletons,
                          GeneralStructuralAndSemanticIQOptimizer structuralAndSemanticOptimizer,
                          FunctionSymbolFactory functionSymbolFactory) {
        super(coreSingletons);
        this.queryUnfolderFactory = queryUnfolderFactory;
        this.joinLikeOptimizer = joinLikeOptimizer;
        this.unionAndBindingLiftOptimizer = unionAndBindingLiftOptimizer;
        this.aggregationSimplifier = aggregationSimplifier;
        this.optimizationSingletons = optimizationSingletons;
        this.structuralAndSemanticOptimizer = structuralAndSemanticOptimizer;
        this.atomFactory = coreSingletons.getAtomFactory();
        this.functionSymbolFactory = functionSymbolFactory;
        // rdf:type is used as the predicate of the class triple in typeTriple.
        this.rdfTypeIri = termFactory.getConstantIRI(RDF.TYPE);
    }

    ///////////////////////////////////
    //////// The entry point //////////
    ///////////////////////////////////


    /**
     * The entry point for generating the lens for a given ontology and mapping.
     */
    @Override
    public final ImmutableSet<Lens> provideLenses(
            String databaseName,
            OBDASpecification obdaSpecification,
            ReformulationSettings settings) {

        Mapping mapping = obdaSpecification.getSaturatedMapping();
        ClassifiedTBox ontology = obdaSpecification.getSaturatedTBox();

        // The index and the unfolder are both built on the saturated mapping, so the views match
        // what the unfolder can rewrite.
        SemanticIndex index = new SemanticIndex(mapping,
                ontology,
                optimizationSingletons,
                structuralAndSemanticOptimizer);

        QueryUnfolder unfolder = queryUnfolderFactory.create(obdaSpecification.getSaturatedMapping());

        // Lenses need an RDF atom predicate of arity 3. A mapping without one yields no lenses at
        // all.
        Optional<RDFAtomPredicate> optionalRdfPredicate = obdaSpecification.getSaturatedMapping().
                getRDFAtomPredicates().stream().filter(r -> r.getArity() == 3).findAny();
        if (optionalRdfPredicate.isEmpty()) return ImmutableSet.of();

        RDFAtomPredicate rdfPredicate = optionalRdfPredicate.get();


        // The settings
        Map<String, String> prefixes = settings.getPrefixes();
        ShortNames shortNames = settings.getShortNames();
        // Depth 0 means only the direct properties of each class become columns and no outgoing
        // edge is followed.
        int depth = settings.getViewDepth();
        // This flag reaches the property views as multiRows. When it is false, every property view
        // gets bindings without a uniqueness check.
        boolean multiRows = settings.isAutoGenerateShortNames();
        ImmutableMap<String, ImmutableMap<String, ImmutableSet<String>>> languageTables = settings.getLanguageTables();

        // Both sets of views must be complete before the foreign keys are added, because a binding
        // in one view points at the lens of another.
        ImmutableSet<TypedView> views = Sets.union(
                buildClassViews(databaseName, depth, obdaSpecification, index, unfolder, rdfPredicate, prefixes, languageTables, shortNames),
                buildPropertyViews(databaseName, obdaSpecification, multiRows, index, unfolder, rdfPredicate, prefixes, languageTables, shortNames)
        ).immutableCopy();

        // Connect the views through the bindings of their columns
        addForeignKeys(views);

        return views.stream().map(TypedView::getLens).collect(ImmutableCollectors.toSet());
    }

    /**
     * Builds a view for every class of the mapping, except for the invisible vocabulary terms.
     */
    private ImmutableSet<TypedView> buildClassViews(final String databaseName,
                                                    final int depth,
                                                    final OBDASpecification obdaSpecification,
                                                    final SemanticIndexInterface index,
                                                    final QueryUnfolder unfolder,
                                                    final RDFAtomPredicate rdfPredicate,
                                                    final Map<String, String> prefixes,
                                                    final ImmutableMap<String, ImmutableMap<String, ImmutableSet<String>>> languageTables,
                                                    final ShortNames shortNames) {

        // Invisible vocabulary classes get no view; classRelationIds throws if one ever reaches
        // it.
        ImmutableSet<IRI> invisibleClasses = Arrays.stream(VocabularyTerms.all())
                .filter(term -> !term.isVisible())
                .map(VocabularyTerms::getIri)
                .collect(ImmutableCollectors.toSet());

        // Class-level language tables sit under the "classes" key; without that key nothing is
        // ignored.
        ImmutableMap<String, ImmutableSet<String>> classLanguageTables = languageTables.containsKey(CLASSES_PREFIX) ?
                languageTables.get(CLASSES_PREFIX) :
                ImmutableMap.of();

        return obdaSpecification.getSaturatedMapping().getRDFClasses(rdfPredicate).stream()
                .filter(iri -> !invisibleClasses.contains(iri))
                .map(iri -> buildClassView(databaseName, depth, iri, index, unfolder, prefixes, classLanguageTables, shortNames))
                .collect(ImmutableCollectors.toSet());
    }

    /**
     * Builds a Reformulation-Platform specification view
     * from the given IRI, index, unfolder, and shortNames.
     *
     * @param databaseName -- the name of the database. It is used to obtain different parts of the view ID
     * @param depth        -- how deep the outgoing edges of the class are followed
     * @param iri          -- The IRI of the given class of interest
     * @param index        -- The semantic index of the Ontology Based Data Access Specification of interest
     * @param unfolder     -- The query unfolder for the OBDA specification of interest
     * @param prefixes     -- A set of prefixes to be used for translating the iriStrings to rdf resources
     * @param shortNames   -- The shortnames to be used for naming the view_id and its attributes
     * @return a view for the given class IRI
     */
    private TypedView buildClassView(final String databaseName,
                                     final int depth,
                                     final IRI iri,
                                     final SemanticIndexInterface index,
                                     final QueryUnfolder unfolder,
                                     final Map<String, String> prefixes,
                                     final ImmutableMap<String, ImmutableSet<String>> languageTables,
                                     final ShortNames shortNames
    ) {
        // The short id name is used if set, otherwise the prefixed, capitalised name. The same
        // value names the view and keys the language-table lookup.
        String viewPrefix = shortNames.hasIdMatcher(iri) ?
                shortNames.getIdMatcher(iri) :
                nameOf(iri, true, "", prefixes);


        // Filled during the walk with the ignored names that were actually met, then compared
        // against the configuration.
        HashSet<String> ignoredColumns = new HashSet<>();
        // The id column is the class local name with a lowercased first letter plus "_id";
        // ex:Person gives person_id.
        Variable idVariable = termFactory.getVariable(idColumnName(iri, prefixes));
        // The base tree is the triple (id, rdf:type, class), so every instance of the class is one
        // row.
        IQTree treeWithId = typeTriple(idVariable, iri);

        // Each group is a set of connected (via shared variables) properties and is connected to the id with left joins
        ConcurrentHashMap<Variable, VariableDefinition> variableDefinitionMap = new ConcurrentHashMap<>();
        Multimap<Variable, IRI> variableClassTypeMap = ArrayListMultimap.create();

        // The Language Tables
        ImmutableSet<String> ignoredLanguages = languageTables.containsKey(viewPrefix) ? languageTables.get(viewPrefix) : ImmutableSet.of();

        ImmutableMap<ImmutableSet<Variable>, IQTree> queryGroups = extractRdfTypedTrees(iri,
                viewPrefix,
                treeWithId,
                depth,
                index,
                idVariable,
                variableDefinitionMap,
                variableClassTypeMap,
                prefixes,
                ignoredLanguages,
                ignoredColumns,
                shortNames
        );


        // A first projection over all group variables keeps only the variables that type inference
        // reports. Their sorted order becomes the column order of the view.
        ImmutableList<Variable> variables = sortedVariables(iri.getIRIString(), queryGroups, treeWithId, variableDefinitionMap, unfolder);

        ImmutableMultimap<Variable, Pair<IRI, String>> bindings = classBindings(variables, variableClassTypeMap, prefixes);

        // The second projection uses the sorted variables, so the lens columns appear in that
        // order.
        IQ iq = buildProjectedIQ(variables, queryGroups, treeWithId, unfolder);

        ImmutableMap<Variable, RDFTermType> termTypeMap = inferVariableTypes(iri.getIRIString(), iq);

        Lens lens = createLens(iq,
                classRelationIds(databaseName, iri, viewPrefix),
                termTypeMap,
                true
        );

        // Warns if the list of ignored columns does not match the columns of the lens
        warnIgnoredColumns(ignoredLanguages, ignoredColumns, CLASSES_PREFIX, viewPrefix);

        // The primary key covers only the id column of the class.
        addPrimaryKey(iri, lens, ImmutableList.of(idVariable), prefixes);
        return new TypedView(this, iri, lens, bindings);
    }

    /**
     * Whenever there is a non-empty set of column names that are required to be ignored but not found among the columns of the lens,
     * a warning is logged.
     *
     * @param languageColumns -- the list of column names required to be ignored
     * @param columns         -- the list of columns present in the lens
     * @param suffix          -- the suffix used for the lens (classes, object_property, ...)
     * @param viewPrefix      -- the id generated as the viewPrefix
     */
    private static void warnIgnoredColumns(final ImmutableSet<String> languageColumns,
                                           final HashSet<String> columns,
                                           final String suffix,
                                           final String viewPrefix) {
        // Collects the configured names that never matched a column while the view was being
        // built.
        ImmutableSet<String> ignoredColumns = languageColumns.stream().filter(l -> !columns.contains(l)).collect(ImmutableCollectors.toSet());
        if (!ignoredColumns.isEmpty()) {
            LOGGER.warn(String.format("For the view %1$s.%2$s the columns %3$s are introduced to be ignored; " +
                            "however, they were not found among the columns of the view.",
                    suffix, viewPrefix, ignoredColumns.stream().collect(Collectors.joining(", "))));
        }
    }

    /**
     * Collects, for the given variables, the classes they point to together with the id column of those classes.
     */
    private ImmutableMultimap<Variable, Pair<IRI, String>> classBindings(final ImmutableList<Variable> variables,
                                                                         final Multimap<Variable, IRI> variableClassTypeMap,
                                                                         final Map<String, String> prefixes) {
        // Entries whose variable is no longer projected are dropped. Each pair holds the target
        // class IRI and that class's id column name.
        return variableClassTypeMap.entries().stream().
                filter(entry -> variables.contains(entry.getKey())).
                collect(ImmutableCollectors.toMultimap(Map.Entry::getKey,
                        entry -> new Pair<>(entry.getValue(), idColumnName(entry.getValue(), prefixes))));
    }


    /**
     * Adds UniqueConstraint to the given lens using its id variable from a given set.
     *
     * @param lens    the lens to add the primary key to
     * @param ids     the id variables in the lens corresponding to the data type
     * @param prefixes a map of shortNames to the full IRI
     */
    private void addPrimaryKey(final IRI iri,
                               final Lens lens,
                               final ImmutableList<Variable> ids,
                               final Map<String, String> prefixes) {
        try {
            String name = getLocalName(iri, prefixes);
            // The constraint is named classes_<local name>_pkey, for example classes_Person_pkey.
            FunctionalDependency.Builder builder = UniqueConstraint.primaryKeyBuilder(lens, String.format("%s_%s_pkey", CLASSES_PREFIX, name));
            ImmutableMap<String, QuotedID> idMap = getQuotedIdMap(lens);

            // Id variables that are not among the lens columns are skipped without error.
            for (Variable id : ids) if (idMap.containsKey(id.getName())) builder.addDeterminant(idMap.get(id.getName()));
            builder.build();
        } catch (AttributeNotFoundException e) {
            throw new RuntimeException(String.format("Problem in creating primary keys for the class %s: %s",
                    iri,
                    e.getMessage()
            ));
        }
    }

    /**
     * Adds a unique key over all the attributes of the lens.
     *
     * @param prefix   the prefix of the view (data_properties, object_properties, ...)
     * @param lens     the lens to add the unique key to
     * @param prefixes a map of shortNames to the full IRI
     */
    private void addUniqueKey(final String prefix,
                              final IRI iri,
                              final Lens lens,
                              final Map<String, String> prefixes) {

        // Columns follow projection order, and all of them together form the key.
        ImmutableList<QuotedID> identifiers = getQuotedIdMap(lens).values().stream().collect(ImmutableCollectors.toList());
        try {
            String name = getLocalName(iri, prefixes);
            // Prefix data_properties, local name age and columns id and age give
            // "data_properties_age_id_age_unique".
            String columnNames = identifiers.stream().map(QuotedID::getName).collect(Collectors.joining(UNDERSCORE));
            FunctionalDependency.Builder builder = UniqueConstraint.builder(lens, String.format("%s_%s_%s_unique",
                    prefix,
                    name,
                    columnNames
            ));
            for (QuotedID id : identifiers) builder.addDeterminant(id);
            builder.build();
        } catch (AttributeNotFoundException e) {
            throw new RuntimeException(String.format("Problem in creating unique constraint for the class %s_%s: %s",
                    prefix,
                    iri,
                    e.getMessage()
            ));
        }
    }

    /**
     * Adds a unique key over the given attributes of the lens.
     *
     * @param prefix   the prefix of the view (data_properties, object_properties, ...)
     * @param lens     the lens to add the unique key to
     * @param ids      the list of ids to be added to the unique constraint
     * @param prefixes a map of shortNames to the full IRI
     */
    private void addUniqueConstraint(final String prefix,
                                     final IRI iri,
                                     final Lens lens,
                                     final ImmutableList<QuotedID> ids,
                                     final Map<String, String> prefixes) {

        try {
            String name = getLocalName(iri, prefixes);
            // The same naming as addUniqueKey, but limited to the given ids.
            String columnNames = ids.stream().map(QuotedID::getName).collect(Collectors.joining(UNDERSCORE));
            FunctionalDependency.Builder builder = UniqueConstraint.builder(lens, String.format("%s_%s_%s_unique",
                    prefix,
                    name,
                    columnNames
            ));
            for (QuotedID id : ids) builder.addDeterminant(id);
            builder.build();
        } catch (AttributeNotFoundException e) {
            throw new RuntimeException(String.format("Problem in creating unique constraint for the class %s_%s: %s",
                    prefix,
                    iri,
                    e.getMessage()
            ));
        }
    }

    /**
     * Adds a foreign key from an attribute of a lens to an attribute of the referenced lens.
     *
     * @param lens     the lens to add the foreign key to
     * @param referencedLens the lens to be referenced
     * @param subject  The id of the attribute on which the foreign key is created
     * @param object   The id of the referenced attribute
     */
    private static void addForeignKey(final Lens lens,
                                      final Lens referencedLens,
                                      final QuotedID subject,
                                      final QuotedID object) {

        // Takes the last dot-separated part of the referenced lens ID and strips the quotes, so
        // `"classes"."Company"` gives Company.
        String referencedName = StringUtils.strip((referencedLens.getID().toString()).substring(referencedLens.getID().toString().lastIndexOf(".") + 1), "\"");
        //noinspection UnnecessaryLocalVariable
        String constraintName = String.format("%2$s:%3$s_%4$s_fkey",
                lens.getID(),
                subject.getName(),
                referencedName,
                object.getName(),
                object
        );

        ForeignKeyConstraint.Builder builder = ForeignKeyConstraint.builder(constraintName, lens, referencedLens);
        try {
            // A missing attribute is rethrown as a RuntimeException naming both attributes.
            builder.add(subject, object);
        } catch (AttributeNotFoundException e) {
            throw new RuntimeException(String.format("Problem in creating the reference between attributes %1$s, %2$s",
                    subject,
                    object
            ));
        }
        builder.build();
    }

    /**
     * Builds the name of the foreign key from an attribute of a lens to an attribute of the referenced lens.
     *
     * @param lens     the lens holding the foreign key
     * @param referencedLens the lens to be referenced
     * @param subject  The id of the attribute on which the foreign key is created
     * @param object   The id of the referenced attribute
     * @return the key name
     */
    private static String foreignKeyName(final Lens lens,
                                         final Lens referencedLens,
                                         final QuotedID subject,
                                         final QuotedID object) {

        // Builds the same name as addForeignKey.
        String referencedName = StringUtils.strip((referencedLens.getID().toString()).substring(referencedLens.getID().toString().lastIndexOf(".") + 1), "\"");
        //noinspection UnnecessaryLocalVariable
        String constraintName = String.format("%2$s:%3$s_%4$s_fkey",
                lens.getID(),
                subject.getName(),
                referencedName,
                object.getName(),
                object
        );
        return constraintName;
    }

    /**
     * Generates datatype of a RDF term
     *
     * @param term a ImmutableTerm
     * @return a function extracting the datatype of the ImmutableTerm
     */
    private ImmutableFunctionalTerm datatypeOf(final ImmutableTerm term) {
        return termFactory.getImmutableFunctionalTerm(functionSymbolFactory.getRequiredSPARQLFunctionSymbol("DATATYPE", 1), term);
    }

    /**
     * Generates isIRI function from a RDF term
     *
     * @param term a ImmutableTerm
     * @return a function making boolean expression whether a datatype is an IRI or not
     */
    private ImmutableFunctionalTerm isIriOf(final ImmutableTerm term) {
        return termFactory.getImmutableFunctionalTerm(functionSymbolFactory.getRequiredSPARQLFunctionSymbol("isIRI", 1), term);
    }

    /**
     * Generates lang function from a RDF term
     *
     * @param term a ImmutableTerm
     * @return a function extracting the lang of the ImmutableTerm
     */
    private ImmutableFunctionalTerm langOf(final ImmutableTerm term) {
        return termFactory.getImmutableFunctionalTerm(functionSymbolFactory.getRequiredSPARQLFunctionSymbol("LANG", 1), term);
    }

    /**
     * Returns the term of the first projected variable of an IQ
     *
     * @param iriString the IRI string the IQ belongs to
     * @param iq        --- the IQ tuple
     * @return the main term of the IQ
     */
    private ImmutableTerm getProjectedTerm(String iriString, IQ iq) {
        // The first projected variable is taken as the main term, and its inferred term is what
        // canShareColumn compares.
        Variable variable = iq.getProjectionAtom().getArguments().get(0);
        return projectionDefinitions(iriString, iq.getTree()).get(variable);
    }

    /**
     * Builds a view for each distinct datatype of the object variable.
     *
     * @param iri            --- the iri of the data property
     * @param dataProperties --- the type maps of the definitions of the property
     * @param objectVariable --- the variable holding the object of the property
     * @param index          --- semantic index required for looking for the connected classes
     * @param prefixes       --- the prefixes to be able to shorten the namespace IRI
     * @return the views of the data property, one per datatype
     */
    private ImmutableSet<TypedView> buildDatatypeViews(final String databaseName,
                                                       final IRI iri,
                                                       final ImmutableSet<ImmutableMap<Variable, RDFTermType>> dataProperties,
                                                       final boolean hasOtherKinds,
                                                       final boolean multiRows,
                                                       final SemanticIndexInterface index,
                                                       final QueryUnfolder unfolder,
                                                       final Variable objectVariable,
                                                       final Map<String, String> prefixes,
                                                       final ImmutableMap<String, ImmutableMap<String, ImmutableSet<String>>> languageTables,
                                                       final ShortNames shortNames
    ) {

        // Builds one view per distinct datatype. The "several datatypes" flag is
        // dataProperties.size() > 1, which counts type maps, so two maps with the same datatype
        // still make the view filter on it. The cast holds because the caller passes only maps
        // whose object type is a datatype other than a language datatype.
        return dataProperties.stream().map(m -> (RDFDatatype) m.get(objectVariable)).distinct().map(d -> buildDatatypeView(databaseName,
                iri,
                d,
                hasOtherKinds,
                dataProperties.size() > 1,
                unfolder,
                multiRows,
                index,
                prefixes,
                shortNames
        )).collect(ImmutableCollectors.toSet());
    }

    /**
     * Builds the view of a data property restricted to a single datatype.
     * The datatype is filtered only when the property also has other datatypes or kinds of values.
     */
    private TypedView buildDatatypeView(final String databaseName,
                                        final IRI iri,
                                        final RDFDatatype datatype,
                                        final boolean hasOtherKinds,
                                        final boolean multipleDatatypes,
                                        final QueryUnfolder unfolder,
                                        final boolean multiRows,
                                        final SemanticIndexInterface index,
                                        final Map<String, String> prefixes,
                                        final ShortNames shortNames) {

        // The view is named under data_properties, either by the datatype short name or by the
        // prefixed local name plus a lowercased datatype suffix.
        ImmutableList<RelationID> viewidParts = relationIdPair(DATA_PROPERTIES_PREFIX, databaseName, datatypeColumnName(iri, datatype, prefixes, shortNames));
        Variable valueVariable = termFactory.getVariable(getLocalName(iri, prefixes));
        Variable idVariable = termFactory.getVariable("id");

        // The projection is (id, value), and the value column is named after the property's local
        // name.
        DistinctVariableOnlyDataAtom projectionAtom = atomFactory.getDistinctVariableOnlyDataAtom(
                atomFactory.getRDFAnswerPredicate(2),
                idVariable,
                valueVariable);
        ConstructionNode rootNode = iqFactory.createConstructionNode(projectionAtom.getVariables(),
                substitutionFactory.getSubstitution());
        IQTree dataTypeTree = filteredTypeTree(hasOtherKinds, multipleDatatypes, valueVariable, idVariable, rootNode,
                termFactory.getConstantIRI(iri), termFactory.getConstantIRI(datatype.getIRI()));

        return buildPropertyView(DATA_PROPERTIES_PREFIX, viewidParts, iri, idVariable, valueVariable,
                ImmutableSet.of(idVariable, valueVariable),
                projectionAtom, dataTypeTree, multiRows, this::inferVariableTypes, unfolder, index, prefixes
        );
    }

    /**
     * Optimizes the tree of a property, turns it into a lens with a unique key and collects its bindings.
     */
    private TypedView buildPropertyView(final String prefix,
                                        final ImmutableList<RelationID> viewidParts,
                                        final IRI iri,
                                        final Variable idVariable,
                                        final Variable valueVariable,
                                        final ImmutableSet<Variable> variables,
                                        final DistinctVariableOnlyDataAtom projectionAtom,
                                        final IQTree tree,
                                        final boolean multiRows,
                                        final VariableTypeExtractor typeExtractor,
                                        final QueryUnfolder unfolder,
                                        final SemanticIndexInterface index,
                                        final Map<String, String> prefixes) {

        IQ iq = optimizeIQ(iqFactory.createIQ(projectionAtom, tree), unfolder);
        Lens lens = createLens(iq, viewidParts, typeExtractor.extract(iri.getIRIString(), iq), true);
        addUniqueKey(prefix, iri, lens, prefixes);
        ImmutableMultimap<Variable, Pair<IRI, String>> bindings = propertyBindings(iri, idVariable, valueVariable, variables, lens, multiRows, index, prefixes);
        return new TypedView(this, iri, lens, bindings);
    }

    /**
     * Binds the value variable to the range classes and the id variable to the domain classes of the property.
     */
    private ImmutableMultimap<Variable, Pair<IRI, String>> propertyBindings(final IRI iri,
                                                                            final Variable idVariable,
                                                                            final Variable valueVariable,
                                                                            final ImmutableSet<Variable> variables,
                                                                            final Lens lens,
                                                                            final boolean multiRows,
                                                                            final SemanticIndexInterface index,
                                                                            final Map<String, String> prefixes) {
        // When no bindings are needed, the view is left out of foreign key creation.
        if (!needsBindings(lens, multiRows, idVariable, valueVariable, variables)) return ImmutableMultimap.of();

        // The value column points to the range classes and the id column to the domain classes,
        // each paired with that class's id column name.
        ImmutableMultimap<Variable, Pair<IRI, String>> ranges = index.minimalRangeClasses(iri).stream()
                .collect(ImmutableCollectors.toMultimap(classIri -> valueVariable, classIri -> new Pair<>(classIri, idColumnName(classIri, prefixes))));
        ImmutableMultimap<Variable, Pair<IRI, String>> domains = index.minimalDomainClasses(iri).stream()
                .collect(ImmutableCollectors.toMultimap(classIri -> idVariable, classIri -> new Pair<>(classIri, idColumnName(classIri, prefixes))));
        return Stream.concat(ranges.entries().stream(), domains.entries().stream())
                .collect(ImmutableCollectors.toMultimap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * When uniqueness is checked, views whose id (or id and language) is unique get no bindings.
     */
    private boolean needsBindings(final Lens lens,
                                  final boolean multiRows,
                                  final Variable idVariable,
                                  final Variable valueVariable,
                                  final ImmutableSet<Variable> variables) {
        // Without the uniqueness check, a property view always gets bindings.
        if (!multiRows) return true;
        // Only a constraint on exactly {id} counts here; a larger constraint does not.
        if (isUniqueOn(lens, idVariable)) return false;
        // A language view counts as unique when the (id, lang) pair is unique.
        if (isLangLens(lens) && isUniqueWithLang(lens, idVariable, valueVariable, variables)) return false;
        return true;
    }

    private static boolean isLangLens(final Lens lens) {
        // A language view is recognised by having exactly three attributes, one of them named
        // "lang".
        return lens.getAttributes().size() == 3
                && lens.getAttributes().stream().anyMatch(attribute -> attribute.getID().getName().equals(LANG_COLUMN));
    }

    private static boolean isUniqueOn(final Lens lens, final Variable variable) {
        return lens.getIQ().getTree().inferUniqueConstraints().stream()
                .anyMatch(constraint -> constraint.equals(ImmutableSet.of(variable)));
    }

    private static boolean isUniqueWithLang(final Lens lens,
                                            final Variable idVariable,
                                            final Variable valueVariable,
                                            final ImmutableSet<Variable> variables) {
        // The lang variable is the one projected variable that is neither the id nor the value;
        // without it this throws.
        Variable langVariable = variables.stream()
                .filter(v -> !v.equals(idVariable) && !v.equals(valueVariable))
                .findFirst()
                .orElseThrow(() -> new RuntimeException("Language Properties should also have a lang property."));
        return lens.getIQ().getTree().inferUniqueConstraints().stream()
                .anyMatch(constraint -> constraint.equals(ImmutableSet.of(idVariable, langVariable)));
    }

    /**
     * This method extracts a view for a rdf:langString data property.
     *
     * @param databaseName database name to be used for creating the view id
     * @param iri          iri of the data property
     * @param unfolder     the unfolder to be used for optimizing the view
     * @param multiRows    whether the uniqueness of the view is checked before binding it
     * @param index        the index to be used for finding the incoming and outgoing edges
     * @param prefixes     the prefixes to be applied to the shorten IRI
     * @param shortNames   the attributes and views short names to be applied to the extracted view
     * @return a reformulation platform lens for such data properties
     */
    private TypedView buildLangStringView(final String databaseName,
                                          final IRI iri,
                                          final QueryUnfolder unfolder,
                                          final boolean multiRows,
                                          final SemanticIndexInterface index,
                                          final Map<String, String> prefixes,
                                          final ShortNames shortNames) {


        // The view is named by the lang-table short name if one is set, otherwise by the name
        // ending in _langstring.
        ImmutableList<RelationID> viewidParts = relationIdPair(DATA_PROPERTIES_PREFIX, databaseName, langStringName(iri, prefixes, shortNames));
        Variable idVariable = termFactory.getVariable("id");
        Variable valueVariable = termFactory.getVariable(getLocalName(iri, prefixes));
        Variable langVariable = termFactory.getVariable(LANG_COLUMN);
        IRIConstant datatypeIri = termFactory.getConstantIRI(RDF.LANGSTRING);


        DistinctVariableOnlyDataAtom projectionAtom = atomFactory.getDistinctVariableOnlyDataAtom(
                atomFactory.getRDFAnswerPredicate(3),
                idVariable,
                valueVariable,
                langVariable);
        // The lang column is computed as LANG(value) in the root node.
        ConstructionNode rootNode = iqFactory.createConstructionNode(projectionAtom.getVariables(),
                substitutionFactory.getSubstitution(langVariable, langOf(valueVariable)));
        // The datatype is always filtered for language strings
        IQTree dataTypeTree = filteredTypeTree(true, true, valueVariable, idVariable, rootNode, termFactory.getConstantIRI(iri), datatypeIri);

        // The lang variable is passed along so that the (id, lang) uniqueness can be checked.
        return buildPropertyView(DATA_PROPERTIES_PREFIX, viewidParts, iri, idVariable, valueVariable,
                ImmutableSet.of(idVariable, valueVariable, langVariable),
                projectionAtom, dataTypeTree, multiRows, this::firstVariableTypes, unfolder, index, prefixes
        );
    }

    private IQTree typeTriple(final Variable idVariable,
                              final IRI iri) {

        IRIConstant propertyIri = termFactory.getConstantIRI(iri);
        return iqFactory.createIntensionalDataNode(atomFactory.getIntensionalTripleAtom(idVariable, rdfTypeIri, propertyIri));
    }

    private IQTree filteredTypeTree(final boolean hasOtherKinds,
                                    boolean multipleDatatypes,
                                    final Variable valueVariable,
                                    final Variable idVariable,
                                    final ConstructionNode throughNode,
                                    final IRIConstant propertyIri,
                                    final IRIConstant datatypeIri) {

        // Neither a filter nor the construction node is added only when both flags are false. The
        // lang-string view always passes true, so its lang binding in the construction node is
        // kept.
        if (!hasOtherKinds && !multipleDatatypes) return tripleNode(idVariable, propertyIri, valueVariable);

        // A SPARQL non-strict equality is turned into a DB boolean so that it can be used as the
        // filter condition.
        ImmutableFunctionalTerm datatypeEq = termFactory.getSPARQLNonStrictEquality(datatypeOf(valueVariable), datatypeIri);

        FilterNode filterNode = iqFactory.createFilterNode(termFactory.getRDF2DBBooleanFunctionalTerm(datatypeEq));
        return iqFactory.createUnaryIQTree(
                throughNode,
                iqFactory.createUnaryIQTree(filterNode, tripleNode(idVariable, propertyIri, valueVariable))
        );
    }

    private IntensionalDataNode tripleNode(Variable subject, IRIConstant predicate, Variable object) {
        return iqFactory.createIntensionalDataNode(atomFactory.getIntensionalTripleAtom(subject, predicate, object));
    }

    private IQTree datatypeFilterTree(final IRI iri,
                                      final RDFDatatype rdfDatatype,
                                      final Variable idVariable,
                                      final Variable valueVariable
    ) {

        // A language-tagged datatype is matched on LANG(value) against its tag as an xsd:string
        // literal, so a tag en keeps only values in en. Any other datatype is matched on
        // DATATYPE(value) against its IRI. Both comparisons use strict equality.
        ImmutableExpression datatypeEq = rdfDatatype.getLanguageTag()
                .map(t -> termFactory.getStrictEquality(langOf(valueVariable),
                        termFactory.getRDFLiteralConstant(t.getFullString(), XSD.STRING)))
                .orElseGet(() -> termFactory.getStrictEquality(datatypeOf(valueVariable),
                        termFactory.getConstantIRI(rdfDatatype.getIRI())));
        return iqFactory.createUnaryIQTree(iqFactory.createFilterNode(datatypeEq), tripleNode(idVariable, termFactory.getConstantIRI(iri), valueVariable));
    }

    private IQTree tripleTree(final Variable idVariable,
                              final IRI iri,
                              final Variable valueVariable
    ) {
        return tripleNode(idVariable, termFactory.getConstantIRI(iri), valueVariable);
    }

    /**
     * Builds the views of the properties of the mapping.
     * It takes into account the data types, the languages and the object values.
     *
     * @param databaseName      database name, used for making the name of the view
     * @param obdaSpecification specification used to derive the list of properties and extract their definitions
     * @param index             index used to find the property in the clusters
     * @param unfolder          unfolder used to optimize the view
     * @param rdfPredicate      the predicate used to select the property from the mapping
     * @param prefixes          the prefixes used to solve the 'local names' in case of necessity
     * @param shortNames        the set of short names to be used in the views and attributes
     * @return the set of views corresponding to the properties satisfying the given predicate
     */
    private ImmutableSet<TypedView> buildPropertyViews(final String databaseName,
                                                       final OBDASpecification obdaSpecification,
                                                       final boolean multiRows,
                                                       final SemanticIndexInterface index,
                                                       final QueryUnfolder unfolder,
                                                       final RDFAtomPredicate rdfPredicate,
                                                       final Map<String, String> prefixes,
                                                       final ImmutableMap<String, ImmutableMap<String, ImmutableSet<String>>> languageTables,
                                                       final ShortNames shortNames) {

        // Create a view for each property

        ImmutableSet<IRI> rdfProperties = obdaSpecification.getSaturatedMapping().getRDFProperties(rdfPredicate);
        ImmutableSet.Builder<TypedView> builder = ImmutableSet.builder();
        for (IRI iri : rdfProperties) {
            // get() throws NoSuchElementException if a property listed by the mapping has no
            // definition.
            IQ propertyDefinition = obdaSpecification.getSaturatedMapping().getRDFPropertyDefinition(rdfPredicate, iri).get();
            IQ normalizedPropertyDefinition = propertyDefinition.normalizeForOptimization();

            // Taking the third element as the object of the triple
            Variable objectVariable = normalizedPropertyDefinition.getProjectionAtom().getArguments().get(2);
            // A ViewBuildException for one property is logged and the loop goes on with the next
            // one. Views already added for that property stay in the result.
            try {
                // Split the types of the object into plain datatypes, language strings and objects
                ImmutableSet<ImmutableMap<Variable, RDFTermType>> typeMap = possibleTypeMaps(iri.getIRIString(), propertyDefinition);
                // LangDatatype is also an RDFDatatype, so it has to be excluded here to keep
                // language strings out of the plain datatype views.
                ImmutableSet<ImmutableMap<Variable, RDFTermType>> datatypes = typeMap.stream().filter(m -> m.get(objectVariable) instanceof RDFDatatype).
                        filter(m -> !(m.get(objectVariable) instanceof LangDatatype)).
                        collect(ImmutableCollectors.toSet());

                ImmutableSet<ImmutableMap<Variable, RDFTermType>> languages = typeMap.stream().filter(m -> m.get(objectVariable) instanceof LangDatatype).
                        collect(ImmutableCollectors.toSet());

                ImmutableSet<ImmutableMap<Variable, RDFTermType>> objects = typeMap.stream().filter(m -> m.get(objectVariable) instanceof ObjectRDFType).
                        collect(ImmutableCollectors.toSet());

                // If we have datatype properties
                if (!datatypes.isEmpty()) {
                    // Datatype views filter on their datatype whenever the property also yields
                    // language strings or resources.
                    boolean hasOtherKinds = languages.size() + objects.size() > 0;

                    // Create a view for every datatype of the property
                    builder.addAll(this.buildDatatypeViews(databaseName,
                            iri,
                            datatypes,
                            hasOtherKinds,
                            multiRows,
                            index,
                            unfolder,
                            objectVariable,
                            prefixes,
                            languageTables,
                            shortNames
                    ));
                }

                // Create a view for the LANGSTRING values of the property
                if (!languages.isEmpty()) {
                    builder.add(buildLangStringView(databaseName, iri, unfolder, multiRows, index, prefixes, shortNames));
                }

                // Create a view for the property if it is an object property.
                if (!objects.isEmpty()) {
                    // The object view keeps only IRIs whenever the property also yields literals.
                    boolean hasLiterals = languages.size() + datatypes.size() > 0;

                    builder.add(buildObjectView(databaseName, iri, hasLiterals, multiRows, unfolder, prefixes, shortNames, index));
                }

            } catch (ViewBuildException e) {
                // We catch and continue as failure for 1 query
                LOGGER.error("Problem in generating view for the property" + iri.getIRIString());
            }
        }
        return builder.build();
    }


    private TypedView buildObjectView(final String databaseName,
                                      final IRI iri,
                                      boolean hasLiterals,
                                      boolean multiRows,
                                      final QueryUnfolder unfolder,
                                      final Map<String, String> prefixes,
                                      final ShortNames shortNames,
                                      final SemanticIndexInterface index
    ) {


        ImmutableList<RelationID> viewidParts = relationIdPair(OBJECT_PROPERTIES_PREFIX, databaseName, plainName(iri, prefixes, shortNames));
        Variable idVariable = termFactory.getVariable("id");
        // The object column is named after the property's local name, and the subject column is
        // always "id".
        Variable objectVariable = termFactory.getVariable(new PrefixedIri(iri, prefixes).getLocalName());
        IRIConstant propertyIri = termFactory.getConstantIRI(iri);

        IQTree objectPropertyTree;
        if (!hasLiterals) {
            objectPropertyTree = tripleNode(idVariable, propertyIri, objectVariable);
        } else {

            // SPARQL isIRI is false for literals and blank nodes, so both are dropped from the
            // object view.
            FilterNode filterNode = iqFactory.createFilterNode(termFactory.getRDF2DBBooleanFunctionalTerm(isIriOf(objectVariable)));
            objectPropertyTree = iqFactory.createUnaryIQTree(filterNode, tripleNode(idVariable, propertyIri, objectVariable));
        }

        DistinctVariableOnlyDataAtom projectionAtom = atomFactory.getDistinctVariableOnlyDataAtom(
                atomFactory.getRDFAnswerPredicate(2),
                idVariable,
                objectVariable);
        return buildPropertyView(OBJECT_PROPERTIES_PREFIX, viewidParts, iri, idVariable, objectVariable,
                ImmutableSet.of(idVariable, objectVariable),
                projectionAtom, objectPropertyTree, multiRows, this::inferVariableTypes, unfolder, index, prefixes
        );
    }

    /**
     * Builds the relation IDs of a view: one under the given prefix, and one under the database name and the prefix.
     *
     * @param prefix       the prefix of the view (classes, data_properties, object_properties)
     * @param databaseName database name
     * @param name         the name of the view
     * @return a pair of relation IDs
     */
    private ImmutableList<RelationID> relationIdPair(final String prefix,
                                                     final String databaseName,
                                                     final String name) {


        // Every view gets two IDs: prefix.name and database.prefix.name.
        return ImmutableList.of(
                idFactory.createRelationID(quote(prefix), quote(name)),
                idFactory.createRelationID(quote(databaseName), quote(prefix), quote(name))
        );
    }

    /**
     * Builds the relation IDs of a class view. Invisible classes must not get a view.
     */
    private ImmutableList<RelationID> classRelationIds(final String databaseName,
                                                       final IRI iri,
                                                       final String viewPrefix) {
        // Returns null for an IRI outside the vocabulary, which then falls under the classes
        // prefix.
        VocabularyTerms term = VocabularyTerms.fromIri(iri);
        if (term != null && !term.isVisible()) {
            throw new RuntimeException(String.format("The class %1$s is invisible. Wrong attempt to make a view.", iri));
        }
        // Visible vocabulary classes are filed under their own table prefix instead of classes.
        return relationIdPair(term != null ? term.getTablePrefix() : CLASSES_PREFIX, databaseName, viewPrefix);
    }

    private String idColumnName(final IRI iri, final Map<String, String> prefixes) {
        String name = getLocalName(iri, prefixes);
        // The local name has its first letter lowercased and gets "_id" appended; Person gives
        // person_id. The suffix matters because isIdName sorts such columns first.
        return String.format("%s_id", capitalizeFirst(name, false));
    }

    private Variable idVariableOf(final IRI iri, final Map<String, String> prefixes) {
        return termFactory.getVariable(idColumnName(iri, prefixes));
    }

    private IQTree connectByLeftJoins(final ImmutableMap<ImmutableSet<Variable>, IQTree> trees) {
        // An empty map has no tree to start the join from, so this throws. Callers guard against
        // it, as buildProjectedIQ does.
        if (trees.keySet().size() == 0) {
            throw new RuntimeException("Zero queries cannot be connected using left joins. Something went wrong!");
        }
        if (trees.keySet().size() == 1) {
            return trees.entrySet().stream().findFirst().get().getValue();
        }
        // The first group's tree is the leftmost operand, and the other trees are left-joined
        // after it one by one.
        ImmutableSet<Variable> first = trees.keySet().stream().findFirst().get();
        IQTree tree = trees.get(first);
        // Collecting into a set first merges equal trees, so a tree stored under two keys is
        // joined only once.
        return trees.entrySet().stream()
                .filter(entry -> entry.getKey() != first)
                .map(Map.Entry::getValue)
                .collect(ImmutableCollectors.toSet()).stream()
                .reduce(tree, (left, right) -> iqFactory.createBinaryNonCommutativeIQTree(iqFactory.createLeftJoinNode(), left, right));
    }

    private IQTree leftJoinAll(final IQTree tree, final ImmutableCollection<IQTree> trees) {
        return trees.stream()
                .reduce(tree, (left, right) -> iqFactory.createBinaryNonCommutativeIQTree(iqFactory.createLeftJoinNode(), left, right));
    }

    /**
     * Sorts the variables of the class view: id columns first, then by their dotted path.
     */
    private ImmutableList<Variable> sortedVariables(final String iriString,
                                                    final ImmutableMap<ImmutableSet<Variable>, IQTree> queryGroups,
                                                    final IQTree treeWithId,
                                                    final ConcurrentHashMap<Variable, VariableDefinition> variableDefinitionMap,
                                                    final QueryUnfolder unfolder) {
        return possibleTypeMaps(iriString, buildProjectedIQ(queryGroups.keySet().stream().flatMap(Collection::stream).distinct().collect(ImmutableCollectors.toList()), queryGroups, treeWithId, unfolder)).
                stream().flatMap(q -> q.keySet().stream()).
                distinct().
                sorted((first, second) -> compareVariableNames(first, second, variableDefinitionMap)).collect(ImmutableCollectors.toList());
    }

    private IQ buildProjectedIQ(final ImmutableList<Variable> variables,
                                final ImmutableMap<ImmutableSet<Variable>, IQTree> queryGroups,
                                final IQTree treeWithId,
                                final QueryUnfolder unfolder) {
        // With no groups the class tree is projected on its own; this also keeps
        // connectByLeftJoins from seeing an empty map.
        IQTree tree = queryGroups.entrySet().size() == 0 ? treeWithId : connectByLeftJoins(queryGroups);
        DistinctVariableOnlyDataAtom projectionAtom = atomFactory.getDistinctVariableOnlyDataAtom(
                atomFactory.getRDFAnswerPredicate(variables.size()),
                variables);
        ConstructionNode rootNode = iqFactory.createConstructionNode(projectionAtom.getVariables(),
                substitutionFactory.getSubstitution());
        return optimizeIQ(iqFactory.createIQ(projectionAtom, iqFactory.createUnaryIQTree(rootNode, tree)), unfolder);
    }

    /**
     * Any name ending in "_id" counts, including data columns whose name happens to end that way.
     */
    private static boolean isIdName(final String name) {
        return name.endsWith("_id");
    }

    private int compareVariableNames(final Variable first,
                                     final Variable second,
                                     final ConcurrentHashMap<Variable, VariableDefinition> variableDefinitionMap) {
        // Names ending in "_id" sort before every other column, which keeps the id columns at the
        // front of the view; two such names are compared as any other two.
        if (isIdName(first.getName()) && !isIdName(second.getName())) return -1;
        if (isIdName(second.getName()) && !isIdName(first.getName())) return 1;
        // Names are compared part by part along their dotted path; "worksFor.name" splits into
        // worksFor and name.
        ImmutableList<String> firstParts = nameParts(first);
        ImmutableList<String> secondParts = nameParts(second);
        return compareNameParts(first, second, firstParts, secondParts, variableDefinitionMap, 0);
    }

    private int compareNameParts(final Variable first,
                                 final Variable second,
                                 final ImmutableList<String> firstParts,
                                 final ImmutableList<String> secondParts,
                                 final ConcurrentHashMap<Variable, VariableDefinition> variableDefinitionMap) {
        return compareNameParts(first, second, firstParts, secondParts, variableDefinitionMap, 0);
    }

    private int compareNameParts(final Variable first,
                                 final Variable second,
                                 final ImmutableList<String> firstParts,
                                 final ImmutableList<String> secondParts,
                                 final ConcurrentHashMap<Variable, VariableDefinition> variableDefinitionMap,
                                 final int start) {
        int index = start;
        while (true) {
            // Both reads stay in range: the loop returns once index reaches the last position of
            // the shorter list.
            String firstPart = firstParts.get(index);
            String secondPart = secondParts.get(index);
            // The last part of a name is never compared on its own. As soon as either name reaches
            // its last part, compareByLength decides on the full names. Example: "a.b" against
            // "a.c.d" has equal parts at index 0, and index 1 is the last part of "a.b", so
            // compareByLength(a.b, a.c.d, 2, 3) decides.
            if (index == firstParts.size() - 1) {
                return compareByLength(first, second, firstParts.size(), secondParts.size(), variableDefinitionMap);
            }
            if (index == secondParts.size() - 1) {
                // The arguments are swapped and the result negated, so compareByLength always gets
                // the variable whose last part was reached as its first argument.
                return -1 * compareByLength(second, first, secondParts.size(), firstParts.size(), variableDefinitionMap);
            }
            int comparison = firstPart.compareTo(secondPart);
            if (comparison != 0) return comparison;
            index++;
        }
    }

    private int compareByLength(final Variable first,
                                final Variable second,
                                final int firstLength,
                                final int secondLength,
                                final ConcurrentHashMap<Variable, VariableDefinition> variableDefinitionMap) {
        // Names at the same depth: data property columns come before object columns, then the full
        // names decide.
        if (firstLength == secondLength) {
            if (isDataProperty(first, variableDefinitionMap) && !isDataProperty(second, variableDefinitionMap)) return -1;
            if (!isDataProperty(first, variableDefinitionMap) && isDataProperty(second, variableDefinitionMap)) return 1;
            return first.getName().compareTo(second.getName());
        }
        // Names at different depths: the first one moves ahead only if it is a data property
        // column; otherwise plain name order decides.
        if (isDataProperty(first, variableDefinitionMap)) return -1;
        return first.getName().compareTo(second.getName());
    }

    private static boolean isDataProperty(final Variable variable,
                                          final ConcurrentHashMap<Variable, VariableDefinition> variableDefinitionMap) {
        return variableDefinitionMap.get(variable) == VariableDefinition.DataPropertyVariable;
    }

    private static ImmutableList<String> nameParts(final Variable variable) {
        return Arrays.stream(variable.getName().split("\\.")).collect(ImmutableCollectors.toList());
    }

    /**
     * Maps the name of each projected variable of the lens to the id of the corresponding attribute.
     */
    private static ImmutableMap<String, QuotedID> getQuotedIdMap(final Lens lens) {
        // Projection position i corresponds to lens attribute i + 1, because attributes are
        // numbered from 1. A projection (id, age) maps id to attribute 1 and age to attribute 2.
        DistinctVariableOnlyDataAtom projectionAtom = lens.getIQ().getProjectionAtom();
        return IntStream.range(0, projectionAtom.getArity()).boxed()
                .collect(ImmutableCollectors.toMap(i -> projectionAtom.getTerm(i).getName(),
                        i -> lens.getAttribute(i + 1).getID()));
    }

    /**
     * Adds a foreign key for every binding of a view that points to a class having a view.
     */
    private void addForeignKeys(final ImmutableSet<TypedView> views) {
        ImmutableMultimap<IRI, Lens> lensesByIri = views.stream()
                .collect(ImmutableCollectors.toMultimap(v -> v.iri, TypedView::getLens));
        ImmutableMap<Lens, ImmutableMap<String, QuotedID>> quotedIds = views.stream().map(TypedView::getLens)
                .collect(ImmutableCollectors.toMap(lens -> lens, ViewFactory::getQuotedIdMap));
        // Bindings whose target class has no view, such as an invisible class, are skipped.
        views.forEach(view -> view.bindings.entries().stream()
                .filter(entry -> lensesByIri.containsKey(entry.getValue().getValue0()))
                .forEach(entry -> addBindingForeignKey(view, entry, lensesByIri, quotedIds)));
    }

    private void addBindingForeignKey(final TypedView view,
                                      final Map.Entry<Variable, Pair<IRI, String>> binding,
                                      final ImmutableMultimap<IRI, Lens> lensesByIri,
                                      final ImmutableMap<Lens, ImmutableMap<String, QuotedID>> quotedIds) {
        Lens lens = view.getLens();
        ImmutableCollection<Lens> referenced = lensesByIri.get(binding.getValue().getValue0());
        // A target IRI must map to exactly one lens; anything else throws.
        if (referenced.size() != 1) {
            throw new RuntimeException("Exactly one lense is expected for adding the foreignkey. Something has gone wrong!");
        }
        Lens referencedLens = referenced.stream().findFirst().get();
        // Binding keys are variable names of the owning lens. Binding values carry the id column
        // name of the target class lens.
        QuotedID subject = quotedIds.get(lens).get(binding.getKey().getName());
        QuotedID object = quotedIds.get(referencedLens).get(binding.getValue().getValue1());
        addForeignKey(lens, referencedLens, subject, object);
    }

    ///////////////////////////////////
    /// THE RECURSION STARTS HERE!!! //
    ///////////////////////////////////

    /**
     * Extracts the trees of the usages of one property:
     * data properties give a column per datatype, object properties give a column for the object.
     *
     * @param rootIri        --- the class the recursion started from
     * @param originalIri    --- the class the property is used from
     * @param iri            --- the iri of the property
     * @param idVariable     --- the variable to be used as the ID (subject) of the node
     * @param ownerId        --- the names of the nodes on the path, used for naming the columns
     * @param prefixes       --- the prefixes to be able to shorten the namespace IRI
     * @return the columns and their trees
     */
    public ImmutableMap<ImmutableSet<Variable>, IQTree> extractViews(final IRI rootIri,
                                                                     final IRI originalIri,
                                                                     final IRI iri,
                                                                     final ImmutableSet<? extends PropertyUsage> propertyUsages,
                                                                     final Variable idVariable,
                                                                     final ImmutableList<String> ownerId,
                                                                     final int currentDepth,
                                                                     final int depth,
                                                                     final ConcurrentHashMap<Variable, VariableDefinition> variableDefinitionMap,
                                                                     final Multimap<Variable, IRI> variableClassTypeMap,
                                                                     final SemanticIndexInterface index,
                                                                     final Map<String, String> prefixes,
                                                                     final ImmutableSet<String> ignoredLanguages,
                                                                     final HashSet<String> ignoredAlreadyProcessedColumns,
                                                                     final ShortNames shortNames
    ) {

        /* For Data Properties:
         *  > Every datatype of the property is a separate column
         * */
        if (propertyUsages.stream().anyMatch(p -> p instanceof DataPropertyUsage)) {
            // One data usage is enough to send the whole set here. Any non-data usages in the set
            // are dropped by the DataPropertyUsage filter in extractDataViews.
            return extractDataViews(iri, propertyUsages, idVariable, ownerId, variableDefinitionMap, prefixes,
                    ignoredLanguages, ignoredAlreadyProcessedColumns, shortNames);
        }

        /*
         * For ObjectProperties:
         *  > Is it already processed?
         *  > Do we have hit the limit?
         * */
        return extractObjectViews(rootIri, originalIri, iri, propertyUsages, idVariable, ownerId, currentDepth, depth,
                variableDefinitionMap, variableClassTypeMap, index, prefixes, ignoredLanguages, ignoredAlreadyProcessedColumns, shortNames);
    }

    private ImmutableMap<ImmutableSet<Variable>, IQTree> extractDataViews(final IRI iri,
                                                                          final ImmutableSet<? extends PropertyUsage> propertyUsages,
                                                                          final Variable idVariable,
                                                                          final ImmutableList<String> ownerId,
                                                                          final ConcurrentHashMap<Variable, VariableDefinition> variableDefinitionMap,
                                                                          final Map<String, String> prefixes,
                                                                          final ImmutableSet<String> ignoredLanguages,
                                                                          final HashSet<String> ignoredAlreadyProcessedColumns,
                                                                          final ShortNames shortNames) {

        // Collect the datatype of each of the data property usages
        ImmutableMap<DataPropertyUsage, RDFDatatype> dataUsages = propertyUsages.stream()
                .filter(p -> p instanceof DataPropertyUsage)
                .map(p -> (DataPropertyUsage) p)
                .collect(ImmutableCollectors.toMap(Function.identity(), DataPropertyUsage::getDatatype));


        // Group the usages by their datatypes
        ImmutableMultimap<RDFDatatype, DataPropertyUsage> propertyDatatypes = dataUsages.entrySet().stream().
                collect(ImmutableCollectors.toMultimap(Map.Entry::getValue, Map.Entry::getKey));


        // A datatype whose usages cannot share one column gets no column at all.
        ImmutableSet<RDFDatatype> columnDatatypes = propertyDatatypes.asMap().entrySet().stream().
                filter(entry -> canShareColumn(iri.getIRIString(), ImmutableSet.copyOf(entry.getValue()))).
                map(Map.Entry::getKey).
                collect(ImmutableCollectors.toSet());


        // A map from the data type to the variable used for its column
        ImmutableMap<RDFDatatype, Variable> allFieldVariables = columnDatatypes.stream().
                collect(ImmutableCollectors.toMap(Functions.identity(),
                        datatype -> termFactory.getVariable(datatypeQualifiedName(
                                iri,
                                ownerId,
                                datatype,
                                prefixes,
                                shortNames
                        ))
                ));

        // Columns whose names are in the ignore list are dropped here; the next step records them
        // as met for the warning.
        ImmutableMap<RDFDatatype, Variable> fieldVariables = allFieldVariables.entrySet().stream().
                filter(entry -> !ignoredLanguages.contains(entry.getValue().getName())).
                collect(ImmutableCollectors.toMap());

        allFieldVariables.entrySet().stream().filter(entry -> ignoredLanguages.contains(entry.getValue().getName())).
                forEach(entry -> ignoredAlreadyProcessedColumns.add(entry.getValue().getName()));
       /*
           For every data type we select:
            > The SubTree (which yields all the variables).
            > The sub variables are marked to be data property variables
            > A map from datatype to selected subtree is returned
        */

        ImmutableMap<ImmutableSet<Variable>, IQTree> result = columnDatatypes.stream().
                filter(datatype -> fieldVariables.keySet().contains(datatype)).
                collect(ImmutableCollectors.toMap(datatype -> ImmutableSet.of(fieldVariables.get(datatype)),
                        datatype -> datatypeFilterTree(iri, datatype, idVariable, fieldVariables.get(datatype))
                )).entrySet().stream().collect(ImmutableCollectors.toMap());

        ImmutableSet<ImmutableSet<Variable>> columnGroups = result.keySet();

        // These marks drive the column order: at equal depth, data columns sort before object
        // columns.
        markVariables(columnGroups, VariableDefinition.DataPropertyVariable, variableDefinitionMap);
        /*
        There is no need to do a recursive call!!!
         */
        return result;
    }


    private static void markVariables(final ImmutableSet<ImmutableSet<Variable>> variableGroups,
                                      final VariableDefinition definition,
                                      ConcurrentHashMap<Variable, VariableDefinition> variableDefinitionMap) {

        ImmutableSet<Variable> variables = variableGroups.stream().flatMap(Collection::stream).collect(ImmutableCollectors.toSet());
        // An existing mark for the same variable is overwritten.
        variables.stream().forEach(variable -> variableDefinitionMap.put(variable, definition));
    }

    /**
     * Extracts the trees of a class: a single node for a class without usages, otherwise the nested trees of its usages.
     *
     * @param iri             the class used to initiate the search for the outgoing edges
     * @param viewPrefix      the name of the view
     * @param treeSoFar       the tree of the class itself
     * @param depth           how deep the outgoing edges are followed
     * @param index           the index to be used for finding the outgoing edges
     * @param idVariable      the variable of the id of the class
     * @param prefixes        the prefixes to be used to find the localNames
     * @param ignoredLanguage a list of columns to be ignored
     * @param ignoredColumns  the ignored columns that were met
     * @param shortNames      the set of short names to be used in the views and attributes
     * @return the set of properties together with their sub-tree that are related to the IRI.
     */
    private ImmutableMap<ImmutableSet<Variable>, IQTree> extractRdfTypedTrees(final IRI iri,
                                                                              final String viewPrefix,
                                                                              final IQTree treeSoFar,
                                                                              final int depth,
                                                                              final SemanticIndexInterface index,
                                                                              final Variable idVariable,
                                                                              final ConcurrentHashMap<Variable, VariableDefinition> variableDefinitionMap,
                                                                              final Multimap<Variable, IRI> variableClassTypeMap,
                                                                              final Map<String, String> prefixes,
                                                                              final ImmutableSet<String> ignoredLanguage,
                                                                              final HashSet<String> ignoredColumns,
                                                                              final ShortNames shortNames
    ) {

        //check all the nodes connecting through the edges
        ClassUsage classUsage;
        // A class without usages is a leaf: a single group holding only its id and its rdf:type
        // tree.
        if ((classUsage = index.getClassUsage(iri).orElse(null)) == null) {
            // If nothing is outgoing for this point, then this class is a leaf class, thus, the tree composed of a single node is returned
            return ImmutableMap.of(ImmutableSet.of(idVariable), treeSoFar);
        } else {
            // The walk starts at depth 0 with an empty name path, so top-level columns have no
            // dotted prefix.
            return extractNested(iri, viewPrefix, iri, treeSoFar, ImmutableSet.of(classUsage), 0, depth, ImmutableList.of(), index, idVariable, variableDefinitionMap, variableClassTypeMap, prefixes, ignoredLanguage, ignoredColumns, shortNames);
        }
    }

    /**
     * Handles one node of the walk. The data and object usages of the node give column groups,
     * which are left-joined onto the node's own tree. Each outgoing edge that passes canShareColumn
     * is then followed one level deeper while currentDepth is below depth. At both levels, a
     * column group produced by more than one distinct tree is dropped, so a column name with
     * conflicting definitions gets no column. The result has at most one entry, which joins all
     * the groups.
     */
    private ImmutableMap<ImmutableSet<Variable>, IQTree> extractNested(final IRI rootIri,
                                                                       final String viewPrefix,
                                                                       final IRI iri,
                                                                       final IQTree treeSoFar,
                                                                       final ImmutableSet<ClassUsage> classUsages,
                                                                       final int currentDepth,
                                                                       final int depth,
                                                                       final ImmutableList<String> localNames,
                                                                       final SemanticIndexInterface index,
                                                                       final Variable idVariable,
                                                                       final ConcurrentHashMap<Variable, VariableDefinition> variableDefinitionMap,
                                                                       final Multimap<Variable, IRI> variableClassTypeMap,
                                                                       final Map<String, String> prefixes,
                                                                       final ImmutableSet<String> ignoredLanguage,
                                                                       final HashSet<String> ignoredColumns,
                                                                       final ShortNames shortNames) {

        // Extract the variables and the trees
        Map<ImmutableSet<Variable>, IQTree> nested = extractWith(rootIri, iri,
                Stream.concat(classUsages.stream().flatMap(c -> c.getDataPropertyUsages().stream()), classUsages.stream().flatMap(classUsage -> classUsage.getObjectPropertyUsages().stream())).collect(ImmutableCollectors.toList()),
                idVariable,
                localNames,
                currentDepth,
                depth,
                variableDefinitionMap,
                variableClassTypeMap,
                index,
                prefixes,
                ignoredLanguage,
                ignoredColumns,
                shortNames,
                this::extractViews).entrySet().stream().collect(Collectors.groupingBy(Map.Entry::getKey, Collectors.mapping(Map.Entry::getValue, ImmutableCollectors.toSet()))).entrySet().stream().filter(m -> m.getValue().size() == 1).collect(ImmutableCollectors.toMap(Map.Entry::getKey, e -> e.getValue().stream().findFirst().get()));
        // When the id column of this node is in the ignore list, the node's own tree is not joined
        // in. The groups are kept as they are, and an empty result stays empty.
        if (ignoredLanguage.contains(idVariable.getName())) {
            nested = nested.keySet().size() == 0 ? ImmutableMap.of() : nested;
        } else {
            // Only the first group is left-joined to the node's tree (see leftJoinWith). With no
            // groups, the node still contributes its id column alone.
            nested = nested.keySet().size() != 0 ? leftJoinWith(treeSoFar, nested) : ImmutableMap.of(ImmutableSet.of(idVariable), treeSoFar);

        }
        // Feed the IRIs that points out by the edges' of the node being considered
        Map<IRI, ImmutableSet<ClassUsage>> outgoingEdgesMap = classUsages.stream().flatMap(classUsage -> classUsage.getObjectPropertyUsages().stream()).
                // Group all iris of the children that are connected through the same edge
                        collect(Collectors.groupingBy(PropertyUsage::getPredicateIri, ImmutableCollectors.toSet())).
                // Filter the singletons
                        entrySet().stream().filter(edge -> canShareColumn(edge.getKey().getIRIString(), edge.getValue())).
                        collect(ImmutableCollectors.toMap()).entrySet().stream().
                // For any operable edge collect the ClassUsages of its targets
                        collect(ImmutableCollectors.toMap(Map.Entry::getKey, edge -> edge.getValue().stream()
                        .flatMap(e -> index.getClassUsage(e.getObjectType()).stream())
                        .collect(ImmutableCollectors.toSet())
                ));

        // Stays empty at the last level. The edge map above keeps only property IRIs whose object
        // usages pass canShareColumn.
        Map<ImmutableSet<Variable>, IQTree> deeperNested = ImmutableMap.of();
        // Deeper nested only if the depth is reachable
        if (currentDepth < depth) {
            // Every call below passes currentDepth + 1. With depth 0 no edge is followed; with
            // depth 2, edges are followed two levels out from the root class.
            deeperNested = outgoingEdgesMap.entrySet().stream().flatMap(edge -> {
                IRI edgeIri = edge.getKey();
                // The deeper subject is named by its dotted path. The path [worksFor] plus the
                // edge address gives "worksFor.address", and short id names replace local names.
                Variable subject = termFactory.getVariable(qualifiedNameOf(localNames, edge.getKey(), prefixes, shortNames));

                // Literal objects are filtered out, so only resources are followed as nodes.
                IQTree edgeTree = nonLiteralTree(idVariable, subject, edgeIri);
                // Extract all the trees and the variables from this outgoing edge
                return extractNested(rootIri,
                        viewPrefix,
                        edgeIri,
                        edgeTree,
                        edge.getValue(),
                        currentDepth + 1,
                        depth,
                        appendName(localNames, edge.getKey(), prefixes, shortNames),
                        index,
                        subject,
                        variableDefinitionMap,
                        variableClassTypeMap,
                        prefixes,
                        ignoredLanguage,
                        ignoredColumns,
                        shortNames
                ).entrySet().stream();
            }).collect(ImmutableCollectors.toList()).stream().collect(Collectors.groupingBy(Map.Entry::getKey, Collectors.mapping(Map.Entry::getValue, ImmutableCollectors.toSet())))
                    .entrySet().stream()
                    .filter(m -> m.getValue().size() == 1)
                    .collect(ImmutableCollectors.toMap(Map.Entry::getKey, e -> e.getValue().stream().findFirst().get()));
        }

        ImmutableMap<ImmutableSet<Variable>, IQTree> trees = Stream.of(nested, deeperNested)
                .flatMap(e -> e.entrySet().stream())
                .collect(ImmutableCollectors.toMap());
        // Merges the groups of this level and the deeper levels into the single group of this
        // node.
        return connectedViews(idVariable, trees, ignoredLanguage, ignoredColumns);
    }

    /**
     * Tells whether the object column is left out at this level:
     * never at the last level, otherwise whenever one of the usages is an object property usage.
     */
    private static boolean hasObjectUsage(final ImmutableSet<? extends PropertyUsage> usages,
                                          final int currentDepth,
                                          final int depth) {
        if (currentDepth == depth) return false;
        return usages.stream().anyMatch(p -> p instanceof ObjectPropertyUsage);
    }

    private ImmutableMap<ImmutableSet<Variable>, IQTree> leftJoinWith(IQTree treeSoFar,
                                                                      Map<ImmutableSet<Variable>, IQTree> nested) {
        // No groups gives an empty map, not treeSoFar alone. The caller handles that case itself.
        if (nested.keySet().isEmpty()) return ImmutableMap.of();
        // Only the first group in iteration order is attached to treeSoFar. The other groups are
        // returned unchanged and are joined later by connectByLeftJoins.
        ImmutableSet<Variable> firstKey = nested.keySet().stream().findFirst().get();
        // Keys are compared by reference. The key from findFirst is the same instance, so exactly
        // that entry is removed.
        ImmutableMap<ImmutableSet<Variable>, IQTree> restNested = nested.entrySet().stream().filter(m -> m.getKey() != firstKey).collect(ImmutableCollectors.toMap());

        BinaryNonCommutativeIQTree connectedNested = iqFactory.createBinaryNonCommutativeIQTree(iqFactory.createLeftJoinNode(), treeSoFar, nested.get(firstKey));
        return Stream.of(ImmutableMap.<ImmutableSet<Variable>, IQTree>of(firstKey, connectedNested), restNested)
                .flatMap(e -> e.entrySet().stream())
                .collect(ImmutableCollectors.toMap());
    }

    /**
     * Groups the usages by property IRI and calls the extractor once per IRI. distinct merges
     * entries that are identical before they are collected.
     */
    private static ImmutableMap<ImmutableSet<Variable>, IQTree> extractWith(final IRI rootIri,
                                                                            final IRI originalIri,
                                                                            final ImmutableList<? extends PropertyUsage> usages,
                                                                            final Variable idVariable,
                                                                            final ImmutableList<String> localNames,
                                                                            final int currentDepth,
                                                                            final int depth,
                                                                            final ConcurrentHashMap<Variable, VariableDefinition> variableDefinitionMap,
                                                                            final Multimap<Variable, IRI> variableClassTypeMap,
                                                                            final SemanticIndexInterface index,
                                                                            final Map<String, String> prefixes,
                                                                            final ImmutableSet<String> ignoredLanguage,
                                                                            final HashSet<String> ignoredColumns,
                                                                            final ShortNames shortNames,
                                                                            final ViewExtractor extractor) {

        // For each of the possible PropertyUsage of this set
        return usages.stream().collect(Collectors.groupingBy(PropertyUsage::getPredicateIri, ImmutableCollectors.toSet())).
                // Group the properties by their defining iris
                        entrySet().stream().flatMap(
                // For each of the IRIs individually, send the properties to be extracted
                entry -> extractor.extract(rootIri, originalIri, entry.getKey(), entry.getValue(), idVariable, localNames, currentDepth, depth, variableDefinitionMap, variableClassTypeMap, index, prefixes, ignoredLanguage, ignoredColumns, shortNames).entrySet().stream())
                .distinct()
                .collect(ImmutableCollectors.toMap());
    }

    /**
     * @param ownerId  the part of the namePrefix
     * @param iri      the part to be appended to the qualified name
     * @param prefixes a list of the prefixes to see if the local name is applicable to this IRI.
     * @return return the new namePrefix
     */
    private String qualifiedNameOf(final ImmutableList<String> ownerId,
                                   final IRI iri,
                                   final Map<String, String> prefixes,
                                   final ShortNames shortNames) {
        // The path is joined with dots; [worksFor] plus ex:address gives worksFor.address.
        return appendName(ownerId, iri, prefixes, shortNames).stream().collect(Collectors.joining(DOT));
    }

    /**
     * Appends the list of names by the object associated with the instance
     *
     * @param names    the list in which the name is to be appended
     * @param iri      the iri to be appended at the end
     * @param prefixes a set of prefixes to compute the local name of the iri
     * @param settings the short names
     * @return the new list consisting the given list of names with the new element appended.
     */
    private ImmutableList<String> appendName(final ImmutableList<String> names,
                                             final IRI iri,
                                             final Map<String, String> prefixes,
                                             final ShortNames settings) {
        // Gets the localName for classes
        String name = settings.hasIdMatcher(iri) ? settings.getIdMatcher(iri) : getLocalName(iri, prefixes);
        // The short id name is used if set, otherwise the local name.
        return Stream.concat(names.stream(), Stream.of(name)).collect(ImmutableCollectors.toList());
    }

    private IQTree nonLiteralTree(Variable idVariable,
                                  Variable object,
                                  IRI iri
    ) {
        IRIConstant predicate = termFactory.getConstantIRI(iri);
        // Literal objects are excluded, so only resources connect to the next level.
        ImmutableExpression notLiteralTerm = termFactory.getDBNot(termFactory.getRDF2DBBooleanFunctionalTerm(
                termFactory.getImmutableFunctionalTerm(functionSymbolFactory.getRequiredSPARQLFunctionSymbol("isLiteral", 1),
                        object
                )));

        IntensionalDataNode tree = tripleNode(idVariable, predicate, object);
        return iqFactory.createUnaryIQTree(iqFactory.createFilterNode(notLiteralTerm), tree);
    }

    private ImmutableMap<ImmutableSet<Variable>, IQTree> connectedViews(final Variable idVariable, final ImmutableMap<ImmutableSet<Variable>, IQTree> nested, final ImmutableSet<String> ignoredLanguage, final HashSet<String> ignoredColumns) {


        // The group of a node lists its id and every nested variable, except the names in the
        // ignore list.
        ImmutableSet<Variable> vars = Stream.concat(Stream.of(idVariable), nested.entrySet().stream().flatMap(m -> m.getKey().stream())).filter(v -> !ignoredLanguage.contains(v.getName())).collect(ImmutableCollectors.toSet());
        // An ignored id is recorded as met, so warnIgnoredColumns does not report it.
        if (ignoredLanguage.contains(idVariable.getName())) ignoredColumns.add(idVariable.getName());

        // No nested groups, or no variable left after ignoring, gives an empty map. Otherwise
        // there is one group whose tree left-joins all the nested trees.
        return vars.size() != 0 && nested.keySet().size() != 0 ?
                ImmutableMap.of(vars, connectByLeftJoins(nested)) : ImmutableMap.of();
    }

    private ImmutableMap<ImmutableSet<Variable>, IQTree> extractObjectViews(final IRI rootIri,
                                                                            final IRI originalIri,
                                                                            final IRI iri,
                                                                            final ImmutableSet<? extends PropertyUsage> objectUsages,
                                                                            final Variable idVariable,
                                                                            final ImmutableList<String> ownerId,
                                                                            final int currentDepth,
                                                                            final int depth,
                                                                            final ConcurrentHashMap<Variable, VariableDefinition> variableDefinitionMap,
                                                                            final Multimap<Variable, IRI> variableClassTypeMap,
                                                                            final SemanticIndexInterface index,
                                                                            final Map<String, String> prefixes,
                                                                            final ImmutableSet<String> ignoredLanguage,
                                                                            final HashSet<String> ignoredColumns,
                                                                            final ShortNames shortNames) {

        // Object usages that cannot share one column produce no column and record no target
        // classes.
        if (!canShareColumn(iri.getIRIString(), objectUsages)) return ImmutableMap.of();
        Variable valueVariable = termFactory.getVariable(nameWithList(iri, ownerId, prefixes, shortNames));

        // An ignored column is recorded as met and produces nothing, and its target classes are
        // not recorded.
        if (ignoredLanguage.contains(valueVariable.getName())) {
            ignoredColumns.add(valueVariable.getName());
            return ImmutableMap.of();
        } else {
            // Fill the multimap for possible datatype connection
            recordObjectUsages(index, originalIri, iri, objectUsages, valueVariable, variableClassTypeMap);
            // The object mark puts this column after the data columns of the same depth when
            // sorting.
            variableDefinitionMap.put(valueVariable, VariableDefinition.ObjectPropertyVariable);
            // Below the last level, extractNested follows this edge instead and no column is made
            // here. At the last level, the object itself becomes a column with a non-literal
            // filter.
            if (hasObjectUsage(objectUsages, currentDepth, depth)) {
                return ImmutableMap.of();
            } else {
                IQTree tree = objectTree(iri, idVariable, valueVariable);
                return Stream.of(Maps.immutableEntry(ImmutableSet.of(valueVariable), tree))
                        .collect(ImmutableCollectors.toMap());
            }
        }
    }

    private IQTree objectTree(final IRI iri,
                              final Variable idVariable,
                              final Variable object) {
        IRIConstant predicate = termFactory.getConstantIRI(iri);
        // The same non-literal filter as in nonLiteralTree, used for object columns at the last
        // level.
        ImmutableExpression notLiteralTerm = termFactory.getDBNot(termFactory.getRDF2DBBooleanFunctionalTerm(
                termFactory.getImmutableFunctionalTerm(functionSymbolFactory.getRequiredSPARQLFunctionSymbol("isLiteral", 1),
                        object
                )));

        IntensionalDataNode tree = tripleNode(idVariable, predicate, object);
        return iqFactory.createUnaryIQTree(iqFactory.createFilterNode(notLiteralTerm), tree);
    }

    private static void recordObjectUsages(final SemanticIndexInterface index,
                                           final IRI classIri,
                                           final IRI iri,
                                           final ImmutableSet<? extends PropertyUsage> propertyUsages,
                                           final Variable valueVariable,
                                           final Multimap<Variable, IRI> variableClassTypeMap) {

        // Throws unless every usage is an object property usage. extractViews sends any set
        // holding a data usage to extractDataViews instead.
        if (propertyUsages.stream().anyMatch(pu -> !(pu instanceof ObjectPropertyUsage))) {
            throw new RuntimeException("PropertyUsages here are required to be ObjectPropertyUsages");
        }

        // The classes connected to the object properties are required to be recorded!
        ImmutableSet<IRI> outgoingNodes = index.objectPropertyRangeClasses(classIri, iri);
        // Every target class of the property from this class is recorded under the column
        // variable, and classBindings later turns these into bindings.
        outgoingNodes.stream().forEach(rangeClass -> variableClassTypeMap.put(valueVariable, rangeClass));
    }

    private IQ optimizeIQ(final IQ iq,
                          final QueryUnfolder unfolder) {
        // Unfolding comes first, because it replaces the triple patterns with their mapping
        // definitions; the optimizers after it work on that unfolded tree.
        IQ unfoldedIQ = unfolder.optimize(iq);
        IQ joinOptimizedIQ = joinLikeOptimizer.optimize(unionAndBindingLiftOptimizer.optimize(unfoldedIQ));
        // Union and binding lifting runs a second time, after aggregation simplification.
        return unionAndBindingLiftOptimizer.optimize(aggregationSimplifier.optimize(joinOptimizedIQ));
    }


    /**
     * Tells whether the usages can share a single column: each has at most one value and,
     * when several may hold together, their types exclude each other.
     */
    private boolean canShareColumn(final String iriString,
                                 final ImmutableSet<? extends PropertyUsage> propertyUsages
    ) {

        // An empty set of usages counts as shareable, so an empty group is never rejected here.
        if (propertyUsages.isEmpty()) return true;
        // Any usage with no max count, or with a max count above 1, can give several values per
        // subject, so the usages cannot share one column and the answer is false.
        if (propertyUsages.stream().anyMatch(p -> (p.getParentRule().getOptionalValue().isEmpty() || p.getParentRule().getOptionalValue().get() > 1))) return false;

        // After the check above every max count is 0 or 1, so this sum is the number of usages
        // with max count 1. For max counts 1, 0, 1 it is 2 and the type check below runs; for 1,
        // 0, 0 it is 1 and the column is shared straight away.
        Integer cardinalityOfDiffTypeProperties =
                propertyUsages.stream().map(p -> p.getParentRule().getOptionalValue().isEmpty() ? 2 : p.getParentRule().getOptionalValue().get()).reduce(0, Integer::sum);
        if (cardinalityOfDiffTypeProperties <= 1) return true;

        // The nullability of the first usage's definition tree is applied to all the terms
        // compared below.
        VariableNullability anyVariableNullability =
                propertyUsages.stream().findFirst().get().getQuery().getTree().getVariableNullability();
        // Only the usages with max count 1 are compared. True means their projected terms can
        // never be strictly equal, so at most one of them holds for a given row.
        return isContradictory(propertyUsages.stream()
                .filter(p -> p.getParentRule().getOptionalValue().get() == 1)
                .map(p -> getProjectedTerm(iriString, p.getQuery()))
                .collect(ImmutableCollectors.toList()), anyVariableNullability);
    }

    /**
     * @param terms               the terms to be compared
     * @param variableNullability the nullability of the variables of the terms
     * @return true if the strict equality of the terms is effectively false
     */
    private boolean isContradictory(final ImmutableList<ImmutableTerm> terms,
                                    VariableNullability variableNullability
    ) {

        // Rather than EQ(T1, T2) we prefer STRICT_EQ(T1, T2)
        ImmutableExpression strictEqualityTerm = termFactory.getStrictEquality(terms);
        // Effective false under two-valued evaluation means the equality cannot hold for any row,
        // given the nullability. This is what lets the usages share one column.
        return strictEqualityTerm.evaluate2VL(variableNullability).isEffectiveFalse();
    }

    /**
     * Extracts the data type of a given @RdfDatatype datatype as suffix for its name
     * @param datatype an @RDFDatatype
     * @param prefixes a list of prefixes
     * @return a suffix for the name
     */
    private String datatypeSuffix(final RDFDatatype datatype,
                                  final Map<String, String> prefixes) {
            // If the local name cannot be built, the datatype text is lowercased and stripped of
            // ":", "xsd" and "rdf", so xsd:integer becomes integer.
            try {return getLocalName(datatype.getIRI(), prefixes);}
            catch(Exception e) {return datatype.toString().toLowerCase().replace(":","").replace("xsd","").replace("rdf", "");}
    }

    /**
     * Given a set of prefixes, it builds the local name for a given IRI
     * @param iri      the IRI to be shortened
     * @param prefixes the prefixes
     * @return the local name
     */
    private static String getLocalName(final IRI iri, final Map<String, String> prefixes) {
        return new PrefixedIri(iri, prefixes).getLocalName();
    }

    /**
     * Generates a datatype column name based on the name of a IRI, its datatype
     * @param iri the base IRI, from which the datatype is extracted
     * @param localNames the names of the path leading to the column
     * @param datatype a datatype that is used for naming essentially LangDatatype
     * @param prefixes a list of prefixes needed for translating the IRI to the rdf resource
     * @param shortNames a set of short names already set to the langtable or the column
     * @return the string containing the name of the data column in the view of a datatype
     */
    private String datatypeQualifiedName(final IRI iri,
                                         final ImmutableList<String> localNames,
                                         final RDFDatatype datatype,
                                         final Map<String, String> prefixes,
                                         final ShortNames shortNames) {

        // The datatypes given are 1. Non Lang BUT, might have a specific identifier already set
        // 2. Lang types BUT their languages have short names that must be respected
        // 3. Lang types BUT their languages do not set to any short name
        if (datatype instanceof LangDatatype) {
            LangDatatype langDatatype = (LangDatatype) datatype;
            // A LangDatatype without a language tag cannot be named and throws.
            String langTag = langDatatype.getLanguageTag().orElseThrow(() -> new RuntimeException("LanguageTag is not available for languageDateType :".concat(langDatatype.toString()))).getFullString();

            // A language short name replaces the whole last path part. Without one, ex:label with
            // tag en gives ex_label@en after the path.
            if (shortNames.hasLanguageMatcher(iri, langTag)) {
                String qualifiedLang = shortNames.getLanguageMatcher(iri, langTag);

                // Doing a stream joins ownerId and the just generated name
                return Stream.concat(localNames.stream(), Stream.of(qualifiedLang)).collect(Collectors.joining(DOT));

                // no short name is set for this language
            } else {

                // Constructing the part extracted from the iri
                String localName = new PrefixedIri(iri, prefixes).getLocalName() + "@" + langTag;

                // Joining all the parts
                String nameJoined = Stream.of(new PrefixedIri(iri, prefixes).getPrefix().replace(":", ""), localName).collect(Collectors.joining(UNDERSCORE));
                // Doing a stream joins ownerId and the just generated name
                return Stream.concat(localNames.stream(), Stream.of(nameJoined)).collect(Collectors.joining(DOT));
            }
            // The simpler case where the datatype is a regular type
        } else {
            // A datatype short name replaces the generated name. Otherwise the name is the
            // prefixed local name plus the datatype suffix, for example ex_age_integer.
            if (shortNames.hasDatatypeMatcher(iri, datatype.getIRI())) {
                return joinPath(localNames, shortNames.getDatatypeMatcher(iri, datatype.getIRI()));
            } else {
                return joinPath(localNames, datatypeColumnName(iri, datatypeSuffix(datatype, prefixes), prefixes));
            }
        }
    }

    private static String joinPath(final ImmutableList<String> localNames, final String name) {

        return Stream.concat(localNames.stream(), Stream.of(name)).collect(Collectors.joining(DOT));
    }

    private String datatypeColumnName(IRI iri, RDFDatatype datatype, Map<String, String> prefixes, ShortNames shortNames) {
        // Language datatypes are named as a whole lang-string table, not per tag.
        if (datatype instanceof LangDatatype) {
            return langStringName(iri, prefixes, shortNames);
        } else {
            if (shortNames.hasDatatypeMatcher(iri, datatype.getIRI())) {
                return shortNames.getDatatypeMatcher(iri, datatype.getIRI());
            } else {
                // Unlike the column path in datatypeQualifiedName, the suffix is lowercased here.
                return datatypeColumnName(iri, datatypeSuffix(datatype, prefixes).toLowerCase(), prefixes);
            }
        }
    }

    private String localOrDefaultName(IRI iri, Map<String, String> prefixes, ShortNames shortNames) {
        if(shortNames.hasIdMatcher(iri)) {
            return shortNames.getIdMatcher(iri);
        } else {
            return nameOf(iri, true, "", prefixes);
        }
    }

    private static String capitalizeFirst (String text, boolean capitalize) {

            // The text must not be empty, since index 0 is read unconditionally.
            final char[] stringArray = text.toCharArray();
            stringArray[0] = capitalize ? Character.toUpperCase(stringArray[0]) :  Character.toLowerCase(stringArray[0]);
        return new String(stringArray);
    }

    private static String buildName (IRI iri, boolean capitalize, String localName, ImmutableList<String> listNames, Map<String, String> prefixes) {
        String nameJoined = Stream.of(new PrefixedIri(iri, prefixes).getPrefix().replace(":", ""),localName).collect(Collectors.joining(UNDERSCORE));

        return Stream.concat(listNames.stream(), Stream.of(nameJoined)).collect(Collectors.joining(DOT));
    }


    private String langDatatypeName(IRI iri,  ImmutableList<String> listNames, LangDatatype langDatatype, Map<String, String> prefixes, ShortNames shortNames) {
            // As in datatypeQualifiedName, a missing language tag throws, and a language short
            // name replaces the last path part.
            String langTag = langDatatype.getLanguageTag().orElseThrow(() -> new RuntimeException("LanguageTag is not available for languageDateType :".concat(langDatatype.toString()))).getFullString();
            if (shortNames.hasLanguageMatcher(iri, langTag)) {
                String qualifiedLang = shortNames.getLanguageMatcher(iri, langTag);
                return Stream.concat(listNames.stream(), Stream.of(qualifiedLang)).collect(Collectors.joining(DOT));

            } else {
                PrefixedIri prefixedIri = new PrefixedIri(iri, prefixes);
                return buildName(iri, true, prefixedIri.getLocalName() + "@" + langTag ,listNames, prefixes);

        }
    }

    /**
     * Generates a name (of table) for a @rdflangstring datatype
     * @param iri        the IRI of the property
     * @param prefixes   the prefixes used to shorten the IRI
     * @param shortNames the short names that may set the table name
     * @return the table name
     */
    private String langStringName(IRI iri, Map<String, String> prefixes, ShortNames shortNames) {
        if(shortNames.hasLangTable(iri)) {
            return shortNames.getLangTable(iri);
        } else {
            // Without a lang-table short name, ex:label gives ex_label_langstring.
            return datatypeColumnName(iri, "langstring", prefixes);
        }
    }

    /**
     * Generates a column name for a data property with a @rdf datatype
     * @param iri the base IRI, from which the datatype is extracted
     * @param datatypeSuffix the suffix at the end of the name for identifying the datatype
     * @param prefixes the prefixes used to shorten the IRI
     * @return the column name
     */
    private String datatypeColumnName(IRI iri, String datatypeSuffix, Map<String, String> prefixes) {

        return nameOf(iri, false, datatypeSuffix, prefixes); // false for not capitalize first letter
    }

    private String nameOf(IRI iri, boolean capitalize, String suffix, Map<String, String> prefixes) {
        return nameOfStream(iri, capitalize, Stream.of(), suffix, prefixes);
    }

    private String nameOfStream(IRI iri, boolean capitalize, Stream<String> ownerId, String suffix, Map<String, String> prefixes) {

        PrefixedIri prefixedIri = new PrefixedIri(iri, prefixes);

        // The colon is removed from the prefix, so a prefix "ex:" becomes ex.
        String prefix = prefixedIri.getPrefix().replace(":", "");
        String owners = ownerId.collect(Collectors.joining(UNDERSCORE));
        String localName = capitalizeFirst(prefixedIri.getLocalName(), capitalize);
        // The joined owner ids are put directly in front of the local name, with no separator.
        String ownedLocalName = Stream.of(owners,localName).collect(Collectors.joining());

        // Prefix ex:, local name age and suffix integer give ex_age_integer; with an empty suffix
        // the result is ex_age.
        return suffix.equals("") ?
                Stream.of(prefix,ownedLocalName).collect(Collectors.joining(UNDERSCORE)) :
                Stream.of(prefix,ownedLocalName,suffix).collect(Collectors.joining(UNDERSCORE));

    }

    private String nameWithList(IRI iri, ImmutableList<String> ownerId, Map<String, String> prefixes, ShortNames shortNames) {
        if(shortNames.hasIdMatcher(iri)) {
            String local = shortNames.getIdMatcher(iri);
            // Short id names are joined to the owner path with dots.
            return Stream.concat(ownerId.stream(), Stream.of(local)).collect(Collectors.joining(DOT));
        }
        // Otherwise the owners are joined with "_" and placed in front of the local name, whose
        // first letter is lowercased.
        return nameOfStream(iri, false, ownerId.stream(), "", prefixes); // false for not capitalize first letter
    }

    private String plainName(IRI iri, Map<String, String> prefixes, ShortNames shortNames) {
        return nameWithList(iri, ImmutableList.of(), prefixes, shortNames);
    }
}
