/*
 * Produces pg_attribute as constant rows, one per attribute of every lens passed in. buildLens
 * walks each lens's attributes and resolves the relation oid and the type oid through the caller's
 * maps. attributeRow then lays out the 26 values in the order columns() declares. Length,
 * by-value, alignment and storage all come from the type oid through PgTypeTable's static helpers.
 */
package ai.ontopic.bi.reformulation.postgres;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Table;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import it.unibz.inf.ontop.dbschema.Attribute;
import it.unibz.inf.ontop.dbschema.Lens;
import it.unibz.inf.ontop.injection.CoreSingletons;
import it.unibz.inf.ontop.model.term.Constant;
import it.unibz.inf.ontop.model.type.DBTermType;
import it.unibz.inf.ontop.utils.ImmutableCollectors;
import ai.ontopic.bi.reformulation.catalog.PgCatalogTable;
import ai.ontopic.bi.reformulation.dbtype.DBTermTypeLookup;

/**
 * pg_attribute: one row per attribute of each lens, numbered from 1 in the lens's order, typed
 * with the oid of the attribute type's compatible type.
 */
@Singleton
public class PgAttributeTable extends PgCatalogSource {

    @Inject
    public PgAttributeTable(CoreSingletons coreSingletons, DBTermTypeLookup typeLookup) {
        super(coreSingletons, PgCatalogTable.PgAttribute, typeLookup);
    }

    @Override
    public final ImmutableList<Table.Cell<String, DBTermType, Boolean>> columns() {
        // attributeRow must supply values in exactly this order. The last four columns are
        // declared as nullable text, and attributeRow fills each of them with NULL.
        return ImmutableList.of(
                column("attrelid", relOidType, false),
                column("attname", nameType, false),
                column("atttypid", typeOidType, false),
                column("attstattarget", int4Type, false),
                column("attlen", int2Type, false),
                column("attnum", int2Type, false),
                column("attndims", int4Type, false),
                column("attcacheoff", int4Type, false),
                column("atttypmod", int4Type, false),
                column("attbyval", boolType, false),
                column("attalign", charType, false),
                column("attstorage", charType, false),
                column("attcompression", charType, false),
                column("attnotnull", boolType, false),
                column("atthasdef", boolType, false),
                column("atthasmissing", boolType, false),
                column("attidentity", charType, false),
                column("attgenerated", charType, false),
                column("attisdropped", boolType, false),
                column("attislocal", boolType, false),
                column("attinhcount", int4Type, false),
                column("attcollation", oidType, false),
                column("attacl", textTypeN, true),
                column("attoptions", textTypeN, true),
                column("attfdwoptions", textTypeN, true),
                column("attmissingval", textTypeN, true)
        );
    }

    /**
     * relationOids gives each lens its oid, compatibleTypes each attribute type its compatible
     * type, and typeOids each compatible type its oid. An attribute whose type has no oid there
     * gets a NULL atttypid.
     */
    public final Lens buildLens(String schema, ImmutableSet<Lens> lenses, ImmutableMap<Lens, Integer> relationOids,
                                ImmutableMap<DBTermType, DBTermType> compatibleTypes, ImmutableMap<DBTermType, Integer> typeOids) {
        // Lenses are streamed in set iteration order and attributes in lens order. A lens missing
        // from relationOids gets a NULL attrelid through intValue(null). A type missing from
        // compatibleTypes yields a null key, so typeOids gives null and atttypid is also NULL.
        return buildLens(schema, lenses.stream()
                .flatMap(lens -> lens.getAttributes().stream()
                        .map(a -> attributeRow(relationOids.get(lens), a, typeOids.get(compatibleTypes.get(a.getTermType())))))
                .collect(ImmutableCollectors.toList()));
    }

    /**
     * The value groups follow columns(). They give oid, name, type and attstattarget -1; then
     * attlen, attnum from getIndex(), attndims 0 and attcacheoff and atttypmod -1; then byval and
     * alignment; then storage, an empty attcompression and attnotnull as the negation of
     * isNullable. Next come false default, missing and dropped flags, empty identity and generated
     * codes and attislocal true. Last are zero inheritance count and collation and four NULLs.
     */
    private ImmutableList<Constant> attributeRow(Integer relationOid, Attribute attribute, Integer typeOid) {
        // With no type oid, the length is -1, PostgreSQL's variable-length marker, and by-value,
        // alignment and storage are then derived from -1 like any other length.
        int length = typeOid == null ? -1 : PgTypeTable.typeLength(typeOid);
        // Example: for a non-nullable attribute at index 2 of a lens with oid 16400 and type oid
        // 23, the row starts 16400, name, 23, -1, PgTypeTable.typeLength(23), 2, 0, -1, -1, and
        // attnotnull is true.
        return ImmutableList.<Constant>builder()
                .add(intValue(relationOid), textValue(attribute.getID().getName()), intValue(typeOid), intValue(-1))
                .add(intValue(length), intValue(attribute.getIndex()), intValue(0), intValue(-1), intValue(-1))
                .add(boolValue(PgTypeTable.isByValue(length)), textValue(PgTypeTable.alignment(length)))
                .add(textValue(PgTypeTable.storage(length)), textValue(""), boolValue(!attribute.isNullable()))
                .add(boolValue(false), boolValue(false), textValue(""), textValue(""), boolValue(false), boolValue(true))
                .add(intValue(0), intValue(0), nullValue(), nullValue(), nullValue(), nullValue())
                .build();
    }
}
