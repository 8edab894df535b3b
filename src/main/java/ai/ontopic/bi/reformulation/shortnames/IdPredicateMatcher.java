/*
 * Matches a predicate whose short name stands for the resource identifier itself. Equality and
 * hash use only the predicate IRI, and serialization writes a fixed @type of '@id' next to the
 * inherited @id.
 */
package ai.ontopic.bi.reformulation.shortnames;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.apache.commons.rdf.api.IRI;

public final class IdPredicateMatcher extends PredicateMatcher {

    private static String idKey = "@id";

    @JsonProperty("@type")
    private String type = idKey;

    public IdPredicateMatcher(IRI iri, Map<String, String> prefixes) {
        super(iri, prefixes);
    }

    @Override
    public final int hashCode() {
        return this.getIri().hashCode();
    }

    @Override
    public final boolean equals(Object object) {
        if (!(object instanceof IdPredicateMatcher)) return false;
        IdPredicateMatcher other = (IdPredicateMatcher)object;
        if (!this.getIri().equals(other.getIri())) return false;
        return true;
    }
}
