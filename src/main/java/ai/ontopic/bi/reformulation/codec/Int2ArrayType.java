/*
 * Sends _int2 values as text in both paths. writeValue writes the value's string form with a
 * 4-byte length in front, and writeLengthPrefixed delegates to it, so the two paths give identical
 * bytes.
 */
package ai.ontopic.bi.reformulation.codec;

import com.google.common.collect.ImmutableList;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

public final class Int2ArrayType extends PgType<Object> {

    private static int oid = 1005;

    private static final int length = 0;

    private static final int modifier = -1;

    private static final int elementModifier = -1;

    private static String name = "_int2";

    public static final ImmutableList<String> ALIASES = ImmutableList.of(name, "pg__int2");

    public static final Int2ArrayType INSTANCE = new Int2ArrayType();

    /**
     * Passes -1 as length and no aliases, so getLength reports -1 and the object's alias list is
     * just "_int2". Because INSTANCE is declared after oid and name, their values are already set
     * here.
     */
    private Int2ArrayType() {
        super(oid, -1, modifier, name);
    }

    @Override
    public final String getKind() {
        return Format.BASE.getValue();
    }

    @Override
    public final String getCategory() {
        return Category.ARRAY.getValue();
    }

    @Override
    public final int writeValue(ByteBuf buffer, @Nonnull Object value) {
        String s = String.valueOf(value);
        int startIndex = buffer.writerIndex();
        // This is a placeholder length, overwritten once the UTF-8 byte count is known; for
        // "{1,2}" it becomes 5 and the method returns 9.
        buffer.writeInt(0);
        int written = buffer.writeCharSequence(s, StandardCharsets.UTF_8);
        buffer.setInt(startIndex, written);

        return 4 + written;
    }

    @Override
    public final int writeLengthPrefixed(ByteBuf buffer, @Nonnull Object value) {
        return writeValue(buffer, value);
    }

    @Override
    protected final byte[] toBytes(@Nonnull Object value) {
        return String.valueOf(value).getBytes(StandardCharsets.UTF_8);
    }
}
