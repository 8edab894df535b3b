/*
 * Declares turning an immutable set of lenses into another set, given a schema name.
 */
package ai.ontopic.bi.reformulation.lens;

import com.google.common.collect.ImmutableSet;

import it.unibz.inf.ontop.dbschema.Lens;

public interface ShortNameLensMapper {
    ImmutableSet<Lens> mapLenses(
            String schema,
            ImmutableSet<Lens> lenses
    );
}
