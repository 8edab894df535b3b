/*
 * Encodes int4 through one shared INSTANCE. writeValue parses the text as an int, writes a 4-byte
 * length of 4 plus the value, and returns 8. toBytes returns the text's UTF-8 bytes for the
 * length-prefixed path.
 */
package ai.ontopic.bi.reformulation.codec;

import com.google.common.collect.ImmutableList;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

public final class Int4Type extends PgType {

    private static int oid = 23;

    private static final int length = 4;

    private static final int modifier = -1;

    private static String name = "int4";

    public static final ImmutableList<String> ALIASES = ImmutableList.of(name, "int", "integer");

    /**
     * Declared after oid, name and ALIASES, so the constructor receives real values and the object
     * keeps all three aliases.
     */
    public static final Int4Type INSTANCE = new Int4Type();

    private Int4Type() {
        super(oid, length, modifier, name, ALIASES);
    }

    @Override
    public final String getCategory() {
        return Category.NUMERIC.getValue();
    }

    @Override
    public final String getKind() {
        return Format.BASE.getValue();
    }

    private static int writeParsed(ByteBuf buffer, @Nonnull String value) {
        buffer.writeInt(length);
        // "42" writes 0000002A; "3000000000" exceeds int range and throws NumberFormatException
        // with the length already written.
        buffer.writeInt(Integer.parseInt(value));
        return 8;
    }

    private static byte[] toUtf8Bytes(@Nonnull String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected final byte[] toBytes(@Nonnull Object value) {
        return toUtf8Bytes((String) value);
    }

    @Override
    public final int writeValue(ByteBuf buffer, @Nonnull Object value) {
        return writeParsed(buffer, (String) value);
    }
}
