/*
 * Callback that ConstantArgumentFunctionSymbol invokes with the string value of its constant
 * argument and all evaluated arguments, returning the replacement term.
 */
package ai.ontopic.bi.reformulation.functions;

import com.google.common.collect.ImmutableList;

import it.unibz.inf.ontop.iq.node.VariableNullability;
import it.unibz.inf.ontop.model.term.ImmutableTerm;
import it.unibz.inf.ontop.model.term.TermFactory;

@FunctionalInterface
interface ConstantReplacer {
  ImmutableTerm replace(String constant, ImmutableList<ImmutableTerm> terms, TermFactory termFactory, VariableNullability variableNullability);
}
