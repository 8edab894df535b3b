/*
 * Holds the table that maps predicate matchers to short names and answers lookups by predicate IRI
 * plus datatype, language, identifier or lang-table role. The parsing constructor validates the
 * raw short-name map and turns each entry into a matcher whose map value is the entry's key; it
 * then merges in lang-table matchers. The other constructor takes a ready table. Each lookup
 * builds a probe matcher and relies on the subclasses' equality, so the prefix map never affects
 * matching. toString writes the table back as indented JSON.
 */
package ai.ontopic.bi.reformulation.shortnames;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.collect.ImmutableMap;

import it.unibz.inf.ontop.utils.ImmutableCollectors;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.apache.commons.rdf.api.IRI;
import org.apache.commons.rdf.api.RDF;
import org.apache.commons.rdf.simple.SimpleRDF;

/**
 * This is an aggregate class to consider all the essential information about the short names.
 */
public final class ShortNames {
    private final static String idKey = "@id";
    private final static String idAlias = "@id";
    private final static String typeKey = "@type";
    private final static String languageKey = "@language";
    private final static String english = "en";
    private final static String french = "fr";
    private final static String german = "de";
    private final static String italian = "it";
    private final static String langTablesKey = "langTables";
    private final static String globalKey = "global";
    private final static String shortNamesKey = "shortNames";
    private final static String langStringType = "rdf:langString";

    /**
     * Created while matchers are built, and needed by toIri.
     */
    private RDF rdf;
    /**
     * Keys are matchers and values are short names; a lookup probe equal to a key returns that
     * key's short name.
     */
    private Map<? extends PredicateMatcher, String> matchers;
    /**
     * Keys are prefixes with their trailing colon, such as 'ex:', mapped to namespaces; toIri
     * looks them up in that form.
     */
    private Map<String, String> prefixes;

    /**
     * Takes a ready table as it is, without validation. rdf stays unset, and the lookups and
     * toString never call toIri.
     */
    public ShortNames(Map<? extends PredicateMatcher, String> matchers, Map<String, String> prefixes) {
        this.matchers = matchers;
        this.prefixes = prefixes;
    }

    public ShortNames(Map<String, Map<String, String>> shortNames, Map<String, String> langTables, Map<String, String> prefixes) {
        this.prefixes = prefixes;

        // Validation runs first, so every entry is known to have @id and exactly one of @type and
        // @language before any matcher is built.
        validateShortNames(shortNames);

        Map<PredicateMatcher, String> allMatchers = buildMatchers(shortNames, prefixes);
        // Lang tables are optional. When given, their matchers are merged into the same immutable
        // table as the short-name matchers.
        if (langTables != null) {
            allMatchers = Stream.concat(allMatchers.entrySet().stream(), buildLangTables(langTables).entrySet().stream())
                    .collect(ImmutableCollectors.toMap());
        }

        this.matchers = allMatchers;
    }

    /**
     * The value of each lang-table entry is read as the predicate IRI, and its key becomes the
     * short name.
     */
    private Map<PredicateMatcher, String> buildLangTables(Map<String, String> langTables) {
        this.rdf = new SimpleRDF();

        return langTables.entrySet().stream()
                .collect(ImmutableCollectors.toMap(this::langTableFromEntry, e -> e.getKey()));
    }

    private Map<PredicateMatcher, String> buildMatchers(Map<String, Map<String, String>> shortNames, Map<String, String> prefixes) {
        // With no short names this returns an empty mutable map, and lang tables may still be
        // merged into it. rdf is not created here in that case; buildLangTables creates it.
        if (shortNames == null) return new ConcurrentHashMap<>();

        this.rdf = new SimpleRDF();

        // Entries whose @type is exactly '@id' become identifier matchers, and all other entries
        // go through predicateFromEntry. Both groups map the matcher to the entry's key.
        Map<PredicateMatcher, String> idMatchers = shortNames.entrySet().stream()
                .filter(e -> e.getValue().containsKey(typeKey) && e.getValue().get(typeKey).equals(idKey))
                .collect(ImmutableCollectors.toMap(e -> idMatcherFromEntry(prefixes, e), e -> e.getKey()));

        Map<PredicateMatcher, String> otherMatchers = shortNames.entrySet().stream()
                .filter(e -> {
                    if (e.getValue().containsKey(typeKey) && e.getValue().get(typeKey).equals(idKey)) return false;
                    return true;
                })
                .collect(ImmutableCollectors.toMap(e -> predicateFromEntry(e), e -> e.getKey()));

        return Stream.concat(
            idMatchers.entrySet().stream(),
            otherMatchers.entrySet().stream()
        ).collect(ImmutableCollectors.toMap(e -> e.getKey(), e -> e.getValue()));
    }

