/*
 * Codec for timestamp with time zone. Its binary write parses the text with FORMATTER and turns it
 * into an instant using the parsed offset, or UTC when there is none. It then writes a length
 * prefix and the microsecond count from DateTimeCodec's toPostgresMicros. Its text form is the
 * string's UTF-8 bytes, unchanged.
 */
package ai.ontopic.bi.reformulation.codec;

import com.google.common.collect.ImmutableList;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;

import javax.annotation.Nonnull;

/**
 * Timestamp with time zone. The binary form is the int8 count of microseconds from
 * 2000-01-01 00:00:00 UTC.
 */
public final class TimestamptzType extends DateTimeCodec {

    private static final int oid = 1184;

    private static final int length = 8;

    private static final int modifier = -1;

    private static String name = "timestamptz";

    public static final ImmutableList<String> ALIASES = ImmutableList.of(name, "timestamp with time zone");

    /**
     * "2000-01-01 01:00:00.5+01", "...+01:00" or "...Z"; a value without an offset is read as UTC.
     */
    private static final DateTimeFormatter FORMATTER = new DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd HH:mm:ss")
            .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd()
            .optionalStart().appendPattern("[XXX][X]").optionalEnd()
            .toFormatter();

    public static final TimestamptzType INSTANCE = new TimestamptzType();

    private TimestamptzType() {
        super(oid, length, modifier, "timestamptz");
    }

    private static int writeTimestamp(ByteBuf buffer, @Nonnull String value) {
        // Replacing 'T' with a space lets ISO forms such as "2000-01-01T00:00:00Z" match the
        // space-separated pattern. Text that still does not match throws DateTimeParseException.
        TemporalAccessor parsed = FORMATTER.parse(value.replace('T', ' '));
        // Example: "2000-01-01 01:00:00.5+01" parses to an offset of 3600 seconds, so the next
        // step gives 2000-01-01 00:00:00.5 UTC, which is 946684800500 ms.
        ZoneOffset offset = parsed.isSupported(ChronoField.OFFSET_SECONDS)
                ? ZoneOffset.ofTotalSeconds(parsed.get(ChronoField.OFFSET_SECONDS))
                : ZoneOffset.UTC;
        long unixMilli = LocalDateTime.from(parsed).toInstant(offset).toEpochMilli();
        buffer.writeInt(length);
        buffer.writeLong(toPostgresMicros(unixMilli));
        return 12;
    }

    @Override
    protected final byte[] toBytes(@Nonnull Object value) {
        return ((String) value).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public final int writeValue(ByteBuf buffer, @Nonnull Object value) {
        return writeTimestamp(buffer, (String) value);
    }
}
