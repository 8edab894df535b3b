/*
 * A functional interface that produces a set of property usages for one cluster entry. Its inputs
 * are a map from each known cluster to a set of IRIs and an IqCombiner used to build IQ trees.
 */
package ai.ontopic.bi.reformulation.index;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import org.apache.commons.rdf.api.IRI;

import ai.ontopic.bi.reformulation.cluster.Cluster;
import ai.ontopic.bi.reformulation.cluster.ClusterEntry;
import ai.ontopic.bi.reformulation.usage.PropertyUsage;

@FunctionalInterface
interface SubjectExtractor  {

    ImmutableSet<? extends PropertyUsage>  extract(ClusterEntry type,
                                                     ImmutableMap<Cluster, ImmutableSet<IRI>> knownClusters,
                                                     IqCombiner definitionCombiner);

}
