/*
 * Builds at class load a registry that maps every alias of each known PgType singleton to that
 * singleton, plus a reverse map from OID to one alias. The static lookups only read these
 * immutable maps. forName fails on unknown names, the isKnown methods test membership, nameForOid
 * falls back to a marker string, and allNames copies the alias set.
 */
package ai.ontopic.bi.reformulation.codec;

import ai.ontopic.bi.reformulation.types.ByteaType;
import ai.ontopic.bi.reformulation.types.JsonType;
import ai.ontopic.bi.reformulation.types.JsonbType;
import ai.ontopic.bi.reformulation.types.UuidType;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import it.unibz.inf.ontop.utils.ImmutableCollectors;

import java.util.AbstractMap;
import java.util.Locale;
import java.util.Map;

public final class PgTypes {

    private static String INT8_NAME = "int8";

    private static String INT2_NAME = "int2";

    private static String TEXT_NAME = "text";

    private static String NAME_NAME = "name";

    private static String VARCHAR_NAME = "varchar";

    private static String BOOL_NAME = "bool";

    private static String CHAR_NAME = "char";

    private static String DATE_NAME = "date";

    private static String INT4_NAME = "int4";

    private static String FLOAT4_NAME = "float4";

    private static String FLOAT8_NAME = "float8";

    private static String OID_NAME = "oid";

    private static String NUMERIC_NAME = "numeric";

    private static String TIMESTAMP_NAME = "timestamp";

    private static String TIMESTAMPTZ_NAME = "timestamptz";

    private static String INT2_ARRAY_NAME = "_int2";

    private static ImmutableMap<String, PgType> TYPES_BY_NAME;

    private static ImmutableMap<Integer, String> NAMES_BY_OID;

    static {
        try {
            // Keys the builder by alias list, then flattens each entry into one (alias, type) pair
            // per alias, so "int", "int4" and "integer" all map to Int4Type.INSTANCE. Reading each
            // ALIASES field runs that class's initialisation to completion, so the full lists are
            // used here. Guava's build rejects two identical alias lists with an exception.
            TYPES_BY_NAME = ImmutableMap.<ImmutableList<String>, PgType>builder()
                    .put(Int2Type.ALIASES, Int2Type.INSTANCE)
                    .put(Int4Type.ALIASES, Int4Type.INSTANCE)
                    .put(Int8Codec.TYPE_NAMES, Int8Codec.INSTANCE)
                    .put(NumericType.ALIASES, NumericType.INSTANCE)
                    .put(Float4Type.ALIASES, Float4Type.INSTANCE)
                    .put(Float8Type.ALIASES, Float8Type.INSTANCE)
                    .put(CharType.ALIASES, CharType.INSTANCE)
                    .put(TimestampType.ALIASES, TimestampType.INSTANCE)
                    .put(NameType.ALIASES, NameType.INSTANCE)
                    .put(BoolCodec.TYPE_NAMES, BoolCodec.INSTANCE)
                    .put(OidType.ALIASES, OidType.INSTANCE)
                    .put(DateType.ALIASES, DateType.INSTANCE)
                    .put(TimestamptzType.ALIASES, TimestamptzType.INSTANCE)
                    .put(VarcharType.ALIASES, VarcharType.INSTANCE)
                    .put(Int2ArrayType.ALIASES, Int2ArrayType.INSTANCE)
                    .put(ByteaType.ALIASES, ByteaType.INSTANCE)
                    .put(JsonType.ALIASES, JsonType.INSTANCE)
                    .put(UuidType.ALIASES, UuidType.INSTANCE)
                    .put(JsonbType.ALIASES, JsonbType.INSTANCE)
                    .build()
                    .entrySet().stream()
                    .flatMap(entry -> entry.getKey().stream()
                            .map(s -> new AbstractMap.SimpleEntry<>(s, entry.getValue())))
                    .collect(ImmutableCollectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            // Each OID appears once per alias, so the merge keeps whichever alias the stream meets
            // first. Which of "int4", "int" or "integer" names OID 23 depends on iteration order.
            NAMES_BY_OID = TYPES_BY_NAME.entrySet().stream()
                    .collect(ImmutableCollectors.toMap(e -> e.getValue().getOid(), Map.Entry::getKey, (s1, s2) -> s1));
        } catch (Exception ex) {
            // A failure aborts class initialisation, so the first use of PgTypes throws
            // ExceptionInInitializerError and later uses fail too; only the cause's message is
            // kept.
            throw new RuntimeException(
                    "Problem in initializing pg-types: " + ex.getMessage());
        }
    }

    public static PgType forName(String name) {
        // Lookup is exact and case-sensitive: "INT4" or "int4 " is not found and throws
        // IllegalArgumentException.
        PgType type = TYPES_BY_NAME.get(name);
        if (type == null) {
            throw new IllegalArgumentException(
                    String.format(Locale.ENGLISH, "No type mapping from '%s' to pg_type", name));
        } else {
            return type;
        }
    }

    public static boolean isKnownName(String name) {
        return TYPES_BY_NAME.containsKey(name);
    }

    public static boolean isKnownOid(int oid) {
        return NAMES_BY_OID.keySet().contains(oid);
    }

    public static String nameForOid(int oid) {
        // Unknown OIDs give a marker instead of null, e.g. 99 yields "<unknown:99>".
        return isKnownOid(oid) ? NAMES_BY_OID.get(oid) : "<unknown:" + oid + ">";
    }

    public static ImmutableSet<String> allNames() {
        // Returns every alias, not one name per type.
        return ImmutableSet.copyOf(TYPES_BY_NAME.keySet());
    }
}
