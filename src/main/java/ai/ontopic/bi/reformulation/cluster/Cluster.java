package ai.ontopic.bi.reformulation.cluster;

import it.unibz.inf.ontop.injection.CoreSingletons;

/**
 * Every cluster can also serve as a key, since Cluster extends ClusterKey.
 */
public interface Cluster extends ClusterKey {
    /**
     * Whether the other cluster is compatible with this one.
     *
     * Compatibility is symmetric.
     */
    boolean compatibleWith(Cluster other, CoreSingletons singletons);
}
