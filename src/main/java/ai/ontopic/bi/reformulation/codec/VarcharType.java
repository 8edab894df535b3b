/*
 * Codec for character strings, with category string and base kind. toBytes gives the value's
 * String.valueOf form in UTF-8, and the binary write sends the value through writeLengthPrefixed.
 */
package ai.ontopic.bi.reformulation.codec;

import com.google.common.collect.ImmutableList;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * Character strings. PgTypes has no entry of its own for text, so "text" is served here too, under
 * varchar's oid.
 */
public final class VarcharType extends PgType {

    private static int oid = 1043;

    private static final int length = -1;

    private static final int modifier = -1;

    private static String name = "varchar";

    public static final ImmutableList<String> ALIASES = ImmutableList.of(name, "character varying", "text");

    /**
     * This is declared after name and ALIASES because static fields initialise in order and the
     * constructor passes both to PgType. Declared earlier, it would pass null.
     */
    public static final VarcharType INSTANCE = new VarcharType();

    private VarcharType() {
        super(oid, length, modifier, name, ALIASES);
    }

    @Override
    public final String getCategory() {
        return Category.STRING.getValue();
    }

    @Override
    public final String getKind() {
        return Format.BASE.getValue();
    }

    @Override
    protected final byte[] toBytes(@Nonnull Object value) {
        return String.valueOf(value).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The binary form of a string type is its text in the client encoding (UTF-8), so both write
     * paths send the same bytes.
     */
    @Override
    public final int writeValue(ByteBuf buffer, @Nonnull Object value) {
        return writeLengthPrefixed(buffer, value);
    }
}
