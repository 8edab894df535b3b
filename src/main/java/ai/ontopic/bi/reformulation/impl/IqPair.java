/*
 * Immutable result of a reformulation that carries the IQ before and after reformulation together
 * with a flag saying whether the result is empty. The constructor stores all three values as
 * given, and the getters return them unchanged.
 */
package ai.ontopic.bi.reformulation.impl;

import ai.ontopic.bi.reformulation.api.ReformulationResult;
import it.unibz.inf.ontop.iq.IQ;

public final class IqPair implements ReformulationResult {

  private final IQ original;
  private final IQ reformulated;
  private final boolean emptyResult;

  public IqPair(IQ original, IQ reformulated, boolean emptyResult) {
    this.original = original;
    this.reformulated = reformulated;
    this.emptyResult = emptyResult;
  }

  @Override
  public final IQ getOriginalIQ() {
    return original;
  }

  @Override
  public final IQ getOptimizedIQ() {
    return reformulated;
  }

  @Override
  public final boolean isEmptyResult() {
    return emptyResult;
  }

}
