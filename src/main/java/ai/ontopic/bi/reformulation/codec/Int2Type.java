/*
 * Encodes int2 through one shared INSTANCE. writeValue parses the text as a short, writes a 4-byte
 * length of 2 plus the two value bytes, and returns 6. toBytes returns the text's UTF-8 bytes for
 * the length-prefixed path.
 */
package ai.ontopic.bi.reformulation.codec;

import com.google.common.collect.ImmutableList;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

public final class Int2Type extends PgType {

    /**
     * Created before oid, name and ALIASES are set, hence the literals in the constructor and an
     * own alias list of just "int2".
     */
    public static final Int2Type INSTANCE = new Int2Type();

    private static int oid = 21;

    private static final int length = 2;

    private static final int modifier = -1;

    private static String name = "int2";

    public static final ImmutableList<String> ALIASES = ImmutableList.of(name, "smallint");

    private Int2Type() {
        super(21, length, modifier, "int2", ALIASES);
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
        // "-2" writes FFFE; "40000" is outside short range and throws NumberFormatException after
        // the length is written.
        buffer.writeShort(Short.parseShort(value));
        return 6;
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
