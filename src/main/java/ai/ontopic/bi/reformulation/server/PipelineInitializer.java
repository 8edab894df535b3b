/*
 * Builds each accepted socket's pipeline: a FrameDecoder using the server's authenticator, then a
 * ProtocolHandler given the server's validator, extractor, user store and database factory, with
 * the decoder set to its startup phase.
 */
package ai.ontopic.bi.reformulation.server;

import ai.ontopic.bi.reformulation.session.ConnectionPhase;
import ai.ontopic.bi.reformulation.session.FrameDecoder;
import ai.ontopic.bi.reformulation.session.ProtocolHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

/**
 * Sets up the frame decoder and protocol handler for each accepted connection.
 */
final class PipelineInitializer extends ChannelInitializer<SocketChannel>
{
    /**
     * Every connection reads its collaborators from this same server, so they are shared across
     * connections.
     */
    private WireServer server;

    PipelineInitializer(final WireServer server) {
        this.server = server;
    }

    private void configurePipeline(final SocketChannel ch) {
        final FrameDecoder frameDecoder = new FrameDecoder(server.authenticator);
        // The handler is given the decoder so each connection's handler works with that
        // connection's own decoder.
        final ProtocolHandler  protocolHandler = new ProtocolHandler(
            server.planner,
            server.engine,
            frameDecoder,
            server.userStore,
            server.databaseFactory
        );

        // Inbound data passes through handlers in the order they are added, so frames are decoded
        // before the protocol handler sees them.
        ch.pipeline().addLast("frame-decoder", frameDecoder);
        ch.pipeline().addLast("handler", protocolHandler);
        // Connections begin in the STARTUP phase
        frameDecoder.setPhase(ConnectionPhase.STARTUP);
    }

    @Override
    public final void initChannel(final SocketChannel channel) {
        configurePipeline(channel);
    }
}
