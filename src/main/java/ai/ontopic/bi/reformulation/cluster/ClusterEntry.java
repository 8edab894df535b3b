/*
 * Pairs a cluster key with the summary of clusters recorded for it.
 */
package ai.ontopic.bi.reformulation.cluster;

public interface ClusterEntry {
    ClusterKey key();
    ClusterSummary summary();
}
