/*
 * Closeable session that creates a lens lookup per reformulation keyed by UUID, releases it by
 * that UUID, and exposes the optimization singletons and a translator.
 */
package ai.ontopic.bi.reformulation.api;

import com.google.common.collect.ImmutableSet;

import it.unibz.inf.ontop.injection.OptimizationSingletons;

import java.util.UUID;

import ai.ontopic.bi.reformulation.json.LensLookup;

public interface ReformulationSession extends AutoCloseable {

    LensLookup createReformulator(String schema, UUID reformulationId, ImmutableSet mappings);

    OptimizationSingletons getSingletons();

    void release(UUID reformulationId);

    QueryExecutor getTranslator();
}
