/*
 * Per-connection state for an extended-query style protocol. Named statements hold SQL text and
 * parameter types, and portals bind a statement's SQL to parameters and result formats. Deferred
 * executions are queued by statement name. flush starts the queue and keeps its future, while sync
 * hands that future back or starts the queue itself, so flush and sync work as a pair. execute
 * updates the transaction state for BEGIN and COMMIT portals, and close resets the session.
 */
package ai.ontopic.bi.reformulation.session;

import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ai.ontopic.bi.reformulation.server.ResultFormat;

public class Session implements AutoCloseable {

	private static final Logger logger = LoggerFactory.getLogger(ProtocolHandler.class);

	/**
	 * Maps statement name to SQL text. closeByType matches portals to a removed statement by this
	 * text.
	 */
	private final Map<String, String> statementQueries = new ConcurrentHashMap<>();

	private final Map<String, Portal> portals = new ConcurrentHashMap<>();
	private final Map<String, Integer[]> paramTypes = new ConcurrentHashMap<>();

	/**
	 * Keyed by statement name. The linked map keeps insertion order, so runDeferredExecutions
	 * starts statements in the order they were first queued.
	 */
	private final Map<String, List<DeferredExecution>> deferredExecutions = Collections.synchronizedMap(new LinkedHashMap<>());
	/**
	 * Set by flush and taken, then cleared, by sync.
	 */
	private @Nullable CompletableFuture<?> pendingFlush;
	private TransactionState transactionState = TransactionState.IDLE;

	public final Integer[] getParamTypes(String statementName) {
		return this.paramTypes.get(statementName);
	}

	public final String getPortalStatementName(String portalName) {
		return getPortal(portalName).getStatement();
	}

	public final Portal getPortal(String portalName) {
		Portal portal = portals.get(portalName);
		if (portal == null) throw new IllegalArgumentException("Cannot find portal: " + portalName);
		return portal;
	}

	public final void registerStatement(String statementName, String sql, Integer[] paramTypes) {
		this.statementQueries.put(statementName, sql);
		this.paramTypes.put(statementName, paramTypes);
	}

	public final void bind(String portalName, String statementName, ResultFormat[] resultFormats, ImmutableList<String> params) {
		if (logger.isDebugEnabled()) logger.debug("method=bind portalName={} statementName={} params={}", portalName, statementName, params);
		// Throws IllegalArgumentException if the statement was never registered or has been
		// closed. An existing portal with the same name is replaced.
		String sql = getStatement(statementName);
		Portal portal = new Portal(portalName, sql, resultFormats, params);

		portals.put(portalName, portal);
	}

	private String getStatement(String statementName) {
		String statement = statementQueries.get(statementName);
		if (statement == null) {
			throw new IllegalArgumentException("No statement found with name: " + statementName);
		}
		return statement;
	}

	public final ResultFormat[] getResultFormats(final String portalName) {
		Portal portal = getPortal(portalName);
		return portal.getResultFormats();
	}

	private StatementType getType(char type, String portalOrStatement) {
		switch (type) {
			case 'P':
				return getPortal(portalOrStatement).getType();
			case 'S':
				// Unlike the portal case, an unknown statement name is not rejected here; its null
				// SQL is passed to detectType.
				return Portal.detectType(statementQueries.get(portalOrStatement));
			default:
				throw new AssertionError("Unsupported type: " + type);
		}
	}

	public final Description describe(char type, String portalOrStatement) {
		if (logger.isDebugEnabled()) logger.debug("method=describe type={} portalOrStatement={}", type, portalOrStatement);
		switch (type) {
			case 'S': {
				String sql = statementQueries.get(portalOrStatement);
				StatementType statementType = Portal.detectType(sql);
				// Statement descriptions always carry an empty parameter-type list, not the types
				// given at registration.
				return new Description(statementType, sql, ImmutableList.of());
			}
			case 'P': {
				Portal portal = getPortal(portalOrStatement);
				// A portal without parameter types is described with an empty list instead of
				// null.
				ImmutableList<Integer> paramTypes = Optional.ofNullable(portal.getParamTypes()).orElseGet(ImmutableList::of);
				return new Description(portal.getType(), portal.getStatement(), paramTypes);
			}
			default:
				throw new AssertionError("Unsupported type: " + type);
		}
	}

	public final @Nullable CompletableFuture execute(String portalName, int maxRows, CompletionHandler handler) {
		if (logger.isDebugEnabled()) logger.debug("method=execute portalName={} maxRows={}", portalName, maxRows);
		Portal portal = getPortal(portalName);
		StatementType type = portal.getType();
		// A modification query returns without calling the handler. Every other type, including
		// BEGIN and COMMIT after the state change, runs the handler with false, which for an
		// ExecuteHandler means streaming the cursor.
		switch (type) {
			case MODIFICATION_QUERY:
					return null;
			case TRANSACTION_COMMIT:
				this.transactionState = TransactionState.IDLE;
				break;
			case TRANSACTION_BEGIN:
				this.transactionState = TransactionState.IN_TRANSACTION;
				break;
		}
		handler.run(false);
		return null;
	}

