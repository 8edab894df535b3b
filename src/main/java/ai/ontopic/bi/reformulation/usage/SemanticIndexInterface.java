/*
 * Lookup contract over the usages of a mapping. Callers fetch class usages by IRI or by cluster
 * key, and the object or data usages of a property. They can also ask for the minimal or possible
 * classes of domains, ranges, usages and clusters.
 */
package ai.ontopic.bi.reformulation.usage;

import com.google.common.collect.ImmutableSet;

import java.util.Optional;

import org.apache.commons.rdf.api.IRI;

import ai.ontopic.bi.reformulation.cluster.Cluster;
import ai.ontopic.bi.reformulation.cluster.ClusterKey;

/**
 * Looks up the usages of the classes and properties of a mapping, and the classes they connect.
 */
public interface SemanticIndexInterface {

    Optional<ClassUsage> getClassUsage(IRI iri);

    Optional<ClassUsage> getClassUsage(ClusterKey clusterKey);

    ImmutableSet<ObjectPropertyUsage> getObjectPropertyUsages(IRI property);

    ImmutableSet<DataPropertyUsage> getDataPropertyUsages(IRI property);

    /**
     * Overloads are chosen by static type, so a caller that holds an object usage typed only as
     * PropertyUsage reaches the other method.
     */
    ImmutableSet<IRI> minimalClassesOf(ObjectPropertyUsage p);

    ImmutableSet<IRI> minimalClassesOf(PropertyUsage p);

    /**
     * The classes of the values of the property (its range).
     */
    ImmutableSet<IRI> minimalRangeClasses(IRI property);

    /**
     * The classes of the subjects of the property (its domain).
     */
    ImmutableSet<IRI> minimalDomainClasses(IRI property);

    /**
     * The classes of the values of the property, used from the given class.
     */
    ImmutableSet<IRI> objectPropertyRangeClasses(IRI classIri, IRI property);

    ImmutableSet<IRI> propertySubjects(IRI classIri, IRI property);

    ImmutableSet<IRI> possibleClassesOf(Cluster cluster);
}
