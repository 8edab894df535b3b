/*
 * A projection splitter that keeps the whole tree together instead of separating out a
 * post-processing part. Every overload reduces to the tree-and-generator form. That form builds a
 * construction node projecting the tree's own variables and wraps it, the unchanged tree and the
 * variable generator in an EmptyProjectionSplit.
 */
package ai.ontopic.bi.reformulation.impl;

import com.google.inject.Inject;

import it.unibz.inf.ontop.answering.reformulation.generation.PostProcessingProjectionSplitter;
import it.unibz.inf.ontop.injection.IntermediateQueryFactory;
import it.unibz.inf.ontop.iq.IQ;
import it.unibz.inf.ontop.iq.IQTree;
import it.unibz.inf.ontop.iq.node.ConstructionNode;
import it.unibz.inf.ontop.iq.optimizer.splitter.ProjectionSplitter;
import it.unibz.inf.ontop.utils.VariableGenerator;

public class FakePostProcessingSplitter implements PostProcessingProjectionSplitter {
    /**
     * Used only to build the construction node in the tree-and-generator split.
     */
    private final IntermediateQueryFactory iqFactory;

    @Inject
    protected FakePostProcessingSplitter(IntermediateQueryFactory iqFactory) {
        this.iqFactory = iqFactory;
    }

    /**
     * avoidPostProcessing is ignored, so both overloads give the same split.
     */
    public ProjectionSplitter.ProjectionSplit split(IQ iq, boolean avoidPostProcessing) {
        return split(iq);
    }

    public ProjectionSplitter.ProjectionSplit split(IQ query) {
        return split(query.getTree(), query.getVariableGenerator());
    }

    public ProjectionSplitter.ProjectionSplit split(IQTree tree, VariableGenerator variableGenerator) {
        // Passing only tree.getVariables() makes the node project the same variables the tree
        // produces, no more and no fewer.
        ConstructionNode provided = iqFactory.createConstructionNode(tree.getVariables());
        return new EmptyProjectionSplit(this, provided,  tree, variableGenerator);
    }
}
