/*
 * Encodes oid values given as decimal text through a shared INSTANCE. writeValue writes a 4-byte
 * length of 4 and the parsed int, returning 8. toBytes returns the parsed number re-rendered as
 * UTF-8 text. Both parse first, so text that is not an int becomes a RuntimeException naming the
 * value.
 */
package ai.ontopic.bi.reformulation.codec;

import com.google.common.collect.ImmutableList;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public final class OidType extends PgType {

    /**
     * Created before oid, name and ALIASES are set, hence the literals in the constructor and an
     * own alias list of just "oid".
     */
    public static final OidType INSTANCE = new OidType();

    private static int oid = 26;

    private static final int length = 4;

    private static final int modifier = -1;

    private static String name = "oid";

    public static final ImmutableList<String> ALIASES = ImmutableList.of(name);

    OidType() {
        super(26, length, modifier, "oid");
    }

    @Override
    public final String getCategory() {
        return Category.NUMERIC.getValue();
    }

    @Override
    public final String getKind() {
        return Format.BASE.getValue();
    }

    private static int writeParsed(ByteBuf buffer, String value) {
        try {
            // Parsing precedes both writes, so a failed parse leaves the buffer untouched; values
            // above 2147483647 do not parse.
            int oid = Integer.parseInt(value);
            buffer.writeInt(length);
            buffer.writeInt(oid);
            return 8;
        } catch (NumberFormatException e) {
            throw new RuntimeException(String.format(
                    "problem in converting the string value %1$s to an OID type", value));
        }
    }

    private static byte[] toUtf8Bytes(String s) {
        try {
            int oid = Integer.parseInt(s);
            // Re-rendering normalises the text, so "+007" is sent as "7".
            return Integer.toString(oid).getBytes(StandardCharsets.UTF_8);
        } catch (NumberFormatException e) {
            throw new RuntimeException(String.format(
                    "problem in converting the string value %1$s to an OID type", s));
        }
    }

    @Override
    protected final byte[] toBytes(Object value) {
        return toUtf8Bytes((String) value);
    }

    @Override
    public final int writeValue(ByteBuf buffer, Object value) {
        return writeParsed(buffer, (String) value);
    }
}