	public final void flush() {
		// The check runs only with assertions enabled; without them, an empty queue gives an
		// already completed future.
		assert !deferredExecutions.isEmpty() : "Session.flush() must only be called if there are deferred executions";
		pendingFlush = runDeferredExecutions();
	}

	/**
	* Execute the currently pending deferred executions.
	*
	* @return Future which completes when the last currently pending execution
	* completes.
	*
	*/
	public final CompletableFuture<?> sync() {
		// Without a prior flush, the queue runs now. With one, the stored future is handed over
		// once and cleared, so a second sync starts the queue again.
		if (pendingFlush == null) {
			return runDeferredExecutions();
		}
		CompletableFuture<?> future = pendingFlush;
		pendingFlush = null;
		return future;
	}

	private CompletableFuture<?> runDeferredExecutions() {
		switch (deferredExecutions.size()) {
			case 0:
				logger.debug("method=sync deferredExecutions=0");
				return CompletableFuture.completedFuture(null);
			case 1:
				// The map is cleared right after the entry is read and before execution starts, so
				// executions queued meanwhile form a new batch.
				Map.Entry<String, List<DeferredExecution>> firstExecution = deferredExecutions.entrySet().iterator().next();
				deferredExecutions.clear();
				return executeDeferred(firstExecution.getKey(), firstExecution.getValue());
			default:
				Map.Entry<String, List<DeferredExecution>> entry = null;
				CompletableFuture<?> result = null;
				for (Map.Entry<String, List<DeferredExecution>> e : deferredExecutions.entrySet()) {
					entry = e;
					String key = entry.getKey();
					List<DeferredExecution> value = entry.getValue();
					if (result == null) {
						result = executeDeferred(key, value);
					} else {
						// Each statement waits for the one before it. A failure in an earlier
						// statement is swallowed so later ones still run, and the result fails
						// only if the last one fails; for statements A, B and C the chain runs A,
						// then B, then C.
						result =
							result
								.exceptionally((cause) -> {
									//ignore error in previous execution
									return null;
								}).thenCompose((ignore) -> executeDeferred(key, value));
					}
				}
				// Clearing happens after the whole chain is built. The later steps captured their
				// lists, so they still run after this.
				deferredExecutions.clear();
				return result;
		}


	}

	private CompletableFuture<?> executeDeferred(String statementName, List<DeferredExecution> executions) {
		// A single execution starts at once, on the calling thread.
		if (executions.size() == 1) {
			DeferredExecution deferredExecution = executions.get(0);
			ExecutionListener<?> listener = deferredExecution.getListener();
			deferredExecution.execute();
			return futureOf(listener);
		}
		// Several executions of one statement run one after the other, each once the previous
		// one has ended, and the returned future ends with the last.
		CompletableFuture<?> result = CompletableFuture.completedFuture(null);
		for (DeferredExecution deferredExecution : executions) {
			// Unlike separate statements, a failure here stops the rest: thenCompose skips the
			// later executions of the same statement and the returned future fails.
			result = result.thenCompose((ignore) -> {
				deferredExecution.execute();
				return futureOf(deferredExecution.getListener());
			});
		}
		return result;
	}

	private static CompletableFuture<?> futureOf(ExecutionListener<?> listener) {
		return listener.getFuture();
	}

	public final void closeByType(byte type, String name) {
		if (logger.isDebugEnabled()) logger.debug("method=close type={} name={}", (char) type, name);
		switch (type) {
			case 'S':
				String removed = statementQueries.remove(name);
				// Closing an unknown statement name does nothing.
				if (removed == null) return;
				Iterator<Map.Entry<String, Portal>> iter = portals.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, Portal> e = iter.next();
					Portal portal = e.getValue();
					// Portals are matched by comparing getStatement() with the removed SQL text.
					if (portal.getStatement().equals(removed)) {
						iter.remove();
					}
				}
				return;
			case 'P':
				portals.remove(name);
				return;
			default:
				throw new IllegalArgumentException("Invalid type: " + type + ", valid types are: [P, S]");
		}
	}

	/**
	 * Release all resources needed.
	 */
	@Override
	public void close() {
		transactionState = TransactionState.IDLE;
		// Queued executions are dropped without running, and a flushed future is forgotten but not
		// cancelled.
		discardDeferredExecutions();
		pendingFlush = null;
		portals.clear();
		statementQueries.clear();
	}

	public final boolean hasDeferredExecutions() {
		return !deferredExecutions.isEmpty();
	}

	public final void discardDeferredExecutions() {
		for (List<DeferredExecution> executions : deferredExecutions.values())  {
			DeferredExecution deferredExecution;
			// The loop's update step removes each execution's portal after it is fetched, so every
			// portal with a queued execution is closed along with the queue.
			for (Iterator<DeferredExecution> iterator = executions.iterator(); iterator.hasNext(); portals.remove(deferredExecution.getPortal().getName())) {
				deferredExecution = iterator.next();
			}
		}
		deferredExecutions.clear();
	}

	public final TransactionState getTransactionState() {
		return transactionState;
	}


}
