/*
 * Encodes Postgres boolean values, given as strings, either as text (a single t or f byte) or as
 * binary (a 4-byte length of 1, then a 0 or 1 byte). One shared instance answers to both the bool
 * and boolean names and reports boolean category and base kind.
 */
package ai.ontopic.bi.reformulation.codec;

import com.google.common.collect.ImmutableList;

import io.netty.buffer.ByteBuf;

import javax.annotation.Nonnull;

/**
 * Codec for the Postgres boolean type.
 */
public final class BoolCodec extends PgType {

    public static final BoolCodec INSTANCE = new BoolCodec();

    private static int TYPE_OID = 16;

    private static final int BINARY_LENGTH = 1;
    private static final int TYPE_MODIFIER = -1;
    private static String TYPE_NAME = "bool";
    /**
     * Includes all the names for this Codec even if in most cases there is just one name
     */
    public static final ImmutableList<String> TYPE_NAMES = ImmutableList.of(TYPE_NAME, "boolean");
    private static final byte[] TRUE_BYTES = new byte[]{'t'};
    private static final byte[] FALSE_BYTES = new byte[]{'f'};

    private BoolCodec() {
        super(16, BINARY_LENGTH, TYPE_MODIFIER, "bool", TYPE_NAMES);
    }

    @Override
    public final String getCategory() {
        return Category.BOOLEAN.getValue();
    }

    @Override
    public final String getKind() {
        return Format.BASE.getValue();
    }

    private int writeBinaryValue(ByteBuf byteBuf, @Nonnull String value) {
        byte byteValue = (byte) (parseBoolean(value) ? 1 : 0);
        byteBuf.writeInt(BINARY_LENGTH);
        byteBuf.writeByte(byteValue);
        return 4 + BINARY_LENGTH;
    }

    private byte[] toTextBytes(@Nonnull String value) {
        boolean booleanValue = parseBoolean(value);
        return booleanValue ? TRUE_BYTES : FALSE_BYTES;
    }

    /**
     * Case-insensitive true or t, or exactly 1, count as true; every other string, including yes,
     * 0 and the empty string, is false, and null throws.
     */
    private static boolean parseBoolean(String value) {
        return value.equalsIgnoreCase("true")
                || value.equalsIgnoreCase("t")
                || value.equals("1");
    }

    @Override
    protected final byte[] toBytes(@Nonnull Object value) {
        // The value must be a String, or the cast throws; the same two arrays are returned on
        // every call.
        boolean booleanValue = parseBoolean((String) value);
        return booleanValue ? TRUE_BYTES : FALSE_BYTES;
    }

    @Override
    public final int writeValue(ByteBuf byteBuf, @Nonnull Object value) {
        // Writes 5 bytes, the 4-byte length 1 then 1 for true or 0 for false, and returns that
        // count.
        byte byteValue = (byte) (parseBoolean((String) value) ? 1 : 0);
        byteBuf.writeInt(BINARY_LENGTH);
        byteBuf.writeByte(byteValue);
        return 4 + BINARY_LENGTH;
    }
}
