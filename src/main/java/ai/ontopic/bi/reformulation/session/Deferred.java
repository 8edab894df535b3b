/*
 * Single-method interface: callers wait on or chain the returned future instead of blocking on the
 * work itself.
 */
package ai.ontopic.bi.reformulation.session;

import java.util.concurrent.CompletableFuture;

/**
 * Work whose end is signalled through a future.
 */
public interface Deferred<T> {
	CompletableFuture<T> getFuture();
}