    /**
     * Text with no colon is used as it is. Otherwise the text must split into exactly two parts,
     * so 'ex:' alone, or a full IRI holding a second colon such as one before a port, is rejected.
     * With 'ex:' bound to 'urn:ex#', 'ex:name' becomes 'urn:ex#name'.
     */
    private IRI toIri(String curie) {
        if (!curie.contains(":")) {
            return rdf.createIRI(curie);
        }

        var tokens = curie.split(":");
        if (tokens.length != 2) { throw new RuntimeException(String.format("The provided CURIE %1$s is not in a correct format", curie)); }

        String prefix = tokens[0] + ":";

        if (!prefixes.containsKey(prefix)) {
            // An unknown prefix is accepted only when the rest starts with '//', which treats the
            // text as a full IRI; anything else with an unknown prefix throws.
            if (tokens[1].startsWith("//")) {
                try {
                    return rdf.createIRI(curie);
                } catch (Exception e) {
                    throw new RuntimeException("Problem in generating the IRI for the predicate:" + curie);
                }
            }

            throw new RuntimeException(String.format("The provided prefixes does not have an appropriate entry for the CURIE %1$s", curie));
        }

        String iri = prefixes.get(prefix) + tokens[1];

        return rdf.createIRI(iri);
    }

    private PredicateMatcher createPredicate(String predicateIri, String type, String language) {
        IRI iri = toIri(predicateIri);

        if (type != null && language == null) {
            return new DatatypeMatcher(iri, toIri(type), prefixes);
        }
        switch (language) {
            case english:
                return new LanguageMatcher(iri, english, prefixes);
            case french:
                return new LanguageMatcher(iri, french, prefixes);
            case german:
                return new LanguageMatcher(iri, german, prefixes);
            case italian:
                return new LanguageMatcher(iri, italian, prefixes);
            default: throw new RuntimeException(String.format("Data property predicate info is not in a correct format (id: %1$s, type: %2$s, language = %3$s)", iri, type, language));
        }
    }

    private static void validateShortNames(Map<String, Map<String, String>> shortNames) {
        //if the short names are not provided, then its ok!
        if (shortNames == null) { return; }
        
        if (shortNames.entrySet().stream().anyMatch(e -> !e.getValue().containsKey(idKey))) {
            throw new RuntimeException(String.format("The provided short names file is not in a correct format. The required field %1$s is missing.", idKey));
        }

        if (shortNames.entrySet().stream().anyMatch(e -> e.getValue().containsKey(typeKey) && e.getValue().containsKey(languageKey))) {
            throw new RuntimeException(String.format("The predicate match specifications cannot have @type and @language in a same time."));
        }

        if (shortNames.entrySet().stream().anyMatch(e -> !e.getValue().containsKey(typeKey) && !e.getValue().containsKey(languageKey))) {
            throw new RuntimeException(String.format("The predicate match specifications should have at least one of @type and @language types."));
        }
    }

    /**
     * Each lookup below builds a probe matcher from its arguments. The has-methods test for
     * presence, and the get-methods return the short name or throw when nothing matches.
     */
    public final boolean hasLanguageMatcher(IRI predicate, String language) {
        return matchers.containsKey(new LanguageMatcher(predicate, language, prefixes));
    }

    public final String getLanguageMatcher(IRI predicate, String language){
        LanguageMatcher match = new LanguageMatcher(predicate, language, prefixes);
        if (matchers.containsKey(match)) return matchers.get(match);

        throw new RuntimeException(String.format("Cannot find the specified language predicate matcher id=%1$s, langTag=%2$s", predicate, language));
    }

    public final boolean hasLangTable(IRI predicate) {
        return matchers.containsKey(new LangTableMatcher(predicate, prefixes));
    }

