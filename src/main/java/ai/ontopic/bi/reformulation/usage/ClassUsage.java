/*
 * Groups the data property usages and the object property usages whose subjects belong to one
 * cluster entry.
 */
package ai.ontopic.bi.reformulation.usage;

import com.google.common.collect.ImmutableList;

import ai.ontopic.bi.reformulation.cluster.ClusterEntry;

/**
 * The data and object property usages of one class or cluster.
 */
public interface ClassUsage {

    ClusterEntry getClusterEntry();

    ImmutableList<DataPropertyUsage> getDataPropertyUsages();

    ImmutableList<ObjectPropertyUsage> getObjectPropertyUsages();
}
