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

/**
 * Rewrites a query and then hands the result to one of two executors. A result known to be empty
 * goes to the session's translator; any other result goes to the JDBC executor. All three public
 * entry points follow this rule.
 */
public final class QueryReformulator implements QueryEngine {

  private final MetadataQueryRewriter translator;
  private final CallbackFactory optionsProvider;
  private final NoOpQueryListener tools;
  private final QueryExecutor executor;
  private final ReformulationSession registry;
  private final QueryContext.Factory contextFactory;
  private final UUID sessionId;

  /**
   * translationFactory and immutableMap are passed to QueryTranslator in that order, together with
   * the session's singletons. The rewriter wraps that translator.
   */
  protected QueryReformulator(
                          MetadataLookup translationFactory,
                          MetadataLookup immutableMap,
                          PostgresTypeFactorySpecializer databaseEngine,
                          CallbackFactory callbackProduce,
                          NoOpQueryListener listener,
                          JdbcQueryExecutor executor,
                          ReformulationSession registry,
                          UUID sessionId,
                          QueryContext.Factory contextFactory) {
    this.optionsProvider = callbackProduce;
    this.tools = listener;
    this.executor = executor;
    this.registry = registry;
    this.sessionId = sessionId;
    this.contextFactory = contextFactory;
    QueryTranslator queryTranslator =
      new QueryTranslator(databaseEngine, registry.getSingletons() , translationFactory, immutableMap);
    this.translator = new MetadataQueryRewriter(queryTranslator);
  }

  @Override
  public final String reformulate(String query, ImmutableMultimap<String,String> httpHeaders, boolean registryMetadata) throws ConfigurationException {
    // The context factory normalizes the HTTP headers.
    QueryContext factoryContext = contextFactory.create(httpHeaders);
    // The rewrite is given no parameters, and the shared listener is used instead of a fresh
    // callback.
    ReformulationResult reformulationResult = translator.createQueryExecution(query, List.of(), factoryContext, tools);
    QueryExecutor executor = reformulationResult.isEmptyResult() ? registry.getTranslator() : this.executor;
    try {
      return executor.toSql(reformulationResult, registryMetadata);
    } catch (EmptyQueryException e) {
      throw new RuntimeException("Problem in reformulating the query:" + e.getMessage());
    }
  }

  @Override
  @SneakyThrows
  public final QueryStatement prepareQuery(String s, List<String> parameters, QueryContext context) {
    // Each call creates its own callback, and the same instance goes to both the rewrite and the
    // executor.
    ReformulationCallback callback = this.optionsProvider.createCallback();
    ReformulationResult reformulationResult = translator.createQueryExecution(s, parameters, context, callback);
    QueryExecutor executor = reformulationResult.isEmptyResult() ? registry.getTranslator() : this.executor;
    return executor.translate(reformulationResult, callback);
  }

  @Override
  @SneakyThrows
  public final QuerySignature getSignature(List<String> parameters, String query, QueryContext context) {
    ReformulationCallback callback = this.optionsProvider.createCallback();
    try {
      ReformulationResult reformulationResult = translator.createQueryExecution(query, parameters, context, callback);
      QueryExecutor executor = reformulationResult.isEmptyResult() ? registry.getTranslator() : this.executor;
      return executor.getSignature(reformulationResult);
    } catch (Exception e) {
      System.out.println(e.getMessage());
      throw e;
    }
  }

  @Override
  public final void close() throws Exception {
    // The executor is closed first. If closing throws, the session id is not released.
    this.executor.close();
    this.registry.release(sessionId);
  }
}
