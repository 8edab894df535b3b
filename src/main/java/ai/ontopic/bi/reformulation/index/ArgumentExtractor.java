/*
 * A functional interface that produces a list of property usages of type T. Its inputs are a set
 * of variable-node terms, a cluster, a predicate IRI, a cluster entry, an object variable, a
 * variable generator, a right-child IQ tree and a projection atom.
 */
package ai.ontopic.bi.reformulation.index;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import it.unibz.inf.ontop.iq.IQTree;
import it.unibz.inf.ontop.model.atom.DistinctVariableOnlyDataAtom;
import it.unibz.inf.ontop.model.term.ImmutableTerm;
import it.unibz.inf.ontop.model.term.Variable;
import it.unibz.inf.ontop.utils.VariableGenerator;

import org.apache.commons.rdf.api.IRI;

import ai.ontopic.bi.reformulation.cluster.Cluster;
import ai.ontopic.bi.reformulation.cluster.ClusterEntry;
import ai.ontopic.bi.reformulation.usage.PropertyUsage;

@FunctionalInterface
interface ArgumentExtractor<T extends PropertyUsage> {

    ImmutableList<T>  extract(
            ImmutableSet<ImmutableTerm> variableNodes,
            Cluster cluster,
            IRI predicateIRI,
            ClusterEntry type,
            Variable object,
            VariableGenerator variableGenerator, IQTree rightChild, DistinctVariableOnlyDataAtom projectionAtom);

}
