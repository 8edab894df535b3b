/*
 * Plain holder for a summary: it stores the flag and cluster set given to the constructor and
 * returns them unchanged from isFlag() and clusters().
 */
package ai.ontopic.bi.reformulation.clusterimpl;

import ai.ontopic.bi.reformulation.cluster.Cluster;
import ai.ontopic.bi.reformulation.cluster.ClusterSummary;

import com.google.common.collect.ImmutableSet;

public final class ClusterSummaryImpl implements ClusterSummary {
    private final boolean flag;
    private final ImmutableSet<Cluster> clusters;

    /**
     * The set is stored as given; because it is a Guava ImmutableSet, its contents cannot change
     * afterward.
     */
    public ClusterSummaryImpl(boolean flag, ImmutableSet<Cluster> clusters) {
        this.flag = flag;
        this.clusters = clusters;
    }

    @Override
    public final boolean isFlag() {
        return flag;
    }

    @Override
    public final ImmutableSet<Cluster> clusters() {
        return clusters;
    }
}
