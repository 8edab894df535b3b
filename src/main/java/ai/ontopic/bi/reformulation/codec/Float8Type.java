/*
 * Encodes float8 through one shared INSTANCE. writeValue parses the text with Double.parseDouble,
 * writes a 4-byte length of 8 plus the IEEE 754 double, and returns 12. toBytes returns the text's
 * UTF-8 bytes.
 */
package ai.ontopic.bi.reformulation.codec;

import com.google.common.collect.ImmutableList;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

public final class Float8Type extends PgType {

    /**
     * Created before oid, name and ALIASES are set, so the constructor uses literals and gets null
     * aliases, making the object's own alias list just "float8".
     */
    public static final Float8Type INSTANCE = new Float8Type();

    private static int oid = 701;

    private static final int length = 8;

    private static final int modifier = -1;

    private static String name = "float8";

    public static final ImmutableList<String> ALIASES = ImmutableList.of(name, "double", "double precision");

    private Float8Type() {
        super(701, length, modifier, "float8", ALIASES);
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
        // For "1.5" this writes 3FF8000000000000 after 00000008; unparsable text throws
        // NumberFormatException once the length is written.
        buffer.writeDouble(Double.parseDouble(value));

        return 12;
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
