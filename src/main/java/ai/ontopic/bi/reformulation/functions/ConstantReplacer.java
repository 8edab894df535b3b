package ai.ontopic.bi.reformulation.functions;

import com.google.common.collect.ImmutableList;

import it.pelsarex.inf.ontop.iq.node.VariableNullability;
import it.pelsarex.inf.ontop.model.term.ImmutableTerm;
import it.pelsarex.inf.ontop.model.term.TermFactory;

@FunctionalInterface
interface ConstantReplacer {
  /**
   * Builds the replacement term from the constant's lexical value and all original arguments.
   */
  ImmutableTerm replace(String constant, ImmutableList<ImmutableTerm> terms, TermFactory termFactory, VariableNullability variableNullability);
}
