/*
 * Builds one information_schema lens for each InfoSchemaView value, treating the lenses passed to
 * buildLenses as the relations those views' queries may refer to. buildLenses first installs a
 * LensLookup over the given lenses and a MetadataQueryRewriter that translates through it.
 * buildLens then rewrites each view's SQL for the target schema, optimizes and normalizes the
 * resulting IQ, and wraps it in a LensImpl under three relation IDs. The lookup and rewriter are
 * instance fields shared by both methods, so buildLens depends on them having been set first.
 */
package ai.ontopic.bi.reformulation.json;

import ai.ontopic.bi.reformulation.catalog.InfoSchemaView;
import ai.ontopic.bi.reformulation.catalog.ViewSourceProvider;
import ai.ontopic.bi.reformulation.error.ConfigurationException;
import ai.ontopic.bi.reformulation.extract.RelationViewBuilder;
import ai.ontopic.bi.reformulation.impl.MetadataQueryRewriter;
import ai.ontopic.bi.reformulation.impl.NoOpQueryListener;
import ai.ontopic.bi.reformulation.impl.QueryTranslator;
import ai.ontopic.bi.reformulation.infoschema.ColumnTable;
import ai.ontopic.bi.reformulation.lens.ShortNameLensFilter;
import ai.ontopic.bi.reformulation.module.PostgresTypeFactorySpecializer;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import it.unibz.inf.ontop.dbschema.Lens;
import it.unibz.inf.ontop.dbschema.QuotedIDFactory;
import it.unibz.inf.ontop.dbschema.impl.LensImpl;
import it.unibz.inf.ontop.injection.OptimizationSingletons;
import it.unibz.inf.ontop.iq.IQ;
import it.unibz.inf.ontop.iq.optimizer.GeneralStructuralAndSemanticIQOptimizer;
import it.unibz.inf.ontop.utils.ImmutableCollectors;

import java.util.Arrays;

@Singleton
public class PgCatalogLensBuilder extends RelationViewBuilder implements ShortNameLensFilter
{

    /**
     * queryRewriter and lensLookup are set only by buildLenses or resetLookup, and buildLens
     * needs one of them to have run first. buildLenses is synchronized, as the builder is shared.
     */
    private ViewSourceProvider viewSource;
    private MetadataQueryRewriter queryRewriter;
    private LensLookup lensLookup;
    /**
     * Taken from the specializer's optimization singletons in the constructor, so optimization
     * uses the same generated singletons the superclass receives.
     */
    private final GeneralStructuralAndSemanticIQOptimizer optimizer;
    private final PostgresTypeFactorySpecializer typeFactorySpecializer;
    private final OptimizationSingletons optimizationSingletons;
    private final NoOpQueryListener queryListener;

    @Inject
    public PgCatalogLensBuilder(ViewSourceProvider viewSource, PostgresTypeFactorySpecializer typeFactorySpecializer, NoOpQueryListener queryListener)
    {
        super(typeFactorySpecializer.getGeneratedCoreSingletons());
        this.viewSource = viewSource;
        this.typeFactorySpecializer = typeFactorySpecializer;
        this.optimizationSingletons = typeFactorySpecializer.getGeneratedOptimizationSingletons();
        this.optimizer = optimizationSingletons.getGeneralStructuralAndSemanticIQOptimizer();
        this.queryListener = queryListener;
    }


    @Override
    public final synchronized ImmutableSet<Lens> buildLenses(String schema, ImmutableSet<Lens> lenses)
    {
        // Each call replaces the previous lookup, so a view query can resolve only the lenses
        // given in this call.
        this.lensLookup = new LensLookup(this.idFactory, lenses);
        QueryTranslator translator = new QueryTranslator(typeFactorySpecializer, lensLookup);
        this.queryRewriter = new MetadataQueryRewriter(translator);
        // Any ConfigurationException from buildLens surfaces as a RuntimeException and ends the
        // stream, so no partial set is returned.
        return Arrays.stream(InfoSchemaView.copyOfValues())
                .map(view -> buildLens(schema, viewSource.getTable(view)))
                .collect(ImmutableCollectors.toSet());
    }

    private Lens buildLens(String schema, ColumnTable table)
    {
        try {
            var result = queryRewriter.createQueryExecution(table.getQuery(schema), ImmutableList.of(), null, this.queryListener);
            // The IQ is normalized before optimization and again afterwards, and the nesting depth
            // is measured on the optimized tree before that second normalization.
            IQ optimizedIq = optimizer.optimize(result.getOriginalIQ().normalizeForOptimization());
            var nestingLevel = nestingDepth(optimizedIq.getTree());
            var attributes = this.attributesFromTable(table);
            IQ finalIq = optimizedIq.normalizeForOptimization();
            // quoteName wraps names in the factory's quotation string, so each is created as a
            // quoted identifier; with a double quote as that string, columns becomes "columns".
            String lensName = quoteName(table.getName(), idFactory);
            var scopedSchemaName = quoteName("information_schema", idFactory);
            // The lens is registered as information_schema.name, as the bare name, and as
            // schema.information_schema.name, so it resolves under any of these three forms.
            var properlyQualifiedRelationId = idFactory.createRelationID(scopedSchemaName, lensName);
            var improperlyQualifiedRelationId = idFactory.createRelationID(lensName);
            var betterQualifiedRelationId = idFactory.createRelationID(quoteName(schema, idFactory), scopedSchemaName, lensName);
            return new LensImpl(ImmutableList.of(properlyQualifiedRelationId, improperlyQualifiedRelationId, betterQualifiedRelationId),
                    attributes, finalIq, nestingLevel, coreSingletons);
        } catch (ConfigurationException e) {
            throw new RuntimeException(e);
        }

    }

    private static String quoteName(String table, QuotedIDFactory idFactory) {
        String q = idFactory.getIDQuotationString();
        return q + table + q;
    }


    private void resetLookup(ImmutableSet<Lens> allLenses)
    {
        this.lensLookup = new LensLookup(this.idFactory, allLenses);
        QueryTranslator translator = new QueryTranslator(typeFactorySpecializer, lensLookup);
        this.queryRewriter = new MetadataQueryRewriter(translator);
    }

}
