package ai.ontopic.bi.reformulation.json;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import it.unibz.inf.ontop.dbschema.Lens;
import it.unibz.inf.ontop.dbschema.impl.PostgreSQLQuotedIDFactory;
import it.unibz.inf.ontop.spec.OBDASpecification;
import it.unibz.inf.ontop.utils.ImmutableCollectors;

import ai.ontopic.bi.reformulation.api.ReformulationSession;
import ai.ontopic.bi.reformulation.extract.ViewFactory;
import ai.ontopic.bi.reformulation.lens.MappingLookups;
import ai.ontopic.bi.reformulation.lens.MappingFactory;
import ai.ontopic.bi.reformulation.mapping.MappingService;
import ai.ontopic.bi.reformulation.shortnames.ReformulationSettings;

import java.io.Reader;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

@Singleton
public class LensResolver implements MappingFactory, MappingService {

    private final SparqlViewExtractor viewLoader;
    private final ViewFactory viewSource;
    private final PgCatalogLoader lensSelector;
    private final PgCatalogLensBuilder lensExpander;
    private final PostgreSQLQuotedIDFactory idFactory;

    @Inject
    protected LensResolver(SparqlViewExtractor viewLoader, PgCatalogLoader lensSelector, PgCatalogLensBuilder lensExpander,
                           ViewFactory viewSource) {
        this.viewLoader = viewLoader;
        this.lensSelector = lensSelector;
        this.lensExpander = lensExpander;
        // Created directly rather than injected, so identifiers in every lookup this resolver
        // builds follow PostgreSQL quoting rules.
        this.idFactory = new PostgreSQLQuotedIDFactory();
        this.viewSource = viewSource;
    }

    @Override
    public final MappingLookups createMapping(final String name, final UUID uuid, final OBDASpecification spec,
                                  final Optional<Reader> sparqlViewReader, final ReformulationSettings settings, final ReformulationSession session) {

        // Sets.union returns a live view, and immutableCopy freezes it; with no reader and
        // autogeneration off, both operands are empty and so is the result.
        final ImmutableSet<Lens> views = Sets.union(
            (sparqlViewReader.isPresent() ? viewLoader.streamLenses(spec, sparqlViewReader.get()) : Stream.<Lens>empty()).collect(ImmutableCollectors.toSet()),
            settings.isAutogenerateViews() ? viewSource.provideLenses(name, spec, settings) : ImmutableSet.<Lens>of()).immutableCopy();

        // Provide expanded tables:
        final LensLookup lenses = this.expandLenses(name, views, settings.isQueryingSystemAndRegularTablesTogether());
        // Unlike the first lookup, this one gets only the merged views, never the catalog tables
        // or their expansions.
        final LensLookup extracts = session.createReformulator(name, uuid, views);
        return new MappingLookups(lenses, extracts);
    }

    /**
     * When extend is false the views are used as they are; otherwise catalog tables selected for
     * them, and lenses built from those tables, are added on top.
     */
    private LensLookup expandLenses(final String name, final ImmutableSet<Lens> views, final boolean extend) {
        if (extend) {
            // Add lenses selected by the catalog loader:
            final ImmutableSet<Lens> tables = lensSelector.mapLenses(name, views);
            // Add expanded lens definitions:
            final ImmutableSet<Lens> expanded = Sets.union(tables, lensExpander.buildLenses(name, tables)).immutableCopy();
            // Construct lens lookup:
            return new LensLookup(idFactory, Sets.union(views, expanded).immutableCopy());
        } else {
            return new LensLookup(idFactory, views);
        }
    }

}
