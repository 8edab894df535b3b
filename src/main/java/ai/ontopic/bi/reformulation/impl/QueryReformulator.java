/*
 * A query engine that turns a query string into a reformulation result through a metadata
 * rewriter. It then hands that result to an executor to get SQL text, a prepared statement or only
 * the result signature. Every public entry follows the same path: rewrite first, then use the
 * session's translator when the result is empty and the JDBC executor otherwise. The rewriter is
 * built once in the constructor. close must run last, because it closes the executor and releases
 * this engine's session entry.
 */
package ai.ontopic.bi.reformulation.impl;

import lombok.SneakyThrows;

import ai.ontopic.bi.reformulation.error.ConfigurationException;

import com.google.common.collect.ImmutableMultimap;

import ai.ontopic.bi.reformulation.api.CallbackFactory;
import ai.ontopic.bi.reformulation.api.QueryEngine;
import ai.ontopic.bi.reformulation.api.QueryExecutor;
import ai.ontopic.bi.reformulation.api.QuerySignature;
import ai.ontopic.bi.reformulation.api.QueryStatement;
import ai.ontopic.bi.reformulation.api.ReformulationCallback;
import ai.ontopic.bi.reformulation.api.ReformulationResult;
import ai.ontopic.bi.reformulation.api.ReformulationSession;
import ai.ontopic.bi.reformulation.module.PostgresTypeFactorySpecializer;
import it.unibz.inf.ontop.dbschema.MetadataLookup;
import it.unibz.inf.ontop.evaluator.QueryContext;
import it.unibz.inf.ontop.iq.exception.EmptyQueryException;

import java.util.List;
import java.util.UUID;

public final class QueryReformulator implements QueryEngine {

  private final MetadataQueryRewriter rewriter;
  private final CallbackFactory callbackFactory;
  /**
   * Only reformulate reports to this shared listener. prepareQuery and getSignature instead create
   * a fresh callback on each call.
   */
  private final NoOpQueryListener listener;
  /**
   * Used for non-empty results only. Empty results are handed to the session's translator.
   */
  private final QueryExecutor executor;
  private final ReformulationSession session;
  private final QueryContext.Factory contextFactory;
  /**
   * Identifies this engine's entry in the session and is used only by close.
   */
  private final UUID sessionId;

  /**
   * metadataLookup and emptyMetadataLookup are passed to QueryTranslator in that order, together with
   * the session's singletons. The rewriter wraps that translator.
   */
  protected QueryReformulator(
                          MetadataLookup metadataLookup,
                          MetadataLookup emptyMetadataLookup,
                          PostgresTypeFactorySpecializer specializer,
                          CallbackFactory callbackFactory,
                          NoOpQueryListener listener,
                          JdbcQueryExecutor executor,
                          ReformulationSession session,
                          UUID sessionId,
                          QueryContext.Factory contextFactory) {
    this.callbackFactory = callbackFactory;
    this.listener = listener;
    this.executor = executor;
    this.session = session;
    this.sessionId = sessionId;
    this.contextFactory = contextFactory;
    QueryTranslator queryTranslator =
      new QueryTranslator(specializer, session.getSingletons() , metadataLookup, emptyMetadataLookup);
    this.rewriter = new MetadataQueryRewriter(queryTranslator);
  }

  @Override
  public final String reformulate(String query, ImmutableMultimap<String,String> httpHeaders, boolean nativeConsumption) throws ConfigurationException {
    // The context factory normalizes the HTTP headers.
    QueryContext queryContext = contextFactory.create(httpHeaders);
    // Plain reformulation takes no parameters, so an empty list is passed.
    ReformulationResult reformulationResult = rewriter.createQueryExecution(query, List.of(), queryContext, listener);
    // The executor is chosen again on every call from that call's result, so one engine handles
    // both empty and non-empty queries.
    QueryExecutor executor = reformulationResult.isEmptyResult() ? session.getTranslator() : this.executor;
    try {
      return executor.toSql(reformulationResult, nativeConsumption);
    } catch (EmptyQueryException e) {
      throw new RuntimeException("Problem in reformulating the query:" + e.getMessage());
    }
  }

  /**
   * SneakyThrows lets checked exceptions from the rewriter or executor leave this method without a
   * throws clause.
   */
  @Override
  @SneakyThrows
  public final QueryStatement prepareQuery(String sql, List<String> parameters, QueryContext context) {
    // A new callback is made per call and is given first to the rewriter and then to translate, so
    // both steps work with the same callback.
    ReformulationCallback callback = this.callbackFactory.createCallback();
    ReformulationResult reformulationResult = rewriter.createQueryExecution(sql, parameters, context, callback);
    QueryExecutor executor = reformulationResult.isEmptyResult() ? session.getTranslator() : this.executor;
    return executor.translate(reformulationResult, callback);
  }

  @Override
  @SneakyThrows
  public final QuerySignature getSignature(List<String> parameters, String query, QueryContext context) {
    ReformulationCallback callback = this.callbackFactory.createCallback();
    try {
      ReformulationResult reformulationResult = rewriter.createQueryExecution(query, parameters, context, callback);
      QueryExecutor executor = reformulationResult.isEmptyResult() ? session.getTranslator() : this.executor;
      return executor.getSignature(reformulationResult);
    } catch (Exception e) {
      System.out.println(e.getMessage());
      throw e;
    }
  }

  @Override
  public final void close() throws Exception {
    // The executor is closed before the session entry is released. If executor.close throws,
    // release is never reached and the entry stays held.
    this.executor.close();
    this.session.release(sessionId);
  }
}
