package ai.ontopic.bi.reformulation.codec;

import javax.annotation.Nonnull;

/**
 * Base codec for Postgres date and time types.
 */
public abstract class DateTimeCodec extends PgType<Object> {
    private static int BINARY_LENGTH = 8;
    private static int VARIABLE_LENGTH = -1;
    // 2000-01-01T00:00:00Z, the Postgres epoch, in Unix milliseconds
    private static final long POSTGRES_EPOCH_MILLIS = 946684800000L;
    // Days between the Unix epoch and the Postgres epoch
    private static int POSTGRES_EPOCH_DAYS = 10957;

    protected DateTimeCodec(int oid, int binaryLength, int modifier, @Nonnull String name) {
        super(oid, binaryLength, -1, name);
    }

    @Override
    public final String getCategory() {
        return Category.DATETIME.getValue();
    }

    @Override
    public String getKind() {
        return Format.BASE.getValue();
    }

    /**
     * Shifts to the 2000-01-01 epoch and scales to microseconds, e.g. 946684801000 ms gives
     * 1000000 µs.
     */
    protected static long toPostgresMicros(long unixMilli) {
        return (unixMilli - POSTGRES_EPOCH_MILLIS) * 1000;
    }

    /**
     * E.g. Unix day 10958 (2000-01-02) becomes Postgres day 1.
     */
    protected static int toPostgresDays(int unixDays) {
        return unixDays - POSTGRES_EPOCH_DAYS;
    }

}
