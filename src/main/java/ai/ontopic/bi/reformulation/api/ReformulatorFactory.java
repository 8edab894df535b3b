/*
 * Builds a QueryReformulator from two metadata lookups, database parameters, and the owning
 * session with its UUID.
 */
package ai.ontopic.bi.reformulation.api;

import it.unibz.inf.ontop.dbschema.DBParameters;
import it.unibz.inf.ontop.dbschema.MetadataLookup;

import java.util.UUID;

import ai.ontopic.bi.reformulation.impl.QueryReformulator;

public interface ReformulatorFactory {

    QueryReformulator createEngine(
            MetadataLookup metadataLookup,
            MetadataLookup emptyMetadataLookup,
            DBParameters dbParameters,
            ReformulationSession session,
            UUID sessionId);
}
