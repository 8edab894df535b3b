/*
 * Wraps a Netty channel and delegates every call to it, except that writes can be held back until
 * a given future completes. Each bufferUntil call stacks a new WriteQueue over the current one in
 * pending, so write and writeAndFlush add to the newest queue while one exists. Queues are chained
 * through their parent links, and olderQueuesWritten makes each queue wait for the one before it,
 * so buffered writes reach the socket in the order they were made. runPending flushes the whole
 * chain early, releasePending drops it, and closing the underlying channel triggers
 * releasePending.
 */
package ai.ontopic.bi.reformulation.server;

import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelConfig;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelId;
import io.netty.channel.ChannelMetadata;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelProgressivePromise;
import io.netty.channel.ChannelPromise;
import io.netty.channel.EventLoop;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

import java.net.SocketAddress;
import java.util.ArrayDeque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A channel wrapper that can temporarily queue writes, awaiting completion of a future.
 */
public final class BufferingChannel implements Channel
{
    /**
     * The real channel; all delegated calls and every deferred write action go to it.
     */
    private final Channel channel;

    /**
     * The newest queue, or null when writes go straight through; older queues hang off it through
     * their parent links.
     */
    private final AtomicReference<WriteQueue> pending = new AtomicReference<>(null);

    /**
     * Completes once the newest queue has run, so a newer queue waits for the older ones.
     */
    private final AtomicReference<CompletableFuture<?>> olderQueuesWritten = new AtomicReference<>(CompletableFuture.completedFuture(null));

    public BufferingChannel(final Channel channel) {
        this.channel = channel;
        // When the connection closes, buffered messages are released so their buffers are not
        // held.
        channel.closeFuture().addListener(f -> releasePending());
    }


    // ----
    // DELEGATE EVERYTHING
    // ----

    @Override
    public final <T> Attribute<T> attr(final AttributeKey<T> key) {
        return channel.attr(key);
    }

    @Override
    public final <T> boolean hasAttr(final AttributeKey<T> key) {
        return channel.hasAttr(key);
    }

    @Override
    public final ChannelFuture bind(final SocketAddress localAddress) {
        return channel.bind(localAddress);
    }

    @Override
    public final ChannelFuture connect(final SocketAddress remoteAddress) {
        return channel.connect(remoteAddress);
    }

    @Override
    public final ChannelFuture connect(final SocketAddress remoteAddress, final SocketAddress localAddress) {
        return channel.connect(remoteAddress, localAddress);
    }

    @Override
    public final ChannelFuture disconnect() {
        return channel.disconnect();
    }

    @Override
    public final ChannelFuture close() {
        return channel.close();
    }

    @Override
    public final ChannelFuture deregister() {
        return channel.deregister();
    }

    @Override
    public final ChannelFuture bind(final SocketAddress localAddress, final ChannelPromise promise) {
        return channel.bind(localAddress, promise);
    }

    @Override
    public final ChannelFuture connect(final SocketAddress remoteAddress, final ChannelPromise promise) {
        return channel.connect(remoteAddress, promise);
    }

    @Override
    public final ChannelFuture connect(
        final SocketAddress remoteAddress,
        final SocketAddress localAddress,
        final ChannelPromise promise
    ) {
        return channel.connect(remoteAddress, localAddress, promise);
    }

    @Override
    public final ChannelFuture disconnect(final ChannelPromise promise) {
        return channel.disconnect(promise);
    }

    @Override
    public final ChannelFuture close(final ChannelPromise promise) {
        return channel.close(promise);
    }

    @Override
    public final ChannelFuture deregister(final ChannelPromise promise) {
        return channel.deregister(promise);
    }

    @Override
    public final ChannelFuture write(final Object msg) {
        return write(msg, newPromise());
    }

    /**
     * A write made while a queue exists is stored with a closure that later writes the same
     * message with the same promise. The promise is returned at once but completes only when that
     * closure runs.
     */
    @Override
    public final ChannelFuture write(final Object msg, final ChannelPromise promise) {
        final WriteQueue queue;
        if ((queue = pending.get()) != null) {
            // The message is kept beside the action so releaseAll can free it if the write never
            // runs.
            queue.enqueue(msg, () -> channel.write(msg, promise));
            return promise;
        }
        else {
            return channel.write(msg, promise);
        }
    }

    /**
     * Works like write, except the deferred action also flushes.
     */
    @Override
    public final ChannelFuture writeAndFlush(final Object msg, final ChannelPromise promise) {
        final WriteQueue queue;
        if ((queue = pending.get()) != null) {
            queue.enqueue(msg, () -> channel.writeAndFlush(msg, promise));
            return promise;
        }
        else {
            return channel.writeAndFlush(msg, promise);
        }
    }

    @Override
    public final ChannelFuture writeAndFlush(final Object msg) {
        // The promise comes from the underlying channel through newPromise, so both the direct and
        // the deferred path complete a promise of the real channel.
        return writeAndFlush(msg, newPromise());
    }

    @Override
    public final ChannelPromise newPromise() {
        return channel.newPromise();
    }

    @Override
    public final ChannelProgressivePromise newProgressivePromise() {
        return channel.newProgressivePromise();
    }

