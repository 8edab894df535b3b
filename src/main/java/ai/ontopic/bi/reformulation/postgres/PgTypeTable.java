/*
 * Builds pg_type as a lens with one row per distinct oid in the type-to-oid map given to
 * buildLens. For each oid, typeName picks the codec's name when PgTypes knows the oid, and the
 * lowercased DB type name otherwise. typeRow then derives length, by-value flag, kind, category,
 * alignment and storage from the codec entry, falling back to a variable-length user-category base
 * type. The static helpers typeLength, isByValue, alignment and storage are package-visible and
 * all keyed on the length, so changing one length rule moves the flag, alignment and storage
 * together.
 */
package ai.ontopic.bi.reformulation.postgres;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Table;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import it.unibz.inf.ontop.dbschema.Lens;
import it.unibz.inf.ontop.injection.CoreSingletons;
import it.unibz.inf.ontop.model.term.Constant;
import it.unibz.inf.ontop.model.type.DBTermType;
import it.unibz.inf.ontop.utils.ImmutableCollectors;
import ai.ontopic.bi.reformulation.catalog.PgCatalogTable;
import ai.ontopic.bi.reformulation.catalog.SchemaKind;
import ai.ontopic.bi.reformulation.codec.PgType;
import ai.ontopic.bi.reformulation.codec.PgTypes;
import ai.ontopic.bi.reformulation.dbtype.DBTermTypeLookup;

import java.util.Map;
import java.util.Optional;

/**
 * pg_type: one row per type oid the loader gave out. Types the codec knows (PgTypes) take their
 * name, length, category and kind from it; the others are variable-length user-category base
 * types named after their DB type. All live in pg_catalog.
 */
@Singleton
public class PgTypeTable extends PgCatalogSource {

    @Inject
    public PgTypeTable(CoreSingletons coreSingletons, DBTermTypeLookup typeLookup) {
        super(coreSingletons, PgCatalogTable.PgType, typeLookup);
    }

    @Override
    public final ImmutableList<Table.Cell<String, DBTermType, Boolean>> columns() {
        // This order fixes the position of every constant that typeRow builds. Only the last three
        // text columns accept null.
        return ImmutableList.of(
                column("oid", typeOidType, false),
                column("typname", nameType, false),
                column("typnamespace", nsOidType, false),
                column("typowner", ownerOidType, false),
                column("typlen", int2Type, false),
                column("typbyval", boolType, false),
                column("typtype", charType, false),
                column("typcategory", charType, false),
                column("typispreferred", boolType, false),
                column("typisdefined", boolType, false),
                column("typdelim", charType, false),
                column("typrelid", relOidType, false),
                column("typsubscript", procOidType, false),
                column("typelem", typeOidType, false),
                column("typarray", typeOidType, false),
                column("typinput", procOidType, false),
                column("typoutput", procOidType, false),
                column("typreceive", procOidType, false),
                column("typsend", procOidType, false),
                column("typmodin", procOidType, false),
                column("typmodout", procOidType, false),
                column("typanalyze", procOidType, false),
                column("typalign", charType, false),
                column("typstorage", charType, false),
                column("typnotnull", boolType, false),
                column("typbasetype", typeOidType, false),
                column("typtypmod", int4Type, false),
                column("typndims", int4Type, false),
                column("typcollation", oidType, false),
                column("typdefaultbin", textTypeN, true),
                column("typdefault", textTypeN, true),
                column("typacl", textTypeN, true)
        );
    }

    /**
     * typeOids maps each type to its oid; types sharing an oid give one row, named after the first
     * of them.
     */
    public final Lens buildLens(String schema, ImmutableMap<DBTermType, Integer> typeOids) {
        // Keyed by oid, the merge function keeps the first name met, so the map's iteration order
        // decides which type names a shared oid. For example, two DB types both mapped to oid 7
        // give one row, named after whichever entry comes first.
        ImmutableMap<Integer, String> namesByOid = typeOids.entrySet().stream()
                .collect(ImmutableCollectors.toMap(Map.Entry::getValue, e -> typeName(e.getValue(), e.getKey()), (a, b) -> a));
        // One row per distinct oid; an empty map yields an empty row list.
        return buildLens(schema, namesByOid.entrySet().stream()
                .map(e -> typeRow(e.getKey(), e.getValue()))
                .collect(ImmutableCollectors.toList()));
    }

