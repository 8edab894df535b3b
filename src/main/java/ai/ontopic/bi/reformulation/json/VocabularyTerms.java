/*
 * Enumerates fixed vocabulary classes. Each carries its IRI, a visible flag, a reserved flag and a
 * table prefix that only the visible ones set. fromIri maps an IRI back to its constant by
 * comparing IRI strings, and the getters expose the stored values.
 */
package ai.ontopic.bi.reformulation.json;

import it.unibz.inf.ontop.model.vocabulary.OWL;
import it.unibz.inf.ontop.model.vocabulary.RDFS;

import org.apache.commons.rdf.api.IRI;
import org.apache.commons.rdf.simple.SimpleRDF;

/**
 * Standard vocabulary classes a mapping may assert. Invisible ones (the top classes, which every
 * resource belongs to) get no class view; visible ones get their view under their own table prefix
 * instead of "classes". Reserved terms take no part in short-name aliasing.
 */
public enum VocabularyTerms {

    /**
     * The three top classes are hidden, reserved and have a null prefix. The two SKOS classes are
     * visible, not reserved, and share the prefix skos.
     */
    THING(OWL.THING, false, true, null),
    RESOURCE(RDFS.RESOURCE, false, true, null),
    NAMED_INDIVIDUAL(new SimpleRDF().createIRI("http://www.w3.org/2002/07/owl#NamedIndividual"), false, true, null),
    CONCEPT(new SimpleRDF().createIRI("http://www.w3.org/2004/02/skos/core#Concept"), true, false, "skos"),
    CONCEPT_SCHEME(new SimpleRDF().createIRI("http://www.w3.org/2004/02/skos/core#ConceptScheme"), true, false, "skos");

    private final IRI iri;
    private final boolean visible;
    private final boolean reserved;
    private final String tablePrefix;

    VocabularyTerms(IRI iri, boolean visible, boolean reserved, String tablePrefix) {
        this.iri = iri;
        this.visible = visible;
        this.reserved = reserved;
        this.tablePrefix = tablePrefix;
    }

    /**
     * values() returns a fresh array on every call, so a caller may change the result without
     * affecting the enum.
     */
    public static VocabularyTerms[] all() {
        return values();
    }

    /**
     * Returns null for an IRI outside the vocabulary.
     */
    public static VocabularyTerms fromIri(IRI iri) {
        // A linear scan over the five constants, comparing IRI strings. A null argument throws
        // NullPointerException at iri.getIRIString().
        for (VocabularyTerms term : values()) {
            if (term.iri.getIRIString().equals(iri.getIRIString())) return term;
        }
        return null;
    }

    public final IRI getIri() {
        return iri;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final boolean isReserved() {
        return reserved;
    }

    public final String getTablePrefix() {
        return tablePrefix;
    }
}
