/*
 * Cluster made of a fixed set of IRIs and blank nodes, which can be narrowed to the members that a
 * given template could produce.
 */
package ai.ontopic.bi.reformulation.cluster;

import com.google.common.collect.ImmutableSet;

import it.unibz.inf.ontop.injection.CoreSingletons;

import java.util.Optional;

import org.apache.commons.rdf.api.BlankNodeOrIRI;

public interface IriSetCluster extends Cluster {
    ImmutableSet<BlankNodeOrIRI> iris();

    Optional<IriSetCluster> restrictTo(TemplateCluster template, CoreSingletons singletons);
}
