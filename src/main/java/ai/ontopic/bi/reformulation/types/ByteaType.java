/*
 * Converts bytea values, received as text in hex or escape form, for the wire. The text path
 * re-encodes the string as UTF-8 unchanged. The binary path first turns it into raw bytes with
 * decode, then writes them after a four-byte length.
 */
package ai.ontopic.bi.reformulation.types;

import ai.ontopic.bi.reformulation.codec.PgType;

import com.google.common.collect.ImmutableList;

import io.netty.buffer.ByteBuf;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * Binary strings. Values arrive in PostgreSQL's text form: hex ("\x48690a") or escape ("Hi\012").
 * The text path sends that form unchanged; the binary path sends the bytes it stands for.
 */
public final class ByteaType extends PgType {

    private static int oid = 17;

    /**
     * -1 is PostgreSQL's marker for a variable-length type, and -1 as modifier means no type
     * modifier.
     */
    private static final int length = -1;

    private static final int modifier = -1;

    private static String name = "bytea";

    public static final ImmutableList<String> ALIASES = ImmutableList.of(name);

    public static final ByteaType INSTANCE = new ByteaType();

    private ByteaType() {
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

    /**
     * Hex form: "\x" then two hex digits per byte. Escape form: "\\" is a backslash, "\" and
     * three octal digits is that byte, any other character stands for its UTF-8 bytes.
     */
    static byte[] decode(@Nonnull String value) {
        // Each pair of characters after the prefix is one byte: "\x48690a" gives the 3 bytes 0x48,
        // 0x69, 0x0a.
        if (value.startsWith("\\x")) {
            String hex = value.substring(2);
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return bytes;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < value.length()) {
            if (value.charAt(i) != '\\') {
                // Copies the whole run up to the next backslash in one step, so multi-byte
                // characters are encoded whole; for "Hi\012" the run "Hi" gives 2 bytes, then the
                // escape gives 1 more.
                int end = value.indexOf('\\', i);
                end = end < 0 ? value.length() : end;
                out.writeBytes(value.substring(i, end).getBytes(StandardCharsets.UTF_8));
                i = end;
            } else if (value.startsWith("\\\\", i)) {
                out.write('\\');
                i += 2;
            } else {
                // Reads exactly the three characters after the backslash as octal digits and
                // writes their value as one byte, so "\012" writes 10.
                out.write(Integer.parseInt(value.substring(i + 1, i + 4), 8));
                i += 4;
            }
        }
        return out.toByteArray();
    }

    @Override
    protected final byte[] toBytes(@Nonnull Object value) {
        return String.valueOf(value).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public final int writeValue(ByteBuf buffer, @Nonnull Object value) {
        // The binary form carries the decoded bytes, not the text, so the length prefix counts
        // bytes: "\x48690a" is sent with length 3.
        byte[] bytes = decode(String.valueOf(value));
        buffer.writeInt(bytes.length);
        buffer.writeBytes(bytes);
        // The count covers the four-byte prefix as well: 7 for the example above.
        return 4 + bytes.length;
    }
}
