/*
 * Turns a SPARQL select query string into an optimized intermediate query (IQ) over the mapped
 * data. The query is parsed, translated, rewritten against the saturated TBox and unfolded through
 * the saturated mapping. It then goes through binding lift, join and aggregation optimizers. The
 * unfolder and TBox are fixed per specification in the constructor, so one pipeline serves every
 * query for that specification. Only the rewriting step runs under a lock, held on the rewriter
 * object itself.
 */
package ai.ontopic.bi.reformulation.json;

import it.unibz.inf.ontop.answering.reformulation.rewriting.QueryRewriter;
import it.unibz.inf.ontop.exception.OntopKGQueryException;
import it.unibz.inf.ontop.exception.OntopReformulationException;
import it.unibz.inf.ontop.iq.IQ;
import it.unibz.inf.ontop.iq.exception.EmptyQueryException;
import it.unibz.inf.ontop.iq.optimizer.AggregationSimplifier;
import it.unibz.inf.ontop.iq.optimizer.JoinLikeOptimizer;
import it.unibz.inf.ontop.iq.optimizer.UnionAndBindingLiftOptimizer;
import it.unibz.inf.ontop.query.KGQueryFactory;
import it.unibz.inf.ontop.query.SelectQuery;
import it.unibz.inf.ontop.query.translation.KGQueryTranslator;
import it.unibz.inf.ontop.query.unfolding.QueryUnfolder;
import it.unibz.inf.ontop.query.unfolding.QueryUnfolder.Factory;
import it.unibz.inf.ontop.spec.OBDASpecification;
import it.unibz.inf.ontop.spec.ontology.ClassifiedTBox;

public final class LensPipeline {

    private final QueryUnfolder unfolder;
    private final KGQueryFactory queryFactory;
    private final KGQueryTranslator queryTranslator;
    private final UnionAndBindingLiftOptimizer bindingLiftOptimizer;
    private final JoinLikeOptimizer joinOptimizer;
    private final AggregationSimplifier aggregationSimplifier;
    private final QueryRewriter queryRewriter;
    private final ClassifiedTBox tbox;

    protected LensPipeline(final OBDASpecification spec, final KGQueryFactory queryFactory, final KGQueryTranslator queryTranslator,
                           QueryRewriter queryRewriter, Factory unfolderFactory, final UnionAndBindingLiftOptimizer bindingLiftOptimizer, final JoinLikeOptimizer joinOptimizer, final AggregationSimplifier aggregationSimplifier) {
        this.queryFactory = queryFactory;
        this.queryTranslator = queryTranslator;
        this.bindingLiftOptimizer = bindingLiftOptimizer;
        this.joinOptimizer = joinOptimizer;
        this.aggregationSimplifier = aggregationSimplifier;
        // Built once here rather than per query, so every call to optimizeQuery reuses an unfolder
        // bound to this specification's saturated mapping.
        this.unfolder =  unfolderFactory.create(spec.getSaturatedMapping());
        this.queryRewriter = queryRewriter;
        // The singleton extractor passes one rewriter to every pipeline, so each pipeline sets its
        // own TBox on it just before it rewrites, under the rewriter's lock.
        this.tbox = spec.getSaturatedTBox();
    }

    /**
     * Parse and translation failures surface as OntopKGQueryException and rewriting failures as
     * OntopReformulationException; a result the optimizers declare empty becomes
     * EmptyQueryException instead of being returned.
     */
    public final IQ optimizeQuery(final String query) throws OntopReformulationException, OntopKGQueryException, EmptyQueryException {
        final SelectQuery kgQuery = this.queryFactory.createSelectQuery(query);
        final IQ sparql = kgQuery.translate(this.queryTranslator);
        final IQ rewritten;
        // Setting the TBox and rewriting must be atomic: without the lock, another holder of the
        // same rewriter could swap its TBox between the two calls, and this query would be
        // rewritten against the wrong ontology.
        synchronized (this.queryRewriter) {
            this.queryRewriter.setTBox(tbox);
            rewritten = this.queryRewriter.rewrite(sparql);
        }
        final IQ unfolding = unfolder.optimize(rewritten);
        // Binding lift runs on the unfolded tree first, and the join optimizer works on its
        // result.
        final IQ liftedQuery = joinOptimizer.optimize(bindingLiftOptimizer.optimize(unfolding));
        final IQ optimizedQuery = aggregationSimplifier.optimize(liftedQuery);
        // The emptiness check comes last because emptiness may only show once every optimizer has
        // simplified the tree.
        if (optimizedQuery.getTree().isDeclaredAsEmpty()) throw new EmptyQueryException();
        return optimizedQuery;
    }

}
