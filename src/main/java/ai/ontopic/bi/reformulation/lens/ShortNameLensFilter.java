package ai.ontopic.bi.reformulation.lens;

import com.google.common.collect.ImmutableSet;

import it.unibz.inf.ontop.dbschema.Lens;

public interface ShortNameLensFilter {
    /**
     * The input set is immutable and stays as it is; the lenses built over it come back as the
     * result.
     */
    ImmutableSet<Lens> buildLenses(
            String schema,
            ImmutableSet<Lens> lenses
    );
}
