/*
 * A functional interface that builds an IQ tree from a left tree, its argument variable, a
 * selector atom and a left-type IRI.
 */
package ai.ontopic.bi.reformulation.index;

import it.unibz.inf.ontop.iq.IQTree;
import it.unibz.inf.ontop.model.atom.DistinctVariableOnlyDataAtom;
import it.unibz.inf.ontop.model.term.Variable;

import org.apache.commons.rdf.api.IRI;

@FunctionalInterface
interface IqCombiner {

    IQTree  combine( IQTree leftIq, Variable leftArgument, DistinctVariableOnlyDataAtom selector, IRI leftType);

}
