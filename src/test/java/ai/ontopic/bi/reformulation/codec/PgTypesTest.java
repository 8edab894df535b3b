/*
 * Checks how PgType values are encoded for the PostgreSQL wire protocol in text and binary form,
 * and how binary parameter values are formatted back to text. The helper writes one value into a
 * Netty buffer, checks the returned byte count and the four-byte length prefix, and hands back
 * only the payload. The tests compare that payload byte for byte or decode it with BinaryCodec.
 */
package ai.ontopic.bi.reformulation.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;

import ai.ontopic.bi.reformulation.server.DataRows;
import ai.ontopic.bi.reformulation.server.ResultFormat;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Encodings checked against PostgreSQL's documented text and binary formats. */
class PgTypesTest {

    private static byte[] written(PgType type, String value, boolean binary) {
        ByteBuf buffer = Unpooled.buffer();
        // Both paths write a four-byte length first; the returned count includes it, so it must
        // equal everything readable.
        int count = binary ? type.writeValue(buffer, value) : type.writeLengthPrefixed(buffer, value);
        assertEquals(buffer.readableBytes(), count);
        // readInt consumes the prefix, leaving only the payload to be copied out.
        assertEquals(count - 4, buffer.readInt());
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.readBytes(bytes);
        return bytes;
    }

    @Test
    void namesResolveToTheirTypes() {
        // text has no type of its own and is served under varchar's oid
        assertEquals(1043, PgTypes.forName("text").getOid());
        assertEquals(20, PgTypes.forName("bigint").getOid());
        assertEquals("int4", PgTypes.nameForOid(23));
        // An unknown name throws IllegalArgumentException rather than falling back to a default
        // type.
        assertThrows(IllegalArgumentException.class, () -> PgTypes.forName("money"));
    }

    /**
     * Worked digits: 4500 is 0x1194, written as bytes 0x11 and 0x94. For -0.05 the weight -1 is
     * written as 0xffff, the negative sign as 0x4000 and the digit 500 as 0x01f4. Zero carries no
     * digit words at all.
     */
    @Test
    void numericBinaryHasBase10000Digits() {
        // ndigits 2, weight 0, sign positive, dscale 2, digits 123 and 4500
        assertArrayEquals(new byte[]{0, 2, 0, 0, 0, 0, 0, 2, 0, 123, 0x11, (byte) 0x94},
                written(PgTypes.forName("numeric"), "123.45", true));
        // ndigits 1, weight -1, sign negative, dscale 2, digit 500
        assertArrayEquals(new byte[]{0, 1, (byte) 0xff, (byte) 0xff, 0x40, 0, 0, 2, 0x01, (byte) 0xf4},
                written(PgTypes.forName("numeric"), "-0.05", true));
        // zero: no digits, weight 0, sign positive, dscale 0
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0, 0}, written(PgTypes.forName("numeric"), "0", true));
    }

    @Test
    void timestampsCountMicrosecondsFrom2000() {
        // 1.5 seconds after 2000-01-01 00:00 gives 1,500,000 microseconds.
        assertEquals(1_500_000L, BinaryCodec.decodeInt8(
                written(PgTypes.forName("timestamp"), "2000-01-01 00:00:01.5", true), 0));
        // Midnight at +01:00 is 23:00 UTC on the previous day, one hour before the epoch, so the
        // value is -3,600,000,000 microseconds.
        assertEquals(-3_600_000_000L, BinaryCodec.decodeInt8(
                written(PgTypes.forName("timestamptz"), "2000-01-01 00:00:00+01:00", true), 0));
        // Dates count whole days, so the day before 2000-01-01 is -1.
        assertEquals(-1, BinaryCodec.decodeInt4(written(PgTypes.forName("date"), "1999-12-31", true), 0));
    }

    @Test
    void textAndBinaryFormsDiffer() {
        assertArrayEquals(new byte[]{'t'}, written(PgTypes.forName("boolean"), "true", false));
        assertArrayEquals(new byte[]{1}, written(PgTypes.forName("boolean"), "true", true));
        // char is written as its raw byte even in binary form.
        assertArrayEquals(new byte[]{'r'}, written(PgTypes.forName("char"), "r", true));
        assertArrayEquals(new byte[]{'\\', 'x', '4', '8', '0', 'a'}, written(PgTypes.forName("bytea"), "\\x480a", false));
        assertArrayEquals(new byte[]{0x48, 0x0a}, written(PgTypes.forName("bytea"), "\\x480a", true));
        // In escape form a doubled backslash stands for one backslash, and \012 is octal for 0x0a.
        assertArrayEquals(new byte[]{'H', '\\', 0x0a}, written(PgTypes.forName("bytea"), "H\\\\\\012", true));
        // Binary jsonb starts with a version byte of 1, followed by the JSON text.
        assertArrayEquals(new byte[]{1, '{', '}'}, written(PgTypes.forName("jsonb"), "{}", true));
        byte[] uuid = written(PgTypes.forName("uuid"), "00000000-0000-0001-0000-000000000002", true);
        // The uuid's two halves decode as big-endian longs, giving 1 and 2.
        assertEquals(1L, BinaryCodec.decodeInt8(uuid, 0));
        assertEquals(2L, BinaryCodec.decodeInt8(uuid, 8));
    }

    @Test
    void binaryParametersAreReadAtTheirTypesWidth() {
        ResultFormat[] binary = {ResultFormat.BINARY, ResultFormat.BINARY, ResultFormat.BINARY};
        byte[][] values = {{0, 0, 0, 26}, {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfe}, {0, 0, 0, 0, 0, 0, 0, 7}};
        // Values of type 26 are formatted as unsigned 32-bit, so 0xfffffffe becomes 4294967294
        // rather than -2; type 20 reads all eight bytes.
        assertEquals(List.of("26", "4294967294", "7"), DataRows.formatRow(binary, values, new Integer[]{26, 26, 20}));
    }
}
