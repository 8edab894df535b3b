/*
 * Holds a flag and a set of clusters; empty() builds a summary with the flag set to true and no
 * clusters.
 */
package ai.ontopic.bi.reformulation.cluster;

import com.google.common.collect.ImmutableSet;

import ai.ontopic.bi.reformulation.clusterimpl.ClusterSummaryImpl;

public interface ClusterSummary {
    boolean isFlag();
    ImmutableSet<Cluster> clusters();

    static ClusterSummaryImpl empty() {
        return new ClusterSummaryImpl(true, ImmutableSet.of());
    }

}
