/*
 * Encodes the one-byte char type through a single shared INSTANCE. writeValue sends a 4-byte
 * length of 1, then the first character cut to its low 8 bits. toBytes gives PgType's
 * length-prefixed path the string's full UTF-8 bytes.
 */
package ai.ontopic.bi.reformulation.codec;

import com.google.common.collect.ImmutableList;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

public final class CharType extends PgType {

    /**
     * Built before oid, name and ALIASES are assigned, so the constructor passes literals and
     * receives null aliases, which PgType replaces with a list holding only "char".
     */
    public static final CharType INSTANCE = new CharType();

    private static int oid = 18;

    private static final int length = 1;

    private static final int modifier = -1;

    private static String name = "char";

    public static final ImmutableList<String> ALIASES = ImmutableList.of(name);

    private CharType() {
        super(18, length, modifier, "char", ALIASES);
    }

    @Override
    public final String getCategory() {
        return Category.STRING.getValue();
    }

    @Override
    public final String getKind() {
        return Format.BASE.getValue();
    }

    /**
     * Writes the character itself as the single byte, so "r" writes the byte 'r', as the text
     * path sends it. Returns the 4 prefix bytes plus 1.
     */
    private static int writeParsed(ByteBuf buffer, @Nonnull String value) {
        buffer.writeInt(length);
        // An empty string throws StringIndexOutOfBoundsException here, after the length has
        // already gone into the buffer.
        buffer.writeByte(value.charAt(0));
        return 5;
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
