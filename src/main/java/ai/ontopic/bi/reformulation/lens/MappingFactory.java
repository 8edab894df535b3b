package ai.ontopic.bi.reformulation.lens;

import ai.ontopic.bi.reformulation.api.ReformulationSession;
import ai.ontopic.bi.reformulation.shortnames.ReformulationSettings;

import it.unibz.inf.ontop.spec.OBDASpecification;

import java.io.Reader;
import java.util.Optional;
import java.util.UUID;

/**
 * Builds a MappingLookups from the specification, settings and session.
 */
public interface MappingFactory {
    /**
     * The SPARQL view reader is Optional: pass Optional.empty(), not null, when no file is given.
     */
    MappingLookups createMapping(
            String id,
            UUID uuid,
            OBDASpecification specification,
            Optional<Reader> sparqlViewReader,
            ReformulationSettings settings,
            ReformulationSession session
    );
}
