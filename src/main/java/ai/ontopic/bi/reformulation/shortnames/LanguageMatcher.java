/*
 * Matches a predicate together with a language tag. Two instances are equal when their IRIs match
 * and their tags are equal or both null.
 */
package ai.ontopic.bi.reformulation.shortnames;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.apache.commons.rdf.api.IRI;

public final class LanguageMatcher extends PredicateMatcher {
    @JsonProperty("@language")
    private String language;

    public LanguageMatcher(IRI iri, String language, Map<String, String> prefixes) {
        super(iri, prefixes);
        this.language = language;
    }

    private String getLanguage() {
        return language;
    }

    @Override
    public final int hashCode() {
        // The hash joins the IRI's string form with the tag, so equal matchers always hash alike,
        // while 'en' and 'fr' on one predicate give different strings to hash.
        return (this.getIri() + this.language).hashCode();
    }

    @Override
    public final boolean equals(Object object) {
        if (!(object instanceof LanguageMatcher)) return false;
        LanguageMatcher other = (LanguageMatcher)object;
        if (!this.getIri().equals(other.getIri())) return false;
        if (this.language == null && other.language != null) return false;
        if (this.language != null && !this.language.equals(other.language)) return false;
        return true;
    }
}
