/*
 * Identity transform: the IQ passed in is returned as the same object, so subclasses that add
 * nothing keep it unchanged.
 */
package ai.ontopic.bi.reformulation.impl;

import ai.ontopic.bi.reformulation.api.IQTransformer;

import it.unibz.inf.ontop.iq.IQ;

/**
 * Hands the optimized IQ to the native query generator as it is.
 */
public class IQTransformerImpl implements IQTransformer {

    @Override
    public IQ transform(IQ iq) {
        return iq;
    }
}
