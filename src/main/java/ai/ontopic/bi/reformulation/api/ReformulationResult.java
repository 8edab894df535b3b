/*
 * Exposes the IQ before and after optimization, and whether the result is empty.
 */
package ai.ontopic.bi.reformulation.api;

import it.unibz.inf.ontop.iq.IQ;

public interface ReformulationResult {

    IQ getOriginalIQ();

    IQ getOptimizedIQ();

    boolean isEmptyResult();
}
