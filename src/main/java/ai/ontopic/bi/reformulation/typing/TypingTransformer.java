/*
 * An IQTreeTransformer that builds an AggregationTypingTransformer from the core singletons' IQ
 * factory, unique term type extractor and term factory. Every transform call is delegated to it
 * unchanged.
 */
package ai.ontopic.bi.reformulation.typing;

import it.unibz.inf.ontop.injection.CoreSingletons;
import it.unibz.inf.ontop.iq.IQTree;
import it.unibz.inf.ontop.iq.transform.IQTreeTransformer;

public final class TypingTransformer implements IQTreeTransformer {

  private final AggregationTypingTransformer typing;

  public TypingTransformer(CoreSingletons coreSingletons) {
    this.typing = new AggregationTypingTransformer(coreSingletons.getIQFactory(), coreSingletons.getUniqueTermTypeExtractor(), coreSingletons.getTermFactory());
  }

  @Override
  public final IQTree transform(IQTree tree) {
    return this.typing.transform(tree);
  }

}