    @Override
    public final ChannelFuture newSucceededFuture() {
        return channel.newSucceededFuture();
    }

    @Override
    public final ChannelFuture newFailedFuture(final Throwable cause) {
        return channel.newFailedFuture(cause);
    }

    @Override
    public final ChannelPromise voidPromise() {
        return channel.voidPromise();
    }

    /**
     * Ordering is taken from the underlying channel, so a wrapper compares like the channel it
     * wraps.
     */
    private int compareWith(final Channel o) {
        return channel.compareTo(o);
    }

    @Override
    public final ChannelId id() {
        return channel.id();
    }

    @Override
    public final EventLoop eventLoop() {
        return channel.eventLoop();
    }

    @Override
    public final Channel parent() {
        return channel.parent();
    }

    @Override
    public final ChannelConfig config() {
        return channel.config();
    }

    @Override
    public final boolean isOpen() {
        return channel.isOpen();
    }

    @Override
    public final boolean isRegistered() {
        return channel.isRegistered();
    }

    @Override
    public final boolean isActive() {
        return channel.isActive();
    }

    @Override
    public final ChannelMetadata metadata() {
        return channel.metadata();
    }

    @Override
    public final SocketAddress localAddress() {
        return channel.localAddress();
    }

    @Override
    public final SocketAddress remoteAddress() {
        return channel.remoteAddress();
    }

    @Override
    public final ChannelFuture closeFuture() {
        return channel.closeFuture();
    }

    @Override
    public final boolean isWritable() {
        return channel.isWritable();
    }

    @Override
    public final long bytesBeforeUnwritable() {
        return channel.bytesBeforeUnwritable();
    }

    @Override
    public final long bytesBeforeWritable() {
        return channel.bytesBeforeWritable();
    }

    @Override
    public final Unsafe unsafe() {
        return channel.unsafe();
    }

    @Override
    public final ChannelPipeline pipeline() {
        return channel.pipeline();
    }

    @Override
    public final ByteBufAllocator alloc() {
        return channel.alloc();
    }

    @Override
    public final Channel read() {
        return channel.read();
    }

    @Override
    public final Channel flush() {
        return channel.flush();
    }

    @Override
    public final int compareTo(final Channel o){
        return compareWith(o);
    }

    /**
     * Gives callers the raw channel, whose writes skip any buffering.
     */
    public final Channel getChannel(){
        return channel;
    }

    // ----
    // FUNCTIONALITY
    // ----

    /**
    * Discard all pending writes without running them. This cleans up the pending writes in order
    * to release all associated outgoing buffers.
    */
    public final void releasePending() {
        final WriteQueue released;

        // getAndSet detaches the whole chain at once, so writes made after this go straight to the
        // channel.
        if ((released = pending.getAndSet(null)) != null) {
            WriteQueue parentQueue = released.parent;

            while (parentQueue != null) {
                // Each older queue frees its messages without running their actions.
                parentQueue.releaseAll();
                parentQueue = parentQueue.parent;
            }

            released.releaseAll();
        }
    }

    /**
    * Run all pending writes for this channel.
    */
    public final void runPending() {
        final WriteQueue detached;

        // For a chain C to B to A, with C newest, B and then A are pushed, so the deque holds A,
        // B: A runs, then B, then C.
        if ((detached = pending.getAndSet(null)) != null) {
            WriteQueue parentQueue = detached.parent;
            final ArrayDeque<WriteQueue> parents = new ArrayDeque<>();

            // Parents run before the detached queue, from the oldest queue forward to its parent:
            // each is pushed in front of the newer ones.
            while (parentQueue != null) {
                parents.push(parentQueue);
                parentQueue = parentQueue.parent;
            }
            parents.forEach(WriteQueue::runAll);

            // The newest queue runs last because it holds the most recent writes.
            detached.runAll();
        }
    }

    /**
    * Add a future that must complete before pending writes to the socket are executed.
    */
    public final void bufferUntil(final CompletableFuture<?> future) {
        // The new queue's parent is whatever was pending. Two calls in a row give q2 with parent
        // q1, and from then on writes go into q2.
        final WriteQueue queue = pending.updateAndGet(
            current -> {
                return new WriteQueue(current);
            }
        );

        // Runs on success or failure alike, once the older queues have run too, so writes keep
        // their order. If all that is already complete, this runs at once on the calling thread.
        final CompletableFuture<Void> written = new CompletableFuture<>();
        // getAndSet swaps in this queue's completion and waits on the previous one. So q2 waits
        // for q1 to have run and for its own future.
        CompletableFuture.allOf(olderQueuesWritten.getAndSet(written), future).whenComplete(
            (result, err) -> {
                // The error argument is not checked, so a failed future still lets the buffered
                // writes go out.
                queue.runAll();
                // Pending is cleared only if this queue is still the newest. If a newer queue was
                // stacked meanwhile, pending keeps pointing at it and later writes stay queued
                // behind it.
                pending.compareAndSet(queue, null);
                // This releases the next queue that is waiting on this one.
                written.complete(null);
            }
        );
    }

}
