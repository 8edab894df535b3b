/*
 * Matches a predicate registered as a language table. It has no type or language of its own, so
 * equality and hash rest on the predicate IRI alone, and its JSON output holds only @id.
 */
package ai.ontopic.bi.reformulation.shortnames;

import java.util.Map;

import org.apache.commons.rdf.api.IRI;

public final class LangTableMatcher extends PredicateMatcher {

    public LangTableMatcher(IRI iri, Map<String, String> prefixes) {
        super(iri, prefixes);
    }

    @Override
    public final int hashCode() {
        return this.getIri().hashCode();
    }

    @Override
    public final boolean equals(Object object) {
        if (!(object instanceof LangTableMatcher)) return false;
        LangTableMatcher other = (LangTableMatcher)object;
        if (!this.getIri().equals(other.getIri())) return false;
        return true;
    }
}