    /**
     * The 32 constants must line up with the 32 columns of columns(). Adding or moving a column
     * needs the same change in the builder below.
     */
    private ImmutableList<Constant> typeRow(int oid, String name) {
        // Empty when PgTypes does not know the oid, so kind falls back to b and category to U.
        Optional<PgType> known = codecType(oid);
        // Unknown oids get -1 here, and that value then drives the by-value flag, alignment and
        // storage. An underscore name whose rest PgTypes does not know leaves typelem at 0.
        int length = typeLength(oid);
        // Arrays are named after their element type with a leading underscore, e.g. _int2.
        int element = name.startsWith("_") && PgTypes.isKnownName(name.substring(1))
                ? PgTypes.forName(name.substring(1)).getOid()
                : 0;
        // typelem gets the element oid found above. typarray, the seven procedure oids,
        // typbasetype and typcollation stay 0, typtypmod is -1 and the three text columns are
        // null, so no row names an array type or I/O functions.
        return ImmutableList.<Constant>builder()
                .add(intValue(oid), textValue(name), intValue(SchemaKind.Catalog.getId()), intValue(OWNER_OID))
                .add(intValue(length), boolValue(isByValue(length)))
                .add(textValue(known.map(PgType::getKind).orElse("b")), textValue(known.map(PgType::getCategory).orElse("U")))
                .add(boolValue(false), boolValue(true), textValue(","), intValue(0), intValue(0), intValue(element), intValue(0))
                .add(intValue(0), intValue(0), intValue(0), intValue(0), intValue(0), intValue(0), intValue(0))
                .add(textValue(alignment(length)), textValue(storage(length)))
                .add(boolValue(false), intValue(0), intValue(-1), intValue(0), intValue(0), nullValue(), nullValue(), nullValue())
                .build();
    }

    /**
     * Called once per map entry. An oid PgTypes knows takes the codec's name whatever the DB type;
     * an unknown oid takes the DB type's name in lower case.
     */
    private static String typeName(int oid, DBTermType type) {
        return PgTypes.isKnownOid(oid) ? PgTypes.nameForOid(oid) : type.getName().toLowerCase();
    }

    /**
     * Goes from oid to name to PgType, since PgTypes is queried by name. Unknown oids are filtered
     * out first, so forName is never called for them.
     */
    private static Optional<PgType> codecType(int oid) {
        return Optional.of(oid).filter(PgTypes::isKnownOid).map(PgTypes::nameForOid).map(PgTypes::forName);
    }

    /**
     * The codec's length for known types, -1 (variable length) for the others.
     */
    static int typeLength(int oid) {
        // The codec's length is narrowed to int. For example, a codec length of 4 gives 4, and an
        // unknown oid gives -1.
        return codecType(oid).map(t -> (int) t.getLength()).orElse(-1);
    }

    /**
     * Fixed lengths that fit a Datum are passed by value.
     */
    static boolean isByValue(int length) {
        // -1 and every other length give false, so every type the codec does not know is passed by
        // reference.
        return length == 1 || length == 2 || length == 4 || length == 8;
    }

    static String alignment(int length) {
        // Maps the length to typalign: 4 and -1 give i, 2 gives s, 8 gives d, and every other
        // length, such as 1, gives c.
        switch (length) {
            case -1:
            case 4:
                return "i";
            case 2:
                return "s";
            case 8:
                return "d";
            default:
                return "c";
        }
    }

    /**
     * Variable-length values may be compressed and moved out of line; fixed ones are stored plain.
     */
    static String storage(int length) {
        // Only -1 gives x; every fixed length, whatever its size, gives p.
        return length == -1 ? "x" : "p";
    }
}
