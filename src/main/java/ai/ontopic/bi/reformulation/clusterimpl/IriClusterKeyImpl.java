/*
 * Key that identifies a cluster entry by one IRI; two keys are equal exactly when their IRIs are
 * equal, which suits hash-based maps and sets.
 */
package ai.ontopic.bi.reformulation.clusterimpl;

import ai.ontopic.bi.reformulation.cluster.IriClusterKey;

import java.util.Objects;

import org.apache.commons.rdf.api.IRI;

public final class IriClusterKeyImpl implements IriClusterKey {
    private final IRI iri;

    public IriClusterKeyImpl(IRI iri) {
        this.iri = iri;
    }

    @Override
    public final IRI iri() {
        return iri;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IriClusterKeyImpl that = (IriClusterKeyImpl) o;
        // The IRI must not be null, because equals is called on it directly.
        return iri.equals(that.iri);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(iri);
    }
}
