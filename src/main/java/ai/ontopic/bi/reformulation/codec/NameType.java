/*
 * Sends name values as UTF-8 text with a 4-byte length in front, in both the raw and
 * length-prefixed paths, through one shared INSTANCE. getLength reports 64 and the modifier is -1.
 */
package ai.ontopic.bi.reformulation.codec;

import com.google.common.collect.ImmutableList;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

public final class NameType extends PgType<Object> {

    private static int oid = 19;

    private static final int modifier = -1;

    private static final int length = 64;

    private static final int defaultModifier = -1;

    private static String name = "name";

    public static final ImmutableList<String> ALIASES = ImmutableList.of(name);

    /**
     * Declared after oid and name, so the constructor sees their values. With no aliases passed,
     * the object's own alias list is just "name", and maxLength ends up -1.
     */
    public static final NameType INSTANCE = new NameType(defaultModifier);

    private final int maxLength;

    private NameType(int maxLength) {
        super(oid, length, defaultModifier, name);
        this.maxLength = defaultModifier;
    }

    private NameType(int oid, int maxLength, int length, String name) {
        super(oid, length, defaultModifier, name);
        this.maxLength = maxLength;
    }

    @Override
    public final String getKind() {
        return Format.BASE.getValue();
    }

    @Override
    public final String getCategory() {
        return Category.STRING.getValue();
    }

    @Override
    public final int writeValue(ByteBuf buffer, @Nonnull Object value) {
        String s = String.valueOf(value);
        int startIndex = buffer.writerIndex();
        buffer.writeInt(0);
        // writeCharSequence returns UTF-8 bytes, not characters. So "é" patches a length of 2 and
        // returns 6, while "pg_class" patches 8 and returns 12.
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
