/*
 * Holds one inbound frame from the wire: its length, its type byte and a ByteBuf payload, filled
 * in through setters by whoever decodes it.
 */
package ai.ontopic.bi.reformulation.server;

import io.netty.buffer.ByteBuf;

/**
 * Representation of an inbound frame from the wire.
 */
public final class Frame
{
    private int     length;
    private byte    type;
    private ByteBuf payload;

    public Frame() {
        // No-arg constructor
    }

    private Frame(final int length, final byte type, final ByteBuf payload) {
        this.length  = length;
        this.type    = type;
        this.payload = payload;
    }

    public final int getLength() {
        return length;
    }

    public final ByteBuf getPayload() {
        return payload;
    }

    public final byte getType() {
        return type;
    }

    public final void setLength(int length) {
        this.length = length;
    }

    public final void setType(final byte type) {
        this.type = type;
    }

    public final void setPayload(final ByteBuf payload) {
        this.payload = payload;
    }

    public final void release() {
        // The payload must have been set first, or this throws NullPointerException. Calling it
        // again releases the buffer once more.
        payload.release(); // Release the ByteBuf used by this frame.
    }

}
