/*
 * Cluster key that identifies an entry by a single IRI.
 */
package ai.ontopic.bi.reformulation.cluster;

import org.apache.commons.rdf.api.IRI;

public interface IriClusterKey extends ClusterKey {
    IRI iri();
}
