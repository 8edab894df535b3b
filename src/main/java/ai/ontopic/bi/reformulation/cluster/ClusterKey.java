/*
 * Marker type for values that identify a cluster entry; it defines no methods.
 */
package ai.ontopic.bi.reformulation.cluster;

public interface ClusterKey {}
