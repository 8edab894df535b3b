/*
 * An injected factory that builds a separate query engine on every call to createEngine. All
 * shared services arrive through the constructor and are kept unchanged. Each engine gets a new
 * JDBC executor, assembled from those services plus the caller's database parameters. The metadata
 * lookups, session and session id pass straight through to the engine without being read here.
 */
package ai.ontopic.bi.reformulation.impl;

import com.google.inject.Inject;

import ai.ontopic.bi.reformulation.api.CallbackFactory;
import ai.ontopic.bi.reformulation.api.IQTransformer;
import ai.ontopic.bi.reformulation.api.ReformulatorFactory;
import ai.ontopic.bi.reformulation.api.ReformulationSession;
import ai.ontopic.bi.reformulation.api.TypeConverter;
import ai.ontopic.bi.reformulation.dbtype.DBTermTypeLookup;
import ai.ontopic.bi.reformulation.module.PostgresTypeFactorySpecializer;
import it.unibz.inf.ontop.answering.connection.JDBCStatementInitializer;
import it.unibz.inf.ontop.answering.connection.pool.JDBCConnectionPool;
import it.unibz.inf.ontop.dbschema.DBParameters;
import it.unibz.inf.ontop.dbschema.MetadataLookup;
import it.unibz.inf.ontop.evaluator.QueryContext;
import it.unibz.inf.ontop.injection.OntopSystemSettings;
import it.unibz.inf.ontop.injection.TranslationFactory;
import it.unibz.inf.ontop.iq.type.SingleTermTypeExtractor;

import java.util.UUID;

public class ReformulatorFactoryImpl implements ReformulatorFactory {
	/**
	 * Used only to build each JDBC executor, as are typeConverter, typeExtractor, connectionPool,
	 * statementInitializer, systemSettings, typeLookup and optimizer.
	 */
	private final TranslationFactory translationFactory;
	/**
	 * Passed on to each engine unchanged, as are callbackFactory, listener and contextFactory.
	 */
	private final PostgresTypeFactorySpecializer specializer;
	private final TypeConverter typeConverter;
	private final SingleTermTypeExtractor typeExtractor;
	private final JDBCConnectionPool connectionPool;
	private final CallbackFactory callbackFactory;
	private final NoOpQueryListener listener;
	private final JDBCStatementInitializer statementInitializer;
	private final OntopSystemSettings systemSettings;
	private final DBTermTypeLookup typeLookup;
	private final QueryContext.Factory contextFactory;
	private final IQTransformer optimizer;

	@Inject
	protected ReformulatorFactoryImpl(TranslationFactory translationFactory,
																		PostgresTypeFactorySpecializer specializer,
																		TypeConverter typeConverter,
																		SingleTermTypeExtractor typeExtractor,
																		JDBCConnectionPool connectionPool,
																		CallbackFactory callbackFactory,
																		NoOpQueryListener listener,
																		JDBCStatementInitializer statementInitializer,
                                    OntopSystemSettings systemSettings,
																		DBTermTypeLookup typeLookup,
																		QueryContext.Factory contextFactory,
																		IQTransformer optimizer) {
		this.translationFactory = translationFactory;
		this.specializer = specializer;
		this.typeConverter = typeConverter;
		this.typeExtractor = typeExtractor;
		this.connectionPool = connectionPool;
		this.callbackFactory = callbackFactory;
		this.listener = listener;
		this.statementInitializer = statementInitializer;
		this.systemSettings = systemSettings;
		this.typeLookup = typeLookup;
		this.contextFactory = contextFactory;
		this.optimizer = optimizer;
	}

	/**
	 * A fresh executor is built on each call, so no two engines share an executor. Every executor
	 * does receive the same connection pool.
	 */
	private QueryReformulator buildReformulator(MetadataLookup metadataLookup,  MetadataLookup emptyMetadataLookup,
	                                            DBParameters dbParameters, ReformulationSession session, UUID sessionId) {
		JdbcQueryExecutor executor = new JdbcQueryExecutor(dbParameters, this.translationFactory,
			this.typeConverter, this.typeExtractor, this.connectionPool, this.statementInitializer, this.systemSettings, this.typeLookup, this.optimizer);
		// The argument order follows the QueryReformulator constructor.
		return new QueryReformulator(
			metadataLookup,
			emptyMetadataLookup,
			this.specializer,
			this.callbackFactory,
			this.listener,
			executor,
			session,
			sessionId,
			this.contextFactory);
	}

	/**
	 * Passes its arguments unchanged to buildReformulator.
	 */
	@Override
	public QueryReformulator createEngine(MetadataLookup metadataLookup, MetadataLookup emptyMetadataLookup,
	                                      DBParameters dbParameters, ReformulationSession session, UUID sessionId) {
		return this.buildReformulator(metadataLookup, emptyMetadataLookup, dbParameters, session, sessionId);
	}

}
