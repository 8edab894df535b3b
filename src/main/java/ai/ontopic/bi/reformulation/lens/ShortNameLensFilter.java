package ai.ontopic.bi.reformulation.lens;

import com.google.common.collect.ImmutableSet;

import it.unibz.inf.ontop.dbschema.Lens;

public interface ShortNameLensFilter {
    /**
     * Removal cannot happen in place on the immutable input; the kept lenses come back as the
     * result.
     */
    ImmutableSet<Lens> filterLenses(
            String predicatePrefix,
            ImmutableSet<Lens> lenses
    );
}
