/*
 * Encodes Postgres int8 values, given as decimal strings, either as text bytes or as a
 * length-prefixed 8-byte big-endian long. The single shared instance answers to int8 and bigint,
 * with numeric category and base kind.
 */
package ai.ontopic.bi.reformulation.codec;

import com.google.common.collect.ImmutableList;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * <p>Binary protocol spec: -2^63 to +2^63-1, in network byte order</p>
 * <p>Text protocol spec: -9223372036854775808 to +9223372036854775807</p>
 */
public final class Int8Codec extends PgType {

    public static final Int8Codec INSTANCE = new Int8Codec();

    private static int TYPE_OID = 20;

    private static final int BINARY_LENGTH = 8;
    private static final int TYPE_MODIFIER = -1;
    private static String TYPE_NAME = "int8";
    /**
     * Includes all the names for this Codec even if in most cases there is just one name
     */
    public static final ImmutableList<String> TYPE_NAMES = ImmutableList.of(TYPE_NAME, "bigint");


    private Int8Codec() {
        super(20, BINARY_LENGTH, TYPE_MODIFIER, "int8", TYPE_NAMES);
    }

    @Override
    public final String getCategory() {
        return Category.NUMERIC.getValue();
    }

    @Override
    public final String getKind() {
        return Format.BASE.getValue();
    }

    private static int writeBinaryValue(ByteBuf byteBuf, @Nonnull String value) {
        byteBuf.writeInt(BINARY_LENGTH);
        byteBuf.writeLong(Long.parseLong(value));
        return 12;
    }

    private static byte[] toTextBytes(@Nonnull String value) {
        long longValue = Long.parseLong(value);
        return Long.toString(longValue).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected final byte[] toBytes(@Nonnull Object value) {
        // Parsing and reprinting normalises the text, so +007 becomes 7; a value outside the long
        // range or not a number throws NumberFormatException.
        long longValue = Long.parseLong((String) value);
        return Long.toString(longValue).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public final int writeValue(ByteBuf byteBuf, @Nonnull Object value) {
        String stringValue = (String) value;
        // Returns 12: the 4-byte length field holding 8, then the 8-byte value; e.g. 5 is written
        // as 00000008 then 0000000000000005 in hex.
        byteBuf.writeInt(BINARY_LENGTH);
        byteBuf.writeLong(Long.parseLong(stringValue));
        return 12;
    }
}