    public final String getLangTable(IRI predicate) {
        LangTableMatcher match = new LangTableMatcher(predicate, prefixes);
        if (matchers.containsKey(match)) return matchers.get(match);

        throw new RuntimeException(String.format("Cannot find the specified lang-table id=%1$s", predicate));
    }

    public final boolean hasDatatypeMatcher(IRI predicate, IRI objectType) {
        return matchers.containsKey(new DatatypeMatcher(predicate, objectType, prefixes));
    }

    public final String getDatatypeMatcher(IRI predicate, IRI objectType) {
        DatatypeMatcher match = new DatatypeMatcher(predicate, objectType, prefixes);
        if (matchers.containsKey(match)) return matchers.get(match);

        throw new RuntimeException(String.format("Cannot find the specified data property predicate matcher id=%1$s, objectDataType=%2$s", predicate, objectType));
    }

    public final boolean hasIdMatcher(IRI predicate) {
        return matchers.containsKey(new IdPredicateMatcher(predicate, prefixes));
    }

    public final String getIdMatcher(IRI predicate) {
        if (matchers.containsKey(new IdPredicateMatcher(predicate, prefixes))) return matchers.get(new IdPredicateMatcher(predicate, prefixes));

        throw new RuntimeException(String.format("Cannot find the specified predicate matcher id=%1$s", predicate));
    }

    @Override
    public final String toString() {
        // creating the mapper object
        final ObjectMapper mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

        Map<String, Object> root = new HashMap<>();
        Map<String, Map<String, ?>> shortnames = new HashMap<>();

        // Every matcher except lang tables is written under 'global' as short name to matcher; the
        // matcher's annotated fields give @id and either @type or @language.
        var globalMap = matchers.entrySet().stream()
                .filter(e -> {
                    if (e.getKey() instanceof LangTableMatcher) return false;
                    return true;
                })
                .collect(ImmutableCollectors.toMap(e -> e.getValue(), e -> e.getKey()));

        // Lang tables are written as short name to the compact form of their predicate, the same
        // name-to-IRI shape the parsing constructor reads.
        var langTables = matchers.entrySet().stream()
                .filter(e -> (e.getKey() instanceof LangTableMatcher))
                .collect(ImmutableCollectors.toMap(e -> e.getValue(), e -> e.getKey().getId()));

        shortnames.put(globalKey, globalMap);
        shortnames.put(langTablesKey, langTables);

        // The result has the shape {"shortNames": {"global": ..., "langTables": ...}}; the
        // HashMaps fix no key order.
        root.put(shortNamesKey, shortnames);

        // serialize the short names into a JSON string
        String json = null;
        try {
            json = mapper.writeValueAsString(root);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Problem in generate the short names text: " + e.getMessage());
        }

        return json;
    }

    private PredicateMatcher predicateFromEntry(Map.Entry<String, Map<String, String>> entry) {
        String id = entry.getValue().get(idKey);
        String type = entry.getValue().containsKey(typeKey) ? entry.getValue().get(typeKey) :
                entry.getValue().containsKey(languageKey) ? langStringType :
                        null;
        String lang = entry.getValue().containsKey(languageKey) ? entry.getValue().get(languageKey) :
                null;

        IRI iri = toIri(id);

        if (type != null && lang == null) {
            return new DatatypeMatcher(iri, toIri(type), prefixes);
        }
        switch (lang) {
            case english:
                return new LanguageMatcher(iri, english, prefixes);
            case french:
                return new LanguageMatcher(iri, french, prefixes);
            case german:
                return new LanguageMatcher(iri, german, prefixes);
            case italian:
                return new LanguageMatcher(iri, italian, prefixes);
            default: throw new RuntimeException(String.format("Data property predicate info is not in a correct format (id: %1$s, type: %2$s, language = %3$s)", iri, type, lang));
        }
    }

    private IdPredicateMatcher idMatcherFromEntry(Map<String, String> prefixes, Map.Entry<String, Map<String, String>> entry) {
        return new IdPredicateMatcher(toIri(entry.getValue().get(idKey)), prefixes);
    }

    private PredicateMatcher langTableFromEntry(Map.Entry<String, String> entry) {
        return new LangTableMatcher(toIri(entry.getValue()), prefixes);
    }
}
