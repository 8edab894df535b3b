/*
 * Links a subject cluster to the cluster of its values, possibly in the inverse direction.
 */
package ai.ontopic.bi.reformulation.usage;

import ai.ontopic.bi.reformulation.cluster.Cluster;

/**
 * A property usage whose values are resources of one cluster.
 */
public interface ObjectPropertyUsage extends PropertyUsage {

    Cluster getObjectType();

    Cluster getDomainType();

    boolean isInverse();
}
