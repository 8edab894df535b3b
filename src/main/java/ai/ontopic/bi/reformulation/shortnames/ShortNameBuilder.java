/*
 * Derives short, readable aliases for the classes and properties of an Ontop OBDA specification
 * and returns them as a ShortNames mapping keyed by predicate matchers. buildMapping reads the
 * saturated mapping, infers which RDF term types each property's object can take from the possible
 * variable definitions of its IQ, and passes that property-to-types map to separate builders for
 * language strings, per-language literals, datatyped literals and object-valued properties. Each
 * literal builder first computes a ShortenLevel per property, which decides whether the namespace
 * prefix and the type suffix can be dropped without names clashing. Class aliases are computed
 * inline, and all partial maps are merged into one.
 */
package ai.ontopic.bi.reformulation.shortnames;

import ai.ontopic.bi.reformulation.json.VocabularyTerms;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import it.unibz.inf.ontop.iq.IQ;
import it.unibz.inf.ontop.model.atom.RDFAtomPredicate;
import it.unibz.inf.ontop.model.term.ImmutableFunctionalTerm;
import it.unibz.inf.ontop.model.term.ImmutableTerm;
import it.unibz.inf.ontop.model.term.RDFConstant;
import it.unibz.inf.ontop.model.term.RDFTermTypeConstant;
import it.unibz.inf.ontop.model.term.Variable;
import it.unibz.inf.ontop.model.term.functionsymbol.RDFTermFunctionSymbol;
import it.unibz.inf.ontop.model.term.functionsymbol.db.DBIfElseNullFunctionSymbol;
import it.unibz.inf.ontop.model.type.ObjectRDFType;
import it.unibz.inf.ontop.model.type.RDFDatatype;
import it.unibz.inf.ontop.model.type.RDFTermType;
import it.unibz.inf.ontop.model.type.impl.LangDatatype;
import it.unibz.inf.ontop.spec.OBDASpecification;
import it.unibz.inf.ontop.substitution.Substitution;
import it.unibz.inf.ontop.utils.ImmutableCollectors;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.rdf.api.IRI;

/**
 * Its only state is the prefix map given to the constructor, which every PrefixedIri it creates
 * resolves against; buildMapping reads but never changes that field.
 */
public final class ShortNameBuilder {

    private final Map<String, String> prefixes;

    public ShortNameBuilder(Map<String, String> prefixes) {
        this.prefixes = prefixes;
    }

