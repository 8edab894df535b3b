/*
 * Pairs a buffered message with the action that writes it, so a queue can either run the action or
 * release the message.
 */
package ai.ontopic.bi.reformulation.server;

final class PendingWrite
{
    final Runnable action;
    final Object   message;

    public PendingWrite(final Object message, final Runnable action) {
        this.action = action;
        this.message = message;
    }
}
