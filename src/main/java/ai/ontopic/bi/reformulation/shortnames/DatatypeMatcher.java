/*
 * Matches a predicate together with the datatype of its object, so two instances are equal only
 * when both IRIs are equal. Lookup code builds a probe instance and checks it against the stored
 * keys. The prefix map only shapes the compact text written to JSON.
 */
package ai.ontopic.bi.reformulation.shortnames;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.apache.commons.rdf.api.IRI;

public final class DatatypeMatcher extends PredicateMatcher {
    @JsonIgnore
    private IRI objectType;

    @JsonIgnore
    private PrefixedIri prefixedIri;

    @JsonProperty("@type")
    private String type;

    public DatatypeMatcher(IRI iri, IRI objectType, Map<String, String> prefixes) {
        super(iri, prefixes);
        this.objectType = objectType;
        this.prefixedIri = new PrefixedIri(objectType, prefixes);

        // The compact datatype name is written as @type. With 'xsd:' bound to the XML Schema
        // namespace, the string datatype gives 'xsd:string'. When no prefix matches, the prefix is
        // empty and the text is the full IRI.
        this.type = prefixedIri.getPrefix() + prefixedIri.getLocalName();
    }

    private IRI getObjectType() {
        return objectType;
    }

    private PrefixedIri getPrefixedIri() {
        return prefixedIri;
    }

    @Override
    public final int hashCode() {
        return (this.getIri().toString() + this.objectType.toString()).hashCode();
    }

    @Override
    public final boolean equals(Object object) {
        if (!(object instanceof DatatypeMatcher)) return false;
        DatatypeMatcher other = (DatatypeMatcher)object;
        if (!this.getIri().equals(other.getIri())) return false;
        if (this.objectType == null && other.objectType != null) return false;
        if (this.objectType != null && !this.objectType.equals(other.objectType)) return false;
        return true;
    }
}
