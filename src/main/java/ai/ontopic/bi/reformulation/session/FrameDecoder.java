/*
 * Netty decoder that emits one Frame per complete message and leaves partial input in the buffer
 * until more bytes arrive. The phase, written by ProtocolHandler, decides whether a type byte
 * precedes the length. In STARTUP, the eight-byte SSL and GSS encryption requests and the
 * sixteen-byte cancel request are consumed here and never reach the handler.
 */
package ai.ontopic.bi.reformulation.session;

import ai.ontopic.bi.reformulation.security.Authenticator;
import ai.ontopic.bi.reformulation.server.Frame;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Cuts the inbound bytes into frames. In the STARTUP phase a frame is a length and a payload, and
 * the SSL, GSS encryption and cancel requests are answered here; afterwards each frame starts with
 * its type byte.
 */
public final class FrameDecoder extends ByteToMessageDecoder {
    private static final int SSL_REQUEST = 80877103;
    private static final int GSSENC_REQUEST = 80877104;
    private static final int CANCEL_REQUEST = 80877102;

    /**
     * Null when no keystore is set: SSL requests are then declined.
     */
    private final @Nullable Authenticator authenticator;
    /**
     * Volatile, so a phase set by ProtocolHandler is seen by the next decode call.
     */
    private volatile ConnectionPhase phase = ConnectionPhase.STARTUP;

    public FrameDecoder(@Nullable Authenticator authenticator) {
        this.authenticator = authenticator;
    }

    public ConnectionPhase getPhase() {
        return phase;
    }

    public void setPhase(ConnectionPhase phase) {
        this.phase = phase;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        final boolean typed = phase != ConnectionPhase.STARTUP;
        // A typed frame has a one-byte type before the four-byte length, so its header is 5 bytes
        // instead of 4.
        final int headerSize = typed ? 5 : 4;
        if (in.readableBytes() < headerSize) {
            return;
        }
        final int start = in.readerIndex();
        final byte type = typed ? in.getByte(start) : 0;
        // The length counts itself but not the type byte.
        final int length = in.getInt(typed ? start + 1 : start);
        // Waits until the whole message is buffered. For example, a typed frame with length 9
        // needs 10 readable bytes, and an untyped frame with length 8 needs 8.
        if (in.readableBytes() < headerSize - 4 + length) {
            return;
        }
        // The reader index moves past the header only now, so an incomplete frame is reread from
        // its start on the next call.
        in.skipBytes(headerSize);
        // A startup-phase length of 8 leaves room only for a request code. Any other code falls
        // through and becomes an ordinary frame with a 4-byte payload.
        if (!typed && length == 8) {
            final int code = in.getInt(in.readerIndex());
            if (code == SSL_REQUEST || code == GSSENC_REQUEST) {
                in.skipBytes(4);
                final boolean ssl = code == SSL_REQUEST && authenticator != null;
                // The answer is one byte: S accepts TLS and N declines it. A GSS encryption
                // request is always declined.
                ctx.writeAndFlush(Unpooled.wrappedBuffer(new byte[]{(byte) (ssl ? 'S' : 'N')}));
                // Added after the answer went out, so the answer itself is sent in the clear.
                if (ssl) {
                    ctx.pipeline().addFirst("ssl", authenticator.getSslContext().newHandler(ctx.alloc()));
                }
                return;
            }
        }
        // A cancel request is read in full, and the only action taken is closing the connection it
        // arrived on.
        if (!typed && length == 16 && in.getInt(in.readerIndex()) == CANCEL_REQUEST) {
            in.skipBytes(12);
            ctx.close();
            return;
        }
        final Frame frame = new Frame();
        frame.setType(type);
        frame.setLength(length);
        // The payload is a retained slice of length - 4 bytes that shares the input buffer's
        // memory. The receiver must release it, as ProtocolHandler does in channelRead0.
        frame.setPayload(in.readRetainedSlice(length - 4));
        out.add(frame);
    }
}
