/*
 * Immutable entry that pairs a cluster key with a summary. The public constructor starts the
 * summary as ClusterSummary.empty(), and equality and hashing cover both fields together.
 */
package ai.ontopic.bi.reformulation.clusterimpl;

import ai.ontopic.bi.reformulation.cluster.ClusterEntry;
import ai.ontopic.bi.reformulation.cluster.ClusterKey;
import ai.ontopic.bi.reformulation.cluster.ClusterSummary;

import java.util.Objects;

public final class ClusterEntryImpl implements ClusterEntry {
    private final ClusterKey key;
    private final ClusterSummary summary;

    private ClusterEntryImpl(ClusterKey key, ClusterSummary summary) {
        this.key = key;
        this.summary = summary;
    }

    /**
     * A fresh entry gets a new empty summary, with the flag set to true and no clusters.
     */
    public ClusterEntryImpl(ClusterKey key) {
        this(key, ClusterSummary.empty());
    }

    @Override
    public final ClusterKey key() {
        return key;
    }

    @Override
    public final ClusterSummary summary() {
        return summary;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ClusterEntryImpl that = (ClusterEntryImpl) o;
        // The key must not be null, because equals is called on it directly; the key's and the
        // summary's own equals methods decide the result.
        return key.equals(that.key) &&
                summary.equals(that.summary);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(key, summary);
    }
}
