package ai.ontopic.bi.reformulation.codec;

import com.google.common.collect.ImmutableList;

import io.netty.buffer.ByteBuf;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * I represent a PostgreSQL type definition and its value encoding contract.
 *
 * <p>I serialize values according to PostgreSQL's binary transfer format,
 * providing both length-prefixed and raw encoding variants.
 */
public abstract class PgType<T> {

    /**
     * Size of the int length prefix that writeLengthPrefixed writes; it is counted in the returned
     * byte count.
     */
    private static int headerSize = 4;

    private static Logger LOG = LoggerFactory.getLogger(PgType.class);

    private int oid;

    private int length;

    private int modifier;

    private String name;

    private ImmutableList<String> aliases;

    protected PgType(int oid, int length, int modifier, @Nonnull String name) {
        this(oid, length, modifier, name, null);
    }

    protected PgType(int oid, int length, int modifier, @Nonnull String name,
                     ImmutableList<String> aliases) {
        this.oid = oid;
        this.length = length;
        this.modifier = modifier;
        this.name = name;
        this.aliases = aliasesOrDefault(name, aliases);
    }

    /**
     * A null or empty alias list falls back to a list holding only the name, so aliases is never
     * empty.
     */
    private static ImmutableList<String> aliasesOrDefault(@Nonnull String name, ImmutableList<String> aliases) {
        return aliases == null || aliases.isEmpty() ? ImmutableList.of(name) : aliases;
    }

    /**
     * Returns PostgreSQL OID.
     */
    public final int getOid() {
        return oid;
    }

    /**
     * Returns the type length.
     */
    public final short getLength() {
        // Narrowed to 16 bits, so a length outside -32768..32767 would wrap.
        return (short) length;
    }

    /**
     * Returns type modifier.
     */
    public final int getModifier() {
        return modifier;
    }

    public final String getName() {
        return name;
    }

    private static int getDefaultFlags() {
        return 0;
    }

    private static String getSeparator() {
        return ",";
    }

    /**
     * Returns the category token.
     */
    public abstract String getCategory();

    /**
     * Returns the format token.
     */
    public abstract String getKind();

    /**
     * Writes the PostgreSQL value and returns the byte count.
     */
    public abstract int writeValue(ByteBuf buffer, @Nonnull T value);

    /**
     * Returns this instance; subclasses can override it to hand back another type.
     */
    public PgType resolve() {
        return this;
    }

    /**
     * Writes the value's bytes prefixed by their length and returns the byte count.
     */
    public int writeLengthPrefixed(ByteBuf buffer, @Nonnull T value) {
        // Example: if toBytes gives 3 bytes, this writes the int 3, then the 3 bytes, and returns
        // 7.
        byte[] bytes = toBytes(value);
        buffer.writeInt(bytes.length);
        buffer.writeBytes(bytes);

        return headerSize + bytes.length;
    }

    /**
     * Raw value bytes without a length prefix; writeLengthPrefixed adds the prefix.
     */
    protected abstract byte[] toBytes(@Nonnull T value);

    /**
     * PostgreSQL's typcategory codes.
     */
    public enum Category {
        ARRAY("A"), BOOLEAN("B"), DATETIME("D"), NUMERIC("N"), STRING("S"), USER("U");

        private final String value;

        Category(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * PostgreSQL's typtype codes.
     */
    public enum Format {
        BASE("b");

        private final String value;

        Format(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    @Override
    public String toString() {
        return "PgType{" +
                "typName='" + name + '\'' +
                '}';
    }

}
