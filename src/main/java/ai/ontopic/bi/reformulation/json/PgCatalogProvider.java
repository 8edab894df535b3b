/*
 * Supplies mappings that expose only a one-row trivial relation. createMapping pairs a
 * TrivialMetadataLookup, built from the specification's database parameters, with a reformulator
 * that the session creates for the adapter schema and mapping id.
 */
package ai.ontopic.bi.reformulation.json;

import ai.ontopic.bi.reformulation.api.ReformulationSession;
import ai.ontopic.bi.reformulation.lens.MappingLookups;
import ai.ontopic.bi.reformulation.lens.MappingFactory;
import ai.ontopic.bi.reformulation.shortnames.ReformulationSettings;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import it.unibz.inf.ontop.spec.OBDASpecification;

import java.io.Reader;
import java.util.Optional;
import java.util.UUID;

@Singleton
public final class PgCatalogProvider implements MappingFactory
{

    @Inject
    protected PgCatalogProvider() {
    }

    /**
     * sparqlViewReader and reformulationSettings are not read here. The metadata holds only the trivial
     * relation, and the reformulator gets an empty lens set.
     */
    @Override
    public final MappingLookups createMapping(String adapterSchema, UUID mappingId, OBDASpecification specification, Optional<Reader> sparqlViewReader, ReformulationSettings reformulationSettings, ReformulationSession session) {
        // Built anew on each call, so every mapping gets its own lookup instance.
        var trivialSchema = new TrivialMetadataLookup(specification.getDBParameters());
        return new MappingLookups(trivialSchema, session.createReformulator(adapterSchema, mappingId, ImmutableSet.of()));
    }
}
