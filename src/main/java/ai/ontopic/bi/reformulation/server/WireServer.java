/*
 * Runs the Netty server that accepts wire-protocol connections on the given port. It holds the
 * authenticator, user store, database factory, validator and extractor, and PipelineInitializer
 * reads these from it for each connection's pipeline. start binds the socket, blocks until the
 * server channel closes, then shuts the event loops down.
 */
package ai.ontopic.bi.reformulation.server;

import ai.ontopic.bi.reformulation.api.QueryEngine;
import ai.ontopic.bi.reformulation.auth.UserStore;
import ai.ontopic.bi.reformulation.core.Extractor;
import ai.ontopic.bi.reformulation.core.Validator;
import ai.ontopic.bi.reformulation.security.Authenticator;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetSocketAddress;
import java.util.function.Function;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Netty server accepting wire-protocol connections on the configured port.
 * {@link #start()} blocks until the server channel is closed.
 */
public class WireServer implements Service {

    private static final Logger log = LoggerFactory.getLogger(WireServer.class);

    private final int            port;
    /**
     * Package-private so PipelineInitializer can read them when it builds each pipeline.
     */
    final Authenticator          authenticator;
    final UserStore              userStore;
    final Function<String, QueryEngine> databaseFactory;
    final Validator              planner;
    final Extractor              engine;

    public WireServer(final int port, final Authenticator authenticator, final UserStore userStore,
                      final Function<String, QueryEngine> databaseFactory, final Validator planner,
                      final Extractor engine)
    {
        this.port            = port;
        this.authenticator   = authenticator;
        this.userStore       = userStore;
        this.databaseFactory = databaseFactory;
        this.planner = planner;
        this.engine = engine;
    }

    @Override
    @SneakyThrows
    public void start() {
        final EventLoopGroup bossGroup = new NioEventLoopGroup();
        try {
            ServerBootstrap b = new ServerBootstrap();
            // With the one-argument group call, the same event loop group both accepts connections
            // and serves them.
            b.group(bossGroup)
                .channel(NioServerSocketChannel.class)
                .localAddress(new InetSocketAddress(port))
                .childHandler(new PipelineInitializer(this))
                .option(ChannelOption.SO_BACKLOG, 128)
                .childOption(ChannelOption.SO_KEEPALIVE, true);
            // Throws if a required setting, such as the group or channel type, is missing.
            b.validate();
            // sync waits for the bind and rethrows if it fails, for example when the port is in
            // use.
            final ChannelFuture f = b.bind().sync();
            log.info("ai.ontopic.bi.wire.PostgresWireProtocolServer server started on port: {}", port);
            // This is what makes start block for the server's whole life.
            f.channel().closeFuture().sync();
        } finally {
            // Runs on bind failure too, so event loop threads are not left running; sync waits
            // until they have stopped.
            bossGroup.shutdownGracefully().sync();
        }
    }
}
