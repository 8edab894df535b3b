/*
 * Holds writes deferred for one buffering stage, in arrival order, with a link to the previous
 * stage's queue. Writers enqueue a message with its action, and the queue later either runs every
 * action in order or releases every message unrun. All access goes through the deque's own lock.
 */
package ai.ontopic.bi.reformulation.server;

import io.netty.util.ReferenceCountUtil;

import java.util.ArrayDeque;

import javax.annotation.Nullable;

final class WriteQueue
{
    /**
     * Guarded by its own monitor; enqueue, runAll and releaseAll all lock on it.
     */
    private final ArrayDeque<PendingWrite> pending = new ArrayDeque<>();

    /**
     * The older queue this one was stacked on, or null; BufferingChannel walks these links to
     * handle the whole chain.
     */
    final WriteQueue parent;

    public WriteQueue(@Nullable final WriteQueue parent) {
        this.parent = parent;
    }

    /**
    * Release all pending writes from memory
    */
    public final void releaseAll() {
        synchronized (pending) {
            PendingWrite next;
            while ((next = pending.poll()) != null) {
                // safeRelease logs instead of throwing if a release fails, so one bad message does
                // not stop the rest being freed.
                ReferenceCountUtil.safeRelease(next.message);
            }
        }
    }

    /**
    * Add an item to the queue
    */
    public final void enqueue(final Object message, final Runnable action) {
        synchronized (pending) {
            pending.add(new PendingWrite(message, action));
        }
    }

    final void runAll() {
        synchronized (pending) {
            PendingWrite next;
            while ((next = pending.poll()) != null) {
                // Actions run under the lock, so an enqueue from another thread waits until the
                // queue is drained.
                next.action.run();
            }
        }
    }
}
