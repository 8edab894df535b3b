/*
 * Splits an IRI into a prefix, a namespace and a local name, using a map whose keys are prefixes
 * and whose values are namespaces. The compact text is the prefix followed by the local name.
 */
package ai.ontopic.bi.reformulation.shortnames;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.rdf.api.IRI;

public final class PrefixedIri {
        private IRI iri;
        private String prefix;
        private String namespace;
        private String localName;

        public PrefixedIri(IRI iri, Map<String, String> prefixes) {
            this.iri = iri;
            // A null map counts as empty, which leaves the whole IRI as the local name.
            Map<String, String> prxs = (prefixes == null) ? ImmutableMap.of() : prefixes;
            splitIri(prxs);
        }

        private void splitIri(Map<String, String> prefixes) {
            String iriStr = iri.getIRIString();
            // Takes the first entry, in the map's iteration order, whose namespace starts the IRI
            // and leaves no '/' in the rest. With 'ex:' bound to 'urn:ex#', 'urn:ex#Person' gives
            // 'ex:' and 'Person', while 'urn:ex#a/b' skips that entry.
            Optional<String> matchingPrefix = prefixes.entrySet().stream()
                    .filter(e -> iriStr.startsWith(e.getValue()))
                    .filter(e -> {
                        if (!iriStr.substring(e.getValue().length()).contains("/")) return true;
                        return false;
                    })
                    .map(e -> e.getKey())
                    .findFirst();
            if (matchingPrefix.isEmpty()) {
                this.prefix = "";
                this.namespace = "";
                this.localName = iriStr;
                return;
            }

            this.prefix = matchingPrefix.get();
            this.namespace = prefixes.get(prefix);
            this.localName = iriStr.substring(this.namespace.length());
        }

        public final IRI getIri() {
            return iri;
        }

        public final String getPrefix() {
            return prefix;
        }

        public final String getNamespace() {
            return namespace;
        }

        public final String getLocalName() {
            return localName;
        }

        @Override
        public final String toString() {
            return String.format("%1$s%2$s", prefix, localName);
        }
    }
