/*
 * Encodes numeric values given as decimal text. writeValue, through writeDecimal, produces the
 * binary numeric layout: total length, group count, weight, sign, display scale, then base-10000
 * groups. writeLengthPrefixed sends the text itself as UTF-8 with a back-patched 4-byte length.
 * Both paths cast the value to String, so other types throw ClassCastException.
 */
package ai.ontopic.bi.reformulation.codec;

import com.google.common.collect.ImmutableList;

import io.netty.buffer.ByteBuf;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

public final class NumericType extends PgType {

    private static int oid = 1700;

    private static final int length = 1231;

    private static final int modifier = -1;

    private static final int defaultModifier = -1;

    private static final short GROUP_SIZE = 4;

    private static final short POSITIVE_SIGN = 0x0000;

    private static final short NEGATIVE_SIGN = 0x4000;

    private static final short NAN_SIGN = (short) 0xC000;

    private static String name = "numeric";

    public static final ImmutableList<String> ALIASES = ImmutableList.<String>builder()
            .add(name)
            .add("decimal")
            .build();

    public static final NumericType INSTANCE = new NumericType(oid, length, modifier, name);

    private final int modifierValue;

    private NumericType(int oid, int length, int modifier, String name) {
        // Hands modifier (-1) to PgType as the type length and keeps 1231 in modifierValue, so
        // getLength reports -1.
        super(oid, modifier, defaultModifier, name);
        this.modifierValue = length;
    }

    @Override
    public final String getKind() {
        return Format.BASE.getValue();
    }

    @Override
    public final String getCategory() {
        return Category.NUMERIC.getValue();
    }

    // Encodes the value as PostgreSQL's binary numeric: groups of four decimal digits.
    private static int writeDecimal(ByteBuf buffer, String value) {
        BigDecimal bigDecimal = new BigDecimal(value);
        // The unscaled digits carry the sign: "-1.50" gives "-150" with scale 2. The leading-zero
        // loop below skips the '-' as well.
        char[] rawDigits = bigDecimal.unscaledValue().toString().toCharArray();

        int firstDigitIndex = 0;
        int lastDigitIndex = rawDigits.length;

        while (firstDigitIndex < lastDigitIndex && (rawDigits[firstDigitIndex] == '0'
                || rawDigits[firstDigitIndex] == '-'))
            firstDigitIndex++;

        // Weight is the power of ten of the first significant digit: "123.45" has 5 digits and
        // scale 2, so 5-0-2-1 = 2. It is computed before trailing zeros are dropped, so "100"
        // still gets 2.
        int weight = lastDigitIndex - firstDigitIndex - bigDecimal.scale() - 1;

        while (firstDigitIndex < lastDigitIndex && rawDigits[lastDigitIndex - 1] == '0')
            lastDigitIndex--;

        int effectiveDigitCount = lastDigitIndex - firstDigitIndex;

        short groupWeight = 0;
        int leadingZeroCount = 0;
        short groupCount = 0;
        // Zero has no significant digits, so it is sent with 0 groups, weight 0 and a field length
        // of 8, returning 12.
        if (effectiveDigitCount != 0) {
            if (weight >= 0) {
                // Turns the decimal weight into a base-10000 group weight: weight 2 gives
                // (2+1+3)/4-1 = 0.
                groupWeight = (short) ((weight + 1 + GROUP_SIZE - 1) / GROUP_SIZE - 1);
            } else {
                // "0.05" has weight -2, giving -((2-1)/4+1) = -1.
                groupWeight = (short) (-((-weight - 1) / GROUP_SIZE + 1));
            }

            // These are the pad zeros that align digits on four-digit group boundaries. For
            // "123.45" this is (0+1)*4-3 = 1, then (1+5+3)/4 = 2 groups.
            leadingZeroCount = (groupWeight + 1) * GROUP_SIZE - (weight + 1);
            groupCount = (short) ((leadingZeroCount + effectiveDigitCount + GROUP_SIZE - 1)
                    / GROUP_SIZE);
        }

        // Eight header bytes plus two per group: 12 for "123.45". The return adds the 4-byte
        // length word, giving 16.
        int fieldLength = 2 * (4 + groupCount);
        buffer.writeInt(fieldLength);
        buffer.writeShort(groupCount);
        buffer.writeShort(groupWeight);
        // Zero is sent with the positive sign; only negatives set 0x4000.
        switch (bigDecimal.signum()) {
            case -1:
                buffer.writeShort(NEGATIVE_SIGN);
                break;
            case 0:
                buffer.writeShort(POSITIVE_SIGN);
                break;
            case 1:
                buffer.writeShort(POSITIVE_SIGN);
                break;
            default:
                buffer.writeShort(POSITIVE_SIGN);
                break;
        }

        // The display scale is BigDecimal's own scale, so "1.50" keeps 2.
        buffer.writeShort(bigDecimal.scale());

        // Starts leadingZeroCount positions before the first digit, and positions outside the
        // significant range add 0. So "123.45" yields groups 0123 and 4500, and "0.05" yields 0500
        // at weight -1.
        int digitIndex = firstDigitIndex - leadingZeroCount;
        short remainingGroups = groupCount;
        while (remainingGroups-- > 0) {
            short group = 0;
            for (int i = 0; i < GROUP_SIZE; i++, digitIndex++) {
                group *= 10;
                if (digitIndex >= firstDigitIndex && digitIndex < lastDigitIndex) {
                    group += rawDigits[digitIndex] - '0';
                }
            }

            buffer.writeShort(group);
        }

        return fieldLength + 4;
    }

    private static int writeLengthPrefixed(ByteBuf buffer, @Nonnull String value) {
        int startIndex = buffer.writerIndex();
        buffer.writeInt(0);
        int written = buffer.writeCharSequence(value, StandardCharsets.UTF_8);
        buffer.setInt(startIndex, written);

        return 4 + written;
    }

    private static byte[] toUtf8Bytes(@Nonnull String s) {
        return String.valueOf(s).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected final byte[] toBytes(@Nonnull Object value) {
        return toUtf8Bytes((String) value);
    }

    @Override
    public final int writeLengthPrefixed(ByteBuf buffer, @Nonnull Object value) {
        return writeLengthPrefixed(buffer, (String) value);
    }

    @Override
    public final int writeValue(ByteBuf buffer, Object value) {
        return writeDecimal(buffer, (String) value);
    }
}
