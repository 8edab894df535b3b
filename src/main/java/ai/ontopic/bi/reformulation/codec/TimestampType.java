/*
 * Codec for timestamp without time zone. Its binary write parses the text value, places its
 * wall-clock fields at UTC, and writes a length prefix followed by the microsecond count from
 * DateTimeCodec's toPostgresMicros. Its text form is the string's UTF-8 bytes. INSTANCE is the
 * only object, because the constructor is private.
 */
package ai.ontopic.bi.reformulation.codec;

import com.google.common.collect.ImmutableList;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.ZoneOffset;

import javax.annotation.Nonnull;

/**
 * Timestamp without time zone. The binary form is the int8 count of microseconds from
 * 2000-01-01 00:00:00, the wall-clock time read as if it were UTC.
 */
public final class TimestampType extends DateTimeCodec {

    private static final int oid = 1114;

    private static final int length = 8;

    private static final int modifier = -1;

    private static String name = "timestamp";

    public static final ImmutableList<String> ALIASES = ImmutableList.of(name, "timestamp without time zone");

    public static final TimestampType INSTANCE = new TimestampType();

    private TimestampType() {
        super(oid, length, modifier, "timestamp");
    }

    /**
     * Text must be in a form Timestamp.valueOf accepts ("2000-01-01 00:00:01.5"), otherwise
     * IllegalArgumentException. Returns the 4 prefix bytes plus 8.
     */
    private static int writeTimestamp(ByteBuf buffer, @Nonnull String value) {
        // Timestamp.valueOf reads the text in the default zone and toLocalDateTime undoes that, so
        // the fields stay as written before they are placed at UTC. Example: "2000-01-01 00:00:00"
        // becomes 946684800000 ms.
        long unixMilli = Timestamp.valueOf(value).toLocalDateTime().toInstant(ZoneOffset.UTC).toEpochMilli();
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
