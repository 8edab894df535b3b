/*
 * Common view of one property usage: its predicate IRI, its parent cardinality node, the cluster
 * entry, class type and subject cluster involved, and its IQ query.
 */
package ai.ontopic.bi.reformulation.usage;

import it.unibz.inf.ontop.iq.IQ;

import org.apache.commons.rdf.api.IRI;

import ai.ontopic.bi.reformulation.cluster.Cluster;
import ai.ontopic.bi.reformulation.cluster.ClusterEntry;
import ai.ontopic.bi.reformulation.cluster.ClusterSummary;

/**
 * One use of a property by the subjects of one cluster, with the IQ that defines it.
 */
public interface PropertyUsage {

    ReformulationNode getParentRule();

    IRI getPredicateIri();

    ClusterEntry getTripleType();

    IQ getQuery();

    ClusterSummary getClassType();

    Cluster getSubjectType();
}
