/*
 * Single shared wildcard cluster: getInstance() returns the same object each time, and
 * compatibleWith answers true for any cluster, so IRI-set and template clusters also match it.
 */
package ai.ontopic.bi.reformulation.clusterimpl;

import ai.ontopic.bi.reformulation.cluster.AnyCluster;
import ai.ontopic.bi.reformulation.cluster.Cluster;

import it.unibz.inf.ontop.injection.CoreSingletons;

public final class AnyClusterImpl implements AnyCluster {
    private static final AnyClusterImpl instance = new AnyClusterImpl();

    private AnyClusterImpl() {}

    public static AnyCluster getInstance() {
        return instance;
    }

    @Override
    public final boolean compatibleWith(Cluster other, CoreSingletons singletons) {
        return true;
    }
}
