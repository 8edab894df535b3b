/*
 * A projection split that leaves the given construction node and subtree as they are and pushes
 * nothing down, because both the pushed-variable set and the pushed-term set are empty. The
 * splitter passed in is kept in a field, and none of the shown methods reads it.
 */
package ai.ontopic.bi.reformulation.impl;

import com.google.common.collect.ImmutableSet;

import it.unibz.inf.ontop.iq.IQTree;
import it.unibz.inf.ontop.iq.node.ConstructionNode;
import it.unibz.inf.ontop.iq.optimizer.splitter.ProjectionSplitter.ProjectionSplit;
import it.unibz.inf.ontop.model.term.ImmutableTerm;
import it.unibz.inf.ontop.model.term.Variable;
import it.unibz.inf.ontop.utils.VariableGenerator;

final class EmptyProjectionSplit implements ProjectionSplit {
	private ConstructionNode constructionNode;
	private IQTree subTree;
	private VariableGenerator variableGenerator;
	private FakePostProcessingSplitter splitter;

	EmptyProjectionSplit(FakePostProcessingSplitter splitter, ConstructionNode constructionNode, IQTree subTree, VariableGenerator generator) {
		this.splitter = splitter;
		this.constructionNode = constructionNode;
		this.subTree = subTree;
		variableGenerator = generator;
	}

	@Override
	public final ConstructionNode getConstructionNode() {
		return constructionNode;
	}

	@Override
	public final IQTree getSubTree() {
		return subTree;
	}

	@Override
	public final VariableGenerator getVariableGenerator() {
		return variableGenerator;
	}

	/**
	 * An empty result tells callers that no variable was moved below the construction node.
	 */
	@Override
	public final ImmutableSet<Variable> getPushedVariables() {
		return ImmutableSet.of();
	}

	@Override
	public final ImmutableSet<ImmutableTerm> getPushedTerms() {
		return ImmutableSet.of();
	}
}
