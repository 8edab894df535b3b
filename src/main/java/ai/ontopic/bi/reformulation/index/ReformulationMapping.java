/*
 * Groups one cluster entry with the data property usages and object property usages attached to
 * it, and exposes them through ClassUsage. It is a value object: equality and hash code are
 * computed over all three fields, so two mappings built from equal parts are interchangeable, for
 * example as map keys or set members.
 */
package ai.ontopic.bi.reformulation.index;

import com.google.common.collect.ImmutableList;

import java.util.Objects;

import ai.ontopic.bi.reformulation.cluster.ClusterEntry;
import ai.ontopic.bi.reformulation.usage.ClassUsage;
import ai.ontopic.bi.reformulation.usage.DataPropertyUsage;
import ai.ontopic.bi.reformulation.usage.ObjectPropertyUsage;

public final class ReformulationMapping implements ClassUsage {

    /**
     * The list of data property rules for this particular object
     */
    private final ImmutableList<DataPropertyUsage> dataPropertyUsages;

    /**
     * The list of object property rules for this particular object
     */
    private final ImmutableList<ObjectPropertyUsage> objectPropertyUsages;
    /**
     * The entry the two usage lists belong to; it takes part in equality and hashing like the
     * lists.
     */
    private final ClusterEntry clusterEntry;




    /**
     * References are stored as given, without null checks; because the lists are ImmutableList,
     * their contents cannot change after construction.
     */
    public ReformulationMapping(ClusterEntry clusterEntry, ImmutableList<DataPropertyUsage> dataPropertyUsages, ImmutableList<ObjectPropertyUsage> objectPropertyUsages) {
        this.clusterEntry = clusterEntry;
        this.dataPropertyUsages = dataPropertyUsages;
        this.objectPropertyUsages = objectPropertyUsages;
    }


    @Override
    public ClusterEntry getClusterEntry() {
        return clusterEntry;
    }


    @Override
    public ImmutableList<DataPropertyUsage> getDataPropertyUsages() {
        return dataPropertyUsages;
    }

    @Override
    public ImmutableList<ObjectPropertyUsage> getObjectPropertyUsages() {
        return objectPropertyUsages;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReformulationMapping that = (ReformulationMapping) o;

        // List equality depends on order: the same usages in a different order make the mappings
        // unequal.
        if (!Objects.equals(dataPropertyUsages, that.dataPropertyUsages))
            return false;
        if (!Objects.equals(objectPropertyUsages, that.objectPropertyUsages))
            return false;
        return Objects.equals(clusterEntry, that.clusterEntry);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the three fields that equals compares, which keeps hashing consistent
        // with equality.
        return Objects.hash(dataPropertyUsages, objectPropertyUsages, clusterEntry);
    }
}
