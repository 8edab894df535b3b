/*
 * Static decoders for big-endian int8 and int4 values inside a byte array. Each wraps the array at
 * the offset in a ByteBuffer, whose default byte order is big-endian.
 */
package ai.ontopic.bi.reformulation.codec;

import java.nio.ByteBuffer;

/**
 * Decodes PostgreSQL's binary integer forms, which are in network byte order (big-endian).
 */
public final class BinaryCodec {

    private BinaryCodec() {
    }

    /**
     * Reads the 8 bytes from offset on; fewer remaining bytes throw IndexOutOfBoundsException.
     */
    public static long decodeInt8(byte[] bytes, int offset) {
        return ByteBuffer.wrap(bytes, offset, Long.BYTES).getLong();
    }

    /**
     * Reads the 4 bytes from offset on; fewer remaining bytes throw IndexOutOfBoundsException.
     */
    public static int decodeInt4(byte[] bytes, int offset) {
        // Example: the bytes 00 00 01 00 at offset 0 give 256.
        return ByteBuffer.wrap(bytes, offset, Integer.BYTES).getInt();
    }
}
