/*
 * Marks the cluster kind that the implementations treat as compatible with any other cluster.
 */
package ai.ontopic.bi.reformulation.cluster;

public interface AnyCluster extends Cluster {}
