/*
 * Converts uuid values from their string form. Both paths parse it first with UUID.fromString, so
 * the text path sends normalized lower-case text. Text that does not parse fails before anything
 * is written.
 */
package ai.ontopic.bi.reformulation.types;

import ai.ontopic.bi.reformulation.codec.PgType;

import com.google.common.collect.ImmutableList;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * UUIDs. The text form is the lower-case hyphenated form; the binary form is the 16 bytes, most
 * significant first. Text UUID.fromString cannot parse throws IllegalArgumentException.
 */
public final class UuidType extends PgType {

    private static int oid = 2950;

    /**
     * The fixed size of 16 bytes is used both as the length prefix and in the returned count.
     */
    private static final int length = 16;

    private static final int modifier = -1;

    private static String name = "uuid";

    public static final ImmutableList<String> ALIASES = ImmutableList.of(name);

    public static final UuidType INSTANCE = new UuidType();

    private UuidType() {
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
        // Parsing and then printing normalizes the text, so upper-case input is sent in lower
        // case.
        return UUID.fromString(String.valueOf(value)).toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public final int writeValue(ByteBuf buffer, @Nonnull Object value) {
        // Parsed before any write, so a value that fails to parse leaves the buffer untouched.
        UUID uuid = UUID.fromString(String.valueOf(value));
        buffer.writeInt(length);
        buffer.writeLong(uuid.getMostSignificantBits());
        buffer.writeLong(uuid.getLeastSignificantBits());
        // Always 20: the four-byte prefix plus the 16 bytes of the two longs.
        return 4 + length;
    }
}
