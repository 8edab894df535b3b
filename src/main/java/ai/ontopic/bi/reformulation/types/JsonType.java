/*
 * Treats json values as plain text: String.valueOf turns any value into a string, which is encoded
 * as UTF-8. The binary path hands the value to the base class's writeLengthPrefixed.
 */
package ai.ontopic.bi.reformulation.types;

import ai.ontopic.bi.reformulation.codec.PgType;

import com.google.common.collect.ImmutableList;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * JSON kept as text: both the text and the binary form are the document's UTF-8 bytes.
 */
public final class JsonType extends PgType {

    private static int oid = 114;

    private static final int length = -1;

    private static final int modifier = -1;

    private static String name = "json";

    public static final ImmutableList<String> ALIASES = ImmutableList.of(name);

    public static final JsonType INSTANCE = new JsonType();

    private JsonType() {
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
        // String.valueOf accepts any object, so a value that is not a string is sent as its
        // toString text.
        return String.valueOf(value).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public final int writeValue(ByteBuf buffer, @Nonnull Object value) {
        return writeLengthPrefixed(buffer, value);
    }
}