    public final ShortNames buildMapping(OBDASpecification obdaSpecification) {

        // Only the first RDF atom predicate of the saturated mapping is used; get() throws if the
        // mapping has none.
        RDFAtomPredicate rdfAtomPredicate = obdaSpecification.getSaturatedMapping().getRDFAtomPredicates().stream().findFirst().get();

        // The definition lookup can call get() directly because each property comes from the same
        // mapping's own property set for this predicate.
        ImmutableMap<IRI, IQ> definitions = obdaSpecification.getSaturatedMapping().
                getRDFProperties(rdfAtomPredicate).stream().collect(ImmutableCollectors.
                toMap(Function.identity(), property -> obdaSpecification.getSaturatedMapping().getRDFPropertyDefinition(rdfAtomPredicate, property).get()));
        // Position 2 of the projection atom is the object of the triple, and the cast requires
        // that position to hold a variable rather than a constant.
        ImmutableMap<IRI, Variable> objects = definitions.
                entrySet().stream().collect(ImmutableCollectors.toMap(Map.Entry::getKey,
                        entry -> (Variable) entry.getValue().getProjectionAtom().getArguments().get(2)));
        // For each property, one possible typing of the IQ yields one type for the object
        // variable, so a property whose object is built differently in several branches ends up
        // with several types. A property whose typing failed gets an empty set and so receives no
        // literal or object alias below.
        ImmutableMap<IRI, ImmutableSet<RDFTermType>> objectType = definitions.
                    entrySet().stream().collect(ImmutableCollectors.toMap(Map.Entry::getKey,
                        entry -> possibleTypings(entry.getKey(), entry.getValue()).stream().
                            map(typing -> typing.get(objects.get(entry.getKey()))).
                            collect(ImmutableCollectors.toSet())));
        // Built once and shared by the literal name builders so they all split each property IRI
        // into prefix and local name in the same way.
        ImmutableMap<IRI, PrefixedIri> prefixedIriMap = objectType.keySet().stream().collect(ImmutableCollectors.toMap(iri -> iri, iri -> new PrefixedIri(iri, prefixes)));

        ImmutableMap<PredicateMatcher, String> classMap;

        // Reserved vocabulary terms are excluded so that they never receive a class alias.
        ImmutableSet<IRI> reservedVocabulary = Arrays.stream(VocabularyTerms.all()).
                filter(VocabularyTerms::isReserved).
                map(VocabularyTerms::getIri).
                collect(ImmutableCollectors.toSet());

        // Classes whose local name is unique (and not empty) are aliased by that local name
        classMap = obdaSpecification.getSaturatedMapping().getRDFClasses(rdfAtomPredicate).stream().
                filter(iri -> !reservedVocabulary.contains(iri)).
                collect(Collectors.groupingBy(iri -> new PrefixedIri(iri, prefixes).getLocalName())).entrySet().stream().
                filter(entry -> entry.getValue().size() == 1).
                filter(entry -> !entry.getKey().isEmpty()).
                collect(ImmutableCollectors.toMap(entry -> new IdPredicateMatcher(entry.getValue().get(0), prefixes),
                        Map.Entry::getKey));

        ImmutableMap<PredicateMatcher, String> objectLangStringMap;

        // One entry per property that has any language-tagged type, named without a language tag.
        objectLangStringMap = langStringNames(objectType, prefixedIriMap);

        ImmutableMap<PredicateMatcher, String> objectTagMap;

        // One entry per property and language tag pair, so a property with English and French
        // literals gets two names.
        objectTagMap = langLiteralNames(objectType, prefixedIriMap);

        ImmutableMap<PredicateMatcher, String> objectDatatypeMap;

        // One entry per property and non-language datatype pair.
        objectDatatypeMap = datatypeNames(objectType, prefixedIriMap);

        ImmutableMap<PredicateMatcher, String> objectTypeMap;

        // Only properties whose objects can be resources get an alias here.
        objectTypeMap = objectTypeAliases(objectType);

        // Merges the five partial maps into one; class and object-property entries use
        // IdPredicateMatcher keys, while literal entries use the three other matcher kinds.
        ImmutableMap<PredicateMatcher, String> nameMap = Stream.of(classMap.entrySet(), objectDatatypeMap.entrySet(), objectTagMap.entrySet(),
                objectLangStringMap.entrySet(), objectTypeMap.entrySet()).
                flatMap(Collection::stream).
                collect(ImmutableCollectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        return new ShortNames(nameMap, prefixes);
    }

    /**
     * Computes the shorten level used for the language-string aliases. Datatypes are counted by
     * IRI, so several language-tagged types that share one datatype IRI count as a single type.
     */
    private ImmutableMap<IRI, ShortenLevel> shortenLevelsForDatatypes(ImmutableMap<IRI, ImmutableSet<RDFTermType>> propertyTypes) {

        // Properties with no datatype at all, that is with only resource objects, are dropped here
        // and get no level.
        ImmutableMap<IRI, ImmutableSet<IRI>> datatypesMap = propertyTypes.entrySet().
                stream().collect(ImmutableCollectors.
                        toMap(Map.Entry::getKey, entry -> entry.getValue().stream().
                                filter(type -> type instanceof RDFDatatype).
                                map(type -> ((RDFDatatype) type).getIRI()).
                                collect(ImmutableCollectors.toSet()))).entrySet().stream().
                filter(entry -> !entry.getValue().isEmpty()).collect(ImmutableCollectors.toMap());

        // A local name counts as unique when all the properties carrying it share one namespace;
        // for example, if ex:name and other:name both have literals, "name" is not unique and both
        // must keep their prefix.
        ImmutableSet<String> datatypeLocalNames = datatypesMap.keySet().stream().
                collect(ImmutableCollectors.toMap(iri -> iri, iri -> new PrefixedIri(iri, prefixes))).
                entrySet().stream().
                collect(Collectors.groupingBy(entry -> entry.getValue().getLocalName(),
                        Collectors.mapping(entry -> entry.getValue().getNamespace(), ImmutableCollectors.toSet()))).
                entrySet().stream().
                filter(entry -> entry.getValue().size() == 1).
                map(Map.Entry::getKey).
                collect(ImmutableCollectors.toSet());

        // A property with exactly one datatype IRI can drop the type suffix, because the suffix
        // would not tell any two of its names apart.
        ImmutableSet<IRI> datatypeIris = datatypesMap.entrySet().
                stream().
                filter(entry -> entry.getValue().size() == 1).map(Map.Entry::getKey).
                collect(ImmutableCollectors.toSet());

        return datatypesMap.entrySet().stream().
                collect(ImmutableCollectors.toMap(Map.Entry::getKey,
                        entry -> shortenLevel(new PrefixedIri(entry.getKey(), prefixes), datatypeLocalNames, datatypeIris)));
    }

    /**
     * Groups the properties that have at least one object type by local name and keeps only the
     * groups of size one, so the alias is the bare local name. If ex:knows and other:knows both
     * point to resources, neither gets an alias here.
     */
    private ImmutableMap<PredicateMatcher, String> objectTypeAliases(ImmutableMap<IRI, ImmutableSet<RDFTermType>> propertyTypes) {
        return propertyTypes.entrySet().stream().
                collect(ImmutableCollectors.toMap(Map.Entry::getKey, entry -> entry.getValue().stream().
                        filter(type -> type instanceof ObjectRDFType).
                        collect(ImmutableCollectors.toSet()))).entrySet().stream().
                filter(entry -> !entry.getValue().isEmpty()).
                collect(Collectors.
                        groupingBy(entry -> new PrefixedIri(entry.getKey(), prefixes).getLocalName(), ImmutableCollectors.toSet())).entrySet().stream().
                filter(entry -> entry.getValue().size() == 1).
                collect(ImmutableCollectors.toMap(entry -> new IdPredicateMatcher(entry.getValue().stream().
                                findFirst().get().getKey(), prefixes),
                        Map.Entry::getKey));
    }

    private ImmutableMap<PredicateMatcher, String> classNames(OBDASpecification obdaSpec, RDFAtomPredicate predicate) {

        ImmutableSet<IRI> reservedVocabulary = Arrays.stream(VocabularyTerms.all()).
                filter(VocabularyTerms::isReserved).
                map(VocabularyTerms::getIri).
                collect(ImmutableCollectors.toSet());

        return obdaSpec.getSaturatedMapping().getRDFClasses(predicate).stream().
                filter(iri -> !reservedVocabulary.contains(iri)).
                collect(Collectors.groupingBy(iri -> new PrefixedIri(iri, prefixes).getLocalName())).entrySet().stream().
                filter(entry -> entry.getValue().size() == 1).
                filter(entry -> !entry.getKey().isEmpty()).
                collect(ImmutableCollectors.toMap(entry -> new IdPredicateMatcher(entry.getValue().get(0), prefixes),
                        Map.Entry::getKey));
    }


    private ImmutableMap<IRI, ImmutableSet<RDFTermType>> propertyDatatypes(OBDASpecification obdaSpec, RDFAtomPredicate predicate) {

        ImmutableMap<IRI, IQ> definitions = obdaSpec.getSaturatedMapping().
                getRDFProperties(predicate).stream().collect(ImmutableCollectors.
                        toMap(Function.identity(),
                                property -> obdaSpec.getSaturatedMapping().getRDFPropertyDefinition(predicate, property).get()));
        ImmutableMap<IRI, Variable> objects = definitions.
                entrySet().stream().collect(ImmutableCollectors.toMap(Map.Entry::getKey,
                        entry -> (Variable) entry.getValue().getProjectionAtom().getArguments().get(2)));
        return definitions.
                        entrySet().stream().collect(ImmutableCollectors.toMap(Map.Entry::getKey,
                                entry -> possibleTypings(entry.getKey(), entry.getValue()).stream().
                                        map(typing -> typing.get(objects.get(entry.getKey()))).
                                        collect(ImmutableCollectors.toSet())));
    }

    /**
     * Builds one name per property with language-tagged objects, keyed by a LangTableMatcher. The
     * level comes from shortenLevelsForDatatypes, so it also considers the property's other
     * datatypes.
     */
    private ImmutableMap<PredicateMatcher, String> langStringNames(ImmutableMap<IRI, ImmutableSet<RDFTermType>> typeMap, ImmutableMap<IRI, PrefixedIri> typePrefixedIriMap) {

        ImmutableMap<IRI, ShortenLevel> shortenLevels = shortenLevelsForDatatypes(typeMap);

        return typeMap.entrySet().stream().
                flatMap(entry -> entry.getValue().stream().
                        filter(type -> type instanceof LangDatatype).
                        map(type -> entry.getKey())).
                distinct().
                collect(ImmutableCollectors.
                        toMap(iri -> new LangTableMatcher(iri, prefixes),
                                iri -> {
                                    var prefixedIri = typePrefixedIriMap.get(iri);
                                    var shortenLevel = shortenLevels.get(iri);

                                    StringBuilder name = new StringBuilder();
                                    // The prefix is kept unless the local name is unique; with
                                    // ex:label and getPrefix returning "ex:", the name starts with
                                    // "ex_".
                                    if (shortenLevel == ShortenLevel.SHORTEN_NOTHING || shortenLevel == ShortenLevel.SHORTEN_TYPE) {
                                        name.append(prefixedIri.getPrefix().replace(":", "_"));
                                    }

                                    name.append(prefixedIri.getLocalName());

                                    // The suffix is kept unless language strings are the
                                    // property's only datatype, so a unique ex:label with only
                                    // language strings becomes "label", while one that also has
                                    // xsd:string values becomes "label_langstring".
                                    if (shortenLevel == ShortenLevel.SHORTEN_NOTHING || shortenLevel == ShortenLevel.SHORTEN_SCHEMA) {
                                        name.append("_langstring");
                                    }
                                    return name.toString();
                                }));
    }


    private ImmutableMap<PredicateMatcher, String> langLiteralNames(ImmutableMap<IRI, ImmutableSet<RDFTermType>> typeMap, ImmutableMap<IRI, PrefixedIri> typePrefixedIriMap) {

        // The level here comes from shortenLevelsForLang, which never drops the type part, so
        // every per-language name keeps its tag.
        ImmutableMap<IRI, ShortenLevel> shortenLevels = shortenLevelsForLang(typeMap);

        return typeMap.entrySet().stream().
                flatMap(entry -> entry.getValue().stream().
                    filter(type -> type instanceof LangDatatype).
                    map(type -> new AbstractMap.SimpleEntry<>(entry.getKey(), (LangDatatype)type))).
                collect(ImmutableCollectors.
                        toMap(entry -> new LanguageMatcher(entry.getKey(), entry.getValue().getLanguageTag().get().toString(), prefixes),
                                entry -> datatypeShortName(typePrefixedIriMap.get(entry.getKey()), entry.getValue(), shortenLevels.get(entry.getKey()))));

    }

    private ImmutableMap<PredicateMatcher, String> datatypeNames(ImmutableMap<IRI, ImmutableSet<RDFTermType>> typeMap, ImmutableMap<IRI, PrefixedIri> typePrefixedIriMap) {

        // Levels here ignore language-tagged types, so a property with one plain datatype plus
        // language strings can still drop its datatype suffix.
        ImmutableMap<IRI, ShortenLevel> shortenLevels = shortenLevelsForDatatype(typeMap);

        return typeMap.entrySet().stream().
                flatMap(entry -> entry.getValue().stream().
                    filter(type -> type instanceof RDFDatatype).
                    filter(type -> !(type instanceof LangDatatype)).
                    map(type -> new AbstractMap.SimpleEntry<>(entry.getKey(), (RDFDatatype)type))).
                collect(ImmutableCollectors.
                        toMap(entry -> new DatatypeMatcher(entry.getKey(), entry.getValue().getIRI(), prefixes),
                                entry -> datatypeShortName(typePrefixedIriMap.get(entry.getKey()),  entry.getValue(),
                                        shortenLevels.get(entry.getKey()))));
    }



    private static String shortName(PrefixedIri prefixedIri, ShortenLevel shortenLevel) {
        StringBuilder name = new StringBuilder();
        if (shortenLevel == ShortenLevel.SHORTEN_NOTHING || shortenLevel == ShortenLevel.SHORTEN_TYPE) {
            name.append(prefixedIri.getPrefix().replace(":", "_"));
        }
        name.append(prefixedIri.getLocalName());
        if (shortenLevel == ShortenLevel.SHORTEN_NOTHING || shortenLevel == ShortenLevel.SHORTEN_SCHEMA) {
            name.append("_langstring");
        }
        return name.toString();
    }

    /**
     * Assembles prefix, local name and suffix according to the level. For ex:age with a non-unique
     * local name and two datatypes (SHORTEN_NOTHING) and xsd:integer, the result is the prefix
     * with ":" turned into "_", then "age", then "_" and the datatype's local name. With
     * SHORTEN_SCHEMA_AND_TYPE it is just "age".
     */
    private String datatypeShortName(PrefixedIri prefixedIri, RDFDatatype datatype, ShortenLevel shortenLevel) {
        StringBuilder name = new StringBuilder();
        if (shortenLevel == ShortenLevel.SHORTEN_NOTHING || shortenLevel == ShortenLevel.SHORTEN_TYPE) {
            name.append(prefixedIri.getPrefix().replace(":", "_"));
        }
        name.append(prefixedIri.getLocalName());
        if (shortenLevel == ShortenLevel.SHORTEN_NOTHING || shortenLevel == ShortenLevel.SHORTEN_SCHEMA) {
            // The separator tells the two suffix kinds apart: "_" before a datatype name and "@"
            // before a language tag, as in "label@en".
            if (!(datatype instanceof LangDatatype)) {
                name.append("_");
            } else {
                name.append("@");
            }
            name.append(datatypeSuffix(datatype));
        }
        return name.toString();
    }

    private String iriLocalName(IRI iri) {
        return new PrefixedIri(iri, prefixes).getLocalName();
    }

    /**
     * Language types yield their tag; other datatypes yield the local name of their IRI under the
     * same prefix map.
     */
    private String datatypeSuffix(RDFDatatype datatype) {
        if (datatype instanceof LangDatatype) {
            LangDatatype langDatatype = (LangDatatype) datatype;
            return langDatatype.getLanguageTag().get().toString();
        }
        try {
            IRI iri = datatype.getIRI();
            return new PrefixedIri(iri, prefixes).getLocalName();
        } catch (Exception ex) {}
        // Fall back to a cleaned-up textual form of the datatype
        return datatype.toString().toLowerCase().replace(":", "").replace("xsd", "").replace("rdf", "");

    }

    private static String languageTagString(LangDatatype datatype) {
        return datatype.getLanguageTag().get().toString();
    }


    /**
     * Computes levels for per-language names from the properties that have at least one
     * language-tagged type. The result is only ever SHORTEN_SCHEMA, when the local name is unique
     * among these properties, or SHORTEN_NOTHING; the tag suffix is always kept because a property
     * can have several tags.
     */
    private ImmutableMap<IRI, ShortenLevel> shortenLevelsForLang(ImmutableMap<IRI, ImmutableSet<RDFTermType>> propertyTypes) {

        ImmutableMap<IRI, PrefixedIri> langStringIris = propertyTypes.entrySet().
                stream().collect(ImmutableCollectors.
                        toMap(Map.Entry::getKey, entry -> entry.getValue().stream().
                                filter(type -> type instanceof LangDatatype).
                                map(type -> ((RDFDatatype) type)).
                                collect(ImmutableCollectors.toSet()))).entrySet().stream().
                filter(entry -> !entry.getValue().isEmpty()).collect(ImmutableCollectors.toMap()).keySet().stream().
                collect(ImmutableCollectors.toMap(iri -> iri, iri -> new PrefixedIri(iri, prefixes)));

        // Same uniqueness rule as for datatypes: a local name qualifies when all properties
        // carrying it share one namespace.
        ImmutableSet<String> langStringLocalNames = langStringIris.entrySet().stream().
                collect(Collectors.groupingBy(entry -> entry.getValue().getLocalName(),
                        Collectors.mapping(entry -> entry.getValue().getNamespace(), ImmutableCollectors.toSet()))).
                entrySet().stream().
                filter(entry -> entry.getValue().size() == 1).
                map(Map.Entry::getKey).
                collect(ImmutableCollectors.toSet());

        return langStringIris.entrySet().stream().
                collect(ImmutableCollectors.toMap(Map.Entry::getKey,
                        entry -> langStringLocalNames.contains(langStringIris.get(entry.getKey()).getLocalName()) ?
                                ShortenLevel.SHORTEN_SCHEMA : ShortenLevel.SHORTEN_NOTHING));
    }

    /**
     * Computes the levels for datatyped, non-language names. Unlike shortenLevelsForDatatypes,
     * datatypes are counted as RDFDatatype objects rather than by IRI.
     */
    private ImmutableMap<IRI, ShortenLevel> shortenLevelsForDatatype(ImmutableMap<IRI, ImmutableSet<RDFTermType>> propertyTypes) {

        ImmutableMap<IRI, ImmutableSet<RDFDatatype>> datatypesMap = propertyTypes.entrySet().
                stream().collect(ImmutableCollectors.
                        toMap(Map.Entry::getKey, entry -> entry.getValue().stream().
                                filter(type -> type instanceof RDFDatatype).
                                filter(type -> !(type instanceof LangDatatype)).
                                map(type -> ((RDFDatatype) type)).
                                collect(ImmutableCollectors.toSet()))).entrySet().stream().
                filter(entry -> !entry.getValue().isEmpty()).collect(ImmutableCollectors.toMap());

        // Only properties with some non-language datatype take part, so a local name shared with a
        // resource-only property can still count as unique.
        ImmutableSet<String> datatypeLocalNames = datatypesMap.keySet().stream().
                collect(ImmutableCollectors.toMap(iri -> iri, iri -> new PrefixedIri(iri, prefixes))).
                entrySet().stream().
                collect(Collectors.groupingBy(entry -> entry.getValue().getLocalName(),
                        Collectors.mapping(entry -> entry.getValue().getNamespace(), ImmutableCollectors.toSet()))).
                entrySet().stream().
                filter(entry -> entry.getValue().size() == 1).
                map(Map.Entry::getKey).
                collect(ImmutableCollectors.toSet());

        // Exactly one plain datatype lets the property drop its suffix, as in "age" instead of
        // "age_integer".
        ImmutableSet<IRI> datatypeIris = datatypesMap.entrySet().
                stream().
                filter(entry -> entry.getValue().size() == 1).map(Map.Entry::getKey).
                collect(ImmutableCollectors.toSet());

        return datatypesMap.entrySet().stream().
                collect(ImmutableCollectors.toMap(Map.Entry::getKey,
                        entry -> shortenLevel(new PrefixedIri(entry.getKey(), prefixes), datatypeLocalNames, datatypeIris)));
    }

    /**
     * Combines the two tests: unique local name drops the prefix, single datatype drops the
     * suffix. Both true gives SHORTEN_SCHEMA_AND_TYPE, neither gives SHORTEN_NOTHING.
     */
    private static ShortenLevel shortenLevel(PrefixedIri prefixedIri, ImmutableSet<String> datatypeLocalNames,
                                             ImmutableSet<IRI> datatypeIris) {
        if (datatypeLocalNames.contains(prefixedIri.getLocalName())) {
            if (datatypeIris.contains(prefixedIri.getIri())) {
                return ShortenLevel.SHORTEN_SCHEMA_AND_TYPE;
            } else {
                return ShortenLevel.SHORTEN_SCHEMA;
            }
        } else if (datatypeIris.contains(prefixedIri.getIri())) {
            return ShortenLevel.SHORTEN_TYPE;
        } else {
            return ShortenLevel.SHORTEN_NOTHING;
        }
    }


    /**
     * Returns one map from variable to RDF term type for each possible way the IQ tree defines its
     * variables. Any exception, including an untypeable variable from inferUniqueType, is logged
     * and turns into an empty set for the whole property.
     */
    private ImmutableSet<ImmutableMap<Variable, RDFTermType>> possibleTypings(IRI iri, IQ definition) {
        try {
            final ImmutableSet<? extends Substitution<? extends ImmutableTerm>> allVarTypings = definition.getTree().getPossibleVariableDefinitions();
            // Each substitution is first turned into a plain map and the maps are deduplicated, so
            // identical definitions from different branches are typed only once.
            return allVarTypings.stream().map(typing -> typing.getDomain().stream().
                            collect(ImmutableCollectors.
                                    toMap(Function.identity(), v -> (ImmutableTerm) typing.get(v)))).
                    collect(ImmutableCollectors.toSet()).stream().
                    map(typing -> typing.keySet().stream().
                            collect(ImmutableCollectors.
                                    toMap(Function.identity(),
                                            v -> inferUniqueType(iri.toString(), v, typing.get(v), typing))
                            )).
                    collect(ImmutableCollectors.toSet());
        } catch (Exception ex) {
            System.out.println("Problem in autogenerating short names for the property:" + iri.getIRIString());
            return ImmutableSet.of();
        }
    }

    /**
     * Finds the one RDF type a variable's definition can produce, using the other definitions of
     * the same typing to resolve variables. It throws instead of returning null when no single
     * type can be read off the term.
     */
    private RDFTermType inferUniqueType(String iri, Variable var, ImmutableTerm def, ImmutableMap<Variable, ImmutableTerm> defs) {

        Variable v = var;
        ImmutableTerm d = def;

        // Follow chains of variables defined by other variables
        while(d instanceof Variable) {
            // v tracks the last variable in the chain so the error message names the variable
            // whose definition failed; a variable without a definition leaves d null and reaches
            // the final throw.
            v = (Variable) d;
            d = defs.get(d);
        }

        // A constant already carries its RDF type.
        if (d instanceof RDFConstant) {
            RDFConstant constant = (RDFConstant) d;
            return constant.getType();

        } else if (d instanceof ImmutableFunctionalTerm) {
            ImmutableFunctionalTerm functionalTerm = (ImmutableFunctionalTerm) d;

            if (functionalTerm.getFunctionSymbol() instanceof RDFTermFunctionSymbol) {

                // In an RDF term function, the second argument is the term type; a constant there
                // gives the type directly.
                ImmutableTerm typeTerm = functionalTerm.getTerms().get(1);
                if (typeTerm instanceof RDFTermTypeConstant)
                    return ((RDFTermTypeConstant)typeTerm).getRDFTermType();

                else if (typeTerm instanceof ImmutableFunctionalTerm &&
                        ((ImmutableFunctionalTerm)typeTerm).getFunctionSymbol() instanceof DBIfElseNullFunctionSymbol &&
                        ((ImmutableFunctionalTerm)typeTerm).getTerm(1) instanceof RDFTermTypeConstant)
                    return ((RDFTermTypeConstant)((ImmutableFunctionalTerm)typeTerm).getTerm(1))
                            .getRDFTermType();

                else
                    throw new RuntimeException(String.format("Unsupported query (%s) for building a relational view: its variable %s may not be uniquely typed", iri, v));
            }
        }

        // Reached for constants that are not RDF constants, for function terms that do not build
        // an RDF term, and for undefined variables.
        throw new RuntimeException(String.format("Unsupported query (%s) for building a relational view: could not infer the unique type of its variable %s", iri, v));
    }




}
