/*
 * Deferred result with callbacks for finishing, running with a flag and failing.
 */
package ai.ontopic.bi.reformulation.session;

import javax.annotation.Nonnull;

public interface ExecutionListener<T> extends Deferred<T> {
	void finish();
	void run(boolean success);
	void fail(@Nonnull Throwable error);
}
