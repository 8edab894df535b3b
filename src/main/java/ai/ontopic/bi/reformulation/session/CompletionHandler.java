/*
 * Gives subclasses a ready ExecutionListener backed by one future. finish reports success through
 * run, and run and fail complete that future.
 */
package ai.ontopic.bi.reformulation.session;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/**
 * Base of the execution callbacks: completes its future with the flag passed to run, or with the
 * error passed to fail.
 */
public abstract class CompletionHandler implements ExecutionListener<Boolean> {
	private final CompletableFuture<Boolean> future = new CompletableFuture<>();

	@Override
	public CompletableFuture<Boolean> getFuture() {
		return future;
	}

	@Override
	public void finish() {
		run(true);
	}

	@Override
	public void run(boolean success) {
		// Only the first of run, finish or fail takes effect, because a CompletableFuture
		// completes once and later calls leave it unchanged.
		future.complete(success);
	}

	@Override
	public void fail(@Nonnull Throwable error) {
		future.completeExceptionally(error);
	}
}
