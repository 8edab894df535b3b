/*
 * Declares one operation that supplies an immutable set of Ontop lenses for a given name, OBDA
 * specification and reformulation settings.
 */
package ai.ontopic.bi.reformulation.lens;

import com.google.common.collect.ImmutableSet;

import it.unibz.inf.ontop.dbschema.Lens;
import it.unibz.inf.ontop.spec.OBDASpecification;

import ai.ontopic.bi.reformulation.shortnames.ReformulationSettings;

public interface LensProvider {
    ImmutableSet<Lens> provideLenses(
            String name,
            OBDASpecification specification,
            ReformulationSettings settings
    );
}
