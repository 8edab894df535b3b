/*
 * Encodes the date type through one shared INSTANCE. writeValue parses a text date with
 * java.sql.Date.valueOf, writes a 4-byte length of 4 and the day count relative to 2000-01-01, and
 * returns 8. toBytes returns the text's UTF-8 bytes unchanged.
 */
package ai.ontopic.bi.reformulation.codec;

import com.google.common.collect.ImmutableList;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.time.LocalDate;

import javax.annotation.Nonnull;

final class DateType extends DateTimeCodec {

    public static final DateType INSTANCE = new DateType();

    private static final int oid = 1082;

    private static final int length = 4;

    private static final int modifier = -1;

    private static String name = "date";

    public static final ImmutableList<String> ALIASES = ImmutableList.of(name);

    private DateType() {
        super(oid, length, modifier, "date");
    }

    private static byte[] toUtf8Bytes(@Nonnull String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private int writeDate(ByteBuf buffer, @Nonnull String value) {
        buffer.writeInt(length);
        // Date.valueOf accepts only yyyy-[m]m-[d]d and otherwise throws IllegalArgumentException,
        // after the length is already written.
        LocalDate localDate = Date.valueOf(value).toLocalDate();
        // PostgreSQL counts days from 2000-01-01, 10957 days after the Unix epoch
        int daysSinceEpoch = Math.toIntExact(localDate.toEpochDay()) - 10957;
        // For example "2000-01-02" has epoch day 10958 and writes 1; dates before 2000 give
        // negative counts.
        buffer.writeInt(daysSinceEpoch);
        return 8;
    }

    @Override
    protected final byte[] toBytes(@Nonnull Object value) {
        return toUtf8Bytes((String) value);
    }

    @Override
    public final int writeValue(ByteBuf buffer, @Nonnull Object value) {
        return writeDate(buffer, (String) value);
    }
}
