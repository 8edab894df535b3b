/*
 * Encodes jsonb values. The text path is the value's UTF-8 text. The binary path puts a four-byte
 * length and the version byte before that same text.
 */
package ai.ontopic.bi.reformulation.types;

import ai.ontopic.bi.reformulation.codec.PgType;

import com.google.common.collect.ImmutableList;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * Binary JSON. The text form is the document; the binary form is the format version byte 1
 * followed by the document's UTF-8 text.
 */
public final class JsonbType extends PgType {

    private static int oid = 3802;

    private static final int length = -1;

    private static final int modifier = -1;

    /**
     * Written as the first byte of every binary value, before the text.
     */
    private static final int VERSION = 1;

    private static String name = "jsonb";

    public static final ImmutableList<String> ALIASES = ImmutableList.of(name);

    public static final JsonbType INSTANCE = new JsonbType();

    private JsonbType() {
        super(oid, length, modifier, name, ALIASES);
    }

    @Override
    public final String getCategory() {
        return Category.USER.getValue();
    }

    @Override
    public final String getKind() {
        return Format.BASE.getValue();
    }

    @Override
    protected final byte[] toBytes(@Nonnull Object value) {
        return String.valueOf(value).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public final int writeValue(ByteBuf buffer, @Nonnull Object value) {
        byte[] text = toBytes(value);
        // The length counts the version byte too: a 7-byte document is sent with length 8, and the
        // method returns 12 in all.
        buffer.writeInt(1 + text.length);
        buffer.writeByte(VERSION);
        buffer.writeBytes(text);
        return 4 + 1 + text.length;
    }
}
