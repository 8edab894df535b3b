/*
 * Encodes float4 through one shared INSTANCE. writeValue parses the text with Float.parseFloat,
 * writes a 4-byte length of 4 plus the IEEE 754 single, and returns 8. toBytes returns the text's
 * UTF-8 bytes for the length-prefixed path.
 */
package ai.ontopic.bi.reformulation.codec;

import com.google.common.collect.ImmutableList;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

public final class Float4Type extends PgType {

    /**
     * Created before oid, name and ALIASES are set, so the constructor uses literals and gets null
     * aliases, making the object's own alias list just "float4".
     */
    public static final Float4Type INSTANCE = new Float4Type();

    private static int oid = 700;

    private static final int length = 4;

    private static final int modifier = -1;

    private static String name = "float4";

    public static final ImmutableList<String> ALIASES = ImmutableList.of(name, "float", "real");

    private Float4Type() {
        super(700, length, modifier, "float4", ALIASES);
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
        // For "1.5" this writes 3FC00000 after 00000004; unparsable text throws
        // NumberFormatException with the length already written.
        buffer.writeFloat(Float.parseFloat(value));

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
