/*
 * Callback for the end of an asynchronous step. Unless the error is a WireProtocolException,
 * either directly or as its direct cause, it writes a ready-for-query message with the current
 * transaction state, so the client can send its next command.
 */
package ai.ontopic.bi.reformulation.session;

import io.netty.channel.Channel;

import java.util.function.BiConsumer;

import ai.ontopic.bi.reformulation.server.BufferingChannel;
import ai.ontopic.bi.reformulation.server.WireProtocolException;

final class ExceptionDispatcher implements BiConsumer<Object, Throwable> {
	
	private final Channel channel;
	private ProtocolHandler handler;
	private final TransactionState state;
	
	ExceptionDispatcher(ProtocolHandler protocolHandler, BufferingChannel channel, TransactionState state) {
		this.handler = protocolHandler;
		this.channel = channel;
		this.state = state;
	}

	@Override
	public final void accept(Object o, Throwable error) {
		// Only one level of cause is checked. A null error counts as no wire protocol error, so a
		// normal completion also writes ready-for-query.
		boolean isWireProtocolError = (error instanceof WireProtocolException) || (error != null && error.getCause() instanceof WireProtocolException);
		if (!isWireProtocolError) MessageWriter.writeReadyForQuery(channel, state);
	}
	
	private void handleError(Throwable error) {
		boolean isWireProtocolError = (error instanceof WireProtocolException) || (
			error != null &&
			error.getCause() instanceof WireProtocolException
		);
		if (!isWireProtocolError) MessageWriter.writeReadyForQuery(channel, state);
	}
}
