/*
 * Builds the pg_constraint rows from the lenses' own unique constraints and foreign keys.
 * columns() fixes the 26-column layout. buildLens walks the lenses twice, first for unique
 * constraints and then for foreign keys, and turns each constraint into a row through
 * constraintRow. It then passes all rows to the inherited buildLens(schema, rows). Every oid comes
 * from the caller's maps, so callers must use the same numbering in the tables that refer to these
 * schemas, relations and constraints.
 */
package ai.ontopic.bi.reformulation.postgres;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Table;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import it.unibz.inf.ontop.dbschema.Attribute;
import it.unibz.inf.ontop.dbschema.ForeignKeyConstraint;
import it.unibz.inf.ontop.dbschema.Lens;
import it.unibz.inf.ontop.dbschema.UniqueConstraint;
import it.unibz.inf.ontop.injection.CoreSingletons;
import it.unibz.inf.ontop.model.term.Constant;
import it.unibz.inf.ontop.model.type.DBTermType;
import it.unibz.inf.ontop.utils.ImmutableCollectors;
import ai.ontopic.bi.reformulation.catalog.PgCatalogTable;
import ai.ontopic.bi.reformulation.dbtype.DBTermTypeLookup;

import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * pg_constraint: one row per unique constraint (contype 'p' for a primary key, 'u' otherwise) and
 * per foreign key ('f') of the lenses. conkey and confkey list attribute numbers in PostgreSQL's
 * array text form, e.g. {1,2}. The constraint oids are the ones pg_constraint_details gets too.
 */
@Singleton
public class PgConstraintTable extends PgCatalogSource {

    @Inject
    public PgConstraintTable(CoreSingletons coreSingletons, DBTermTypeLookup typeLookup) {
        super(coreSingletons, PgCatalogTable.PgConstraint, typeLookup);
    }

    @Override
    public final ImmutableList<Table.Cell<String, DBTermType, Boolean>> columns() {
        // The order here must match the value order in constraintRow, one value per column. The
        // flag is true on exactly the columns that a row may leave null; confkey, for example, is
        // null on every unique-constraint row.
        return ImmutableList.of(
                column("oid", oidType, false),
                column("conname", nameType, false),
                column("connamespace", nsOidType, false),
                column("contype", charType, false),
                column("condeferrable", boolType, false),
                column("condeferred", boolType, false),
                column("convalidated", boolType, false),
                column("conrelid", relOidType, false),
                column("contypid", typeOidType, false),
                column("conindid", relOidType, false),
                column("conparentid", oidType, false),
                column("confrelid", relOidType, false),
                column("confupdtype", charType, false),
                column("confdeltype", charType, false),
                column("confmatchtype", charType, false),
                column("conislocal", boolType, false),
                column("coninhcount", int4Type, false),
                column("connoinherit", boolType, false),
                column("conkey", int2ArrayType, true),
                column("confkey", int2ArrayType, true),
                column("conpfeqop", textTypeN, true),
                column("conppeqop", textTypeN, true),
                column("conffeqop", textTypeN, true),
                column("confdelsetcols", int2ArrayType, true),
                column("conexclop", textTypeN, true),
                column("conbin", textTypeN, true)
        );
    }

    /**
     * schemaOids gives each schema name its oid and relationOids each lens its oid; the rows cover
     * the constraints of the lenses of lensRelations, with the oids of uniqueOids and foreignKeyOids.
     * A foreign key must reference a lens.
     */
    public final Lens buildLens(String schema,
                                ImmutableMap<String, Integer> schemaOids,
                                ImmutableMap<Lens, Integer> relationOids,
                                ImmutableMap<Lens, Integer> lensRelations,
                                ImmutableMap<Lens, ImmutableMap<UniqueConstraint, Integer>> uniqueOids,
                                ImmutableMap<Lens, ImmutableMap<ForeignKeyConstraint, Integer>> foreignKeyOids) {
        // Each lens key of lensRelations must also be a key of uniqueOids, or the outer get
        // returns null and the inner get throws. A unique constraint sets confrelid to 0 and its
        // action to " ", so all three action codes come out blank. Its conkey lists its
        // attributes, and its confkey is null.
        var uniqueRows = lensRelations.keySet().stream()
                .flatMap(lens -> lens.getUniqueConstraints().stream()
                        .map(u -> constraintRow(uniqueOids.get(lens).get(u), u.getName(), schemaOids.get(schemaNameOf(lens)),
                                u.isPrimaryKey() ? primaryKeyConstraintType : uniqueConstraintType,
                                relationOids.get(lens), 0, " ", attributeNumbers(u.getAttributes().stream()), null)));
        // The referenced relation is cast to Lens, so any other kind of relation fails here with
        // ClassCastException. Both key lists follow the component order, so position i of conkey
        // pairs with position i of confkey. For example, components (2→1, 4→3) give "{2,4}" and
        // "{1,3}".
        var foreignKeyRows = lensRelations.keySet().stream()
                .flatMap(lens -> lens.getForeignKeys().stream()
                        .map(fk -> constraintRow(foreignKeyOids.get(lens).get(fk), fk.getName(), schemaOids.get(schemaNameOf(lens)),
                                foreignKeyConstraintType, relationOids.get(lens), relationOids.get((Lens) fk.getReferencedRelation()),
                                "a", attributeNumbers(fk.getComponents().stream().map(ForeignKeyConstraint.Component::getAttribute)),
                                attributeNumbers(fk.getComponents().stream().map(ForeignKeyConstraint.Component::getReferencedAttribute)))));
        // Stream.concat puts every unique-constraint row before every foreign-key row. Within each
        // group, rows follow the iteration order of lensRelations.keySet().
        return buildLens(schema, Stream.concat(uniqueRows, foreignKeyRows).collect(ImmutableCollectors.toList()));
    }

    /**
     * Foreign keys take no action on update or delete ('a') and match simple ('s'); other
     * constraints leave those codes blank.
     */
    private ImmutableList<Constant> constraintRow(Integer oid, String name, Integer namespace, Constant type, Integer relation,
                                                  Integer referencedRelation, String action, String key, String referencedKey) {
        // The values fill the columns in order. The first group is oid, conname, connamespace,
        // contype, condeferrable and condeferred, with both deferral flags false. Next come
        // convalidated (always true), conrelid, then contypid, conindid and conparentid (all 0),
        // then confrelid. After that are the three action codes, then conislocal true, coninhcount
        // 0, connoinherit true, conkey and confkey. Six nulls for conpfeqop through conbin close
        // the row, so the count is 6+6+3+5+6 = 26.
        return ImmutableList.<Constant>builder()
                .add(intValue(oid), textValue(name), intValue(namespace), type, boolValue(false), boolValue(false))
                .add(boolValue(true), intValue(relation), intValue(0), intValue(0), intValue(0), intValue(referencedRelation))
                .add(textValue(action), textValue(action), textValue(action.equals("a") ? "s" : " "))
                .add(boolValue(true), intValue(0), boolValue(true), textValue(key), textValue(referencedKey))
                .add(nullValue(), nullValue(), nullValue(), nullValue(), nullValue(), nullValue())
                .build();
    }

    /**
     * Each attribute is numbered by its getIndex() value. Attributes with index 2 and 5 give
     * "{2,5}", and an empty stream gives "{}" because joining still adds the prefix and suffix.
     */
    private static String attributeNumbers(Stream<Attribute> attributes) {
        return attributes.map(a -> Integer.toString(a.getIndex())).collect(Collectors.joining(",", "{", "}"));
    }
}
