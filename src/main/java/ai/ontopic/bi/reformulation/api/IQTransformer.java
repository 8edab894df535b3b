/*
 * Single-method contract that maps one Ontop IQ query tree to another.
 */
package ai.ontopic.bi.reformulation.api;

import it.unibz.inf.ontop.iq.IQ;

public interface IQTransformer {

    IQ transform(IQ iq);
}
