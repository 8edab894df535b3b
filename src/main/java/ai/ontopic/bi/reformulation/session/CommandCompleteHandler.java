/*
 * Completion handler that tells the client how a command ended, with a command-complete message on
 * success or an error message on failure, before handing the outcome to the base handler.
 */
package ai.ontopic.bi.reformulation.session;

import io.netty.channel.Channel;

import javax.annotation.Nonnull;

final class CommandCompleteHandler extends CompletionHandler {
	private final Channel channel;
	private final String statement;
	private long rowCount;

	CommandCompleteHandler(String statement, Channel channel) {
		this.statement = statement;
		this.channel = channel;
	}

	@Override
	public final void run(boolean success) {
		// The base handler runs only once the write has finished, so anything waiting on it sees
		// the message already sent.
		MessageWriter.writeCommandComplete(channel, statement, rowCount)
			.addListener(future -> super.run(success));
	}

	@Override
	public final void fail(@Nonnull Throwable error) {
		MessageWriter.writeError(channel, error).addListener(future -> super.fail(error));
	}
}
