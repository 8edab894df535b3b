/*
 * Base for the matchers used as map keys by the short-name table. It keeps the predicate IRI and
 * precomputes its compact form, which Jackson writes first as @id.
 */
package ai.ontopic.bi.reformulation.shortnames;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Map;

import org.apache.commons.rdf.api.IRI;

@JsonPropertyOrder({ "@id", "@type" })
public abstract class PredicateMatcher {
    @JsonIgnore
    private IRI iri;

    @JsonIgnore
    private PrefixedIri prefixedIri;

    @JsonProperty("@id")
    private String id;

    @JsonIgnore
    private Map<String, String> prefixes;

    public PredicateMatcher(IRI iri, Map<String, String> prefixes) {
        this.iri = iri;
        this.prefixes = prefixes;
        this.prefixedIri = new PrefixedIri(iri, prefixes);

        // For example, 'ex:' bound to 'urn:ex#' turns 'urn:ex#name' into 'ex:name'.
        this.id = prefixedIri.toString();
    }

    public final IRI getIri() {
        return iri;
    }

    public final String getId() {
        return id;
    }
}
