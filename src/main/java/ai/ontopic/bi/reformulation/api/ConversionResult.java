/*
 * Immutable holder for the result of translating an SQL query: the IQ, the optimization singletons
 * to use with it, and whether the parser's primary lookup produced it. The constructor sets all
 * three once, and the getters return them as given.
 */
package ai.ontopic.bi.reformulation.api;

import it.unibz.inf.ontop.injection.OptimizationSingletons;
import it.unibz.inf.ontop.iq.IQ;

/**
 * The IQ an SQL query translates into, with the singletons of the lookup it was parsed against.
 * The flag tells whether the primary lookup of the parser produced it.
 */
public final class ConversionResult {
    private final IQ iq;
    private final OptimizationSingletons singletons;
    private final boolean primary;

    public ConversionResult(IQ iq, OptimizationSingletons singletons, boolean primary) {
        this.iq = iq;
        this.singletons = singletons;
        this.primary = primary;
    }

    public IQ getIq() {
        return iq;
    }

    public OptimizationSingletons getSingletons() {
        return singletons;
    }

    public boolean isPrimary() {
        return primary;
    }
}
