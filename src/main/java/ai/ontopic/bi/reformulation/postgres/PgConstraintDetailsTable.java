/*
 * Builds the rows of a catalog table that describes, in PostgreSQL catalog style, the unique,
 * primary-key and foreign-key constraints of a set of lenses, with one row per constrained column.
 * createLens first maps each lens's attributes to 1-based column numbers. It then expands every
 * unique constraint into one row per attribute and every foreign key into one row per column pair,
 * and hands the combined rows to buildLens. Relation and constraint oids come from maps the caller
 * supplies, while each row's own oid comes from a counter held on the singleton instance, so it
 * keeps rising across calls and is never reset.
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
import it.unibz.inf.ontop.dbschema.QuotedID;
import it.unibz.inf.ontop.dbschema.RelationID;
import it.unibz.inf.ontop.dbschema.UniqueConstraint;
import it.unibz.inf.ontop.injection.CoreSingletons;
import it.unibz.inf.ontop.model.term.Constant;
import it.unibz.inf.ontop.model.term.DBConstant;
import it.unibz.inf.ontop.model.type.DBTermType;
import it.unibz.inf.ontop.utils.ImmutableCollectors;
import ai.ontopic.bi.reformulation.catalog.PgCatalogTable;
import ai.ontopic.bi.reformulation.dbtype.DBTermTypeLookup;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Guice hands out one shared instance, so the row-oid counter below is shared by every caller of
 * createLens.
 */
@Singleton
public class PgConstraintDetailsTable extends PgCatalogSource {

    /**
     * Row oids start at this value and nextId gives out one per row through getAndIncrement, so
     * the first row built gets 10000000, the next 10000001, and so on across all lenses and all
     * calls.
     */
    private final int firstId = 10000000;
    // Generated oids for the constraint rows, one per row
    private AtomicInteger nextId = new AtomicInteger(firstId);

    @Inject
    public PgConstraintDetailsTable(CoreSingletons coreSingletons, DBTermTypeLookup typeLookup) {
        super(coreSingletons, PgCatalogTable.PgConstraintDetails, typeLookup);
    }


    /**
     * The column order here must match buildRow position for position. Only the five
     * referenced-side columns are flagged true, and they are exactly the ones that
     * unique-constraint rows fill with nulls.
     */
    @Override
    public final ImmutableList<Table.Cell<String, DBTermType, Boolean>> columns() {
        return ImmutableList.of(
                column("oid", oidType, false),
                column("constraintid", oidType, false),
                column("constraintname", nameType, false),
                column("relid", oidType, false),
                column("relname", nameType, false),
                column("relnamespace", nameType, false),
                column("attname", nameType, false),
                column("attnum", smallintType, false),
                column("contype", charType, false),
                column("frelid", oidType, true),
                column("frelname", nameType, true),
                column("frelnamespace", nameType, true),
                column("fattname", nameType, true),
                column("fattnum", smallintType, true)
        );
    }

    /**
     * Only lenses that are keys of lensRels are scanned for constraints, while relOids supplies
     * the relid of each row's own lens and referenced lens. Every scanned lens needs entries in
     * relOids and in the matching constraint-oid map, or the lookups below fail with
     * NullPointerException.
     */
    public final Lens createLens(
            String schema,
            ImmutableMap<String, Integer> catalogOids,
            ImmutableMap<Lens, Integer> relOids,
            ImmutableMap<Lens, Integer> lensRels,
            ImmutableMap<Lens, ImmutableMap<UniqueConstraint, Integer>> lensUniqueOids,
            ImmutableMap<Lens, ImmutableMap<ForeignKeyConstraint, Integer>> lensForeignKeyOids
    ) {
        // Computed once up front, so each per-attribute row can look up its attnum without
        // rescanning the lens.
        var lensAttnums = lensRels.keySet().stream()
                .collect(ImmutableCollectors.toMap(
                        r -> r, PgConstraintDetailsTable::attributeIndexes
                ));

        var uniqueRows = lensRels.keySet().stream()
                .flatMap(lens -> lens.getUniqueConstraints().stream()
                        .flatMap(constraint -> uniqueConstraintRows(catalogOids, relOids, lensAttnums, lensUniqueOids, lens, constraint).stream()));

        var foreignKeyRows = lensRels.keySet().stream()
                .flatMap(lens -> lens.getForeignKeys().stream()
                        .flatMap(constraint -> foreignKeyRows(catalogOids, relOids, lensAttnums, lensForeignKeyOids, lens, constraint).stream()));

        // The streams are lazy, so oids are drawn during this collect: all unique-constraint rows
        // first, then all foreign-key rows, each group in lens and constraint iteration order.
        var rows = Stream.concat(uniqueRows, foreignKeyRows).collect(ImmutableCollectors.toList());

        return buildLens(schema, rows);
    }

    /**
     * Performs the same expansion as createLens, but scans the keys of relOids, takes each row's
     * relid from includedLensIds, and returns the rows instead of a lens.
     */
    private ImmutableList<ImmutableList<Constant>> constraintRows(
            ImmutableMap<String, Integer> includedCatalogIds,
            ImmutableMap<Lens,Integer> includedLensIds,
            ImmutableMap<Lens, Integer> relOids,
            ImmutableMap<Lens, ImmutableMap<UniqueConstraint,Integer>> uniqueConstraintOids,
            ImmutableMap<Lens, ImmutableMap<ForeignKeyConstraint,Integer>> foreignKeyConstraintOids) {

        var lensAttnums = relOids.keySet().stream()
                .collect(ImmutableCollectors.toMap(
                        r -> r, PgConstraintDetailsTable::attributeIndexes
                ));

        var uniqueRows = relOids.keySet().stream()
                .flatMap(lens -> lens.getUniqueConstraints().stream()
                        .flatMap(constraint -> uniqueConstraintRows(includedCatalogIds, includedLensIds, lensAttnums, uniqueConstraintOids, lens, constraint).stream()));

        var foreignKeyRows = relOids.keySet().stream()
                .flatMap(lens -> lens.getForeignKeys().stream()
                        .flatMap(constraint -> foreignKeyRows(includedCatalogIds, includedLensIds, lensAttnums, foreignKeyConstraintOids, lens, constraint).stream()));

        return Stream.concat(uniqueRows, foreignKeyRows).collect(ImmutableCollectors.toList());
    }

    private ImmutableList<ImmutableList<Constant>> uniqueConstraintRows(
        ImmutableMap<String, Integer> includedCatalogIds,
        ImmutableMap<Lens,Integer> includedLensIds,
        ImmutableMap<Lens, ImmutableMap<Attribute, Integer>> lensAttnums,
        ImmutableMap<Lens, ImmutableMap<UniqueConstraint,Integer>> uniqueConstraintOids,
        Lens lens,
        UniqueConstraint constraint
    ) {
        // A multi-column constraint gives one row per column, all sharing the constraint id and
        // name but each with its own row oid. For example, unique (a, b) yields two rows.
        return constraint.getAttributes().stream()
                .map(attribute ->
                        uniqueAttributeRow(includedLensIds, lensAttnums, uniqueConstraintOids, lens, constraint, attribute)
                ).collect(ImmutableCollectors.toList());

    }

    private ImmutableList<Constant> uniqueAttributeRow(
            ImmutableMap<Lens, Integer> includedLensIds,
            ImmutableMap<Lens, ImmutableMap<Attribute, Integer>> lensAttnums,
            ImmutableMap<Lens, ImmutableMap<UniqueConstraint, Integer>> uniqueConstraintOids,
            Lens lens,
            UniqueConstraint constraint,
            Attribute attribute
    ) {
        var relOid = includedLensIds.get(lens);
        var schemaName = namespaceName(lens.getID());
        var relName = relationName(lens.getID());
        // The lens must be a key of uniqueConstraintOids; otherwise the outer get returns null and
        // the inner get throws NullPointerException.
        var id = uniqueConstraintOids.get(lens).get(constraint);
        var name = constraint.getName();
        var oid = nextId.getAndIncrement();
        // Null if the attribute is not among the lens attributes. Unboxing to int in buildRow then
        // throws NullPointerException, and the same happens for a missing relOid.
        var attnum = lensAttnums.get(lens).get(attribute);
        var attname = attribute.getID().getName();
        // contype is the only field that tells primary keys from plain unique constraints; both
        // use the same row layout.
        var type = constraint.isPrimaryKey() ? primaryKeyConstraintType : uniqueConstraintType;
        // Passing zeros and nulls for the referenced side makes buildRow emit null in all five
        // referenced-side columns.
        return buildRow(oid, id, name, relOid, schemaName, relName, attname, attnum, type,
                null, null, 0, null, 0);
    }

    private ImmutableList<ImmutableList<Constant>> foreignKeyRows(
            ImmutableMap<String, Integer> includedCatalogIds,
            ImmutableMap<Lens,Integer> includedLensIds,
            ImmutableMap<Lens, ImmutableMap<Attribute, Integer>> lensAttnums,
            ImmutableMap<Lens, ImmutableMap<ForeignKeyConstraint, Integer>> foreignKeyConstraintOids,
            Lens lens,
            ForeignKeyConstraint constraint)
    {
        // The cast requires the referenced relation to be a Lens and throws ClassCastException
        // otherwise.
        var otherLens = (Lens) constraint.getReferencedRelation();
        // Each component pairs a local column with a referenced column. For example, a key (x, y)
        // referencing (a, b) gives two rows, x to a and y to b.
        return constraint.getComponents().stream()
                    .map(component -> foreignKeyComponentRow(includedLensIds, lensAttnums, foreignKeyConstraintOids, lens, otherLens, constraint, component))
                    .collect(ImmutableCollectors.toList());
    }

    private ImmutableList<Constant> foreignKeyComponentRow(
            ImmutableMap<Lens, Integer> includedLensIds,
            ImmutableMap<Lens, ImmutableMap<Attribute, Integer>> lensAttnums,
            ImmutableMap<Lens, ImmutableMap<ForeignKeyConstraint, Integer>> foreignKeyConstraintOids,
            Lens lens,
            Lens otherLens,
            ForeignKeyConstraint constraint,
            ForeignKeyConstraint.Component component
    ) {
        var relOid = includedLensIds.get(lens);
        // The referenced lens must also be a key of includedLensIds, or unboxing null throws
        // NullPointerException.
        var otherRelOid = includedLensIds.get(otherLens);
        var name = constraint.getName();
        var schemaName = namespaceName(lens.getID());
        var otherSchemaName = namespaceName(otherLens.getID());
        var relName = relationName(lens.getID());
        var otherRelName = relationName(otherLens.getID());
        var id = foreignKeyConstraintOids.get(lens).get(constraint);
        var oid = nextId.getAndIncrement();
        var attribute = component.getAttribute();
        var otherAttribute = component.getReferencedAttribute();
        var attnum = lensAttnums.get(lens).get(attribute);
        // lensAttnums only holds the scanned lenses, so the referenced lens must itself be among
        // them for this lookup to succeed.
        var otherAttnum = lensAttnums.get(otherLens).get(otherAttribute);
        var attname = attribute.getID().getName();
        var otherAttname = otherAttribute.getID().getName();
        var type = foreignKeyConstraintType;
        return buildRow(oid, id, name, relOid, schemaName, relName, attname, attnum, type,
                otherSchemaName, otherRelName, otherRelOid, otherAttname, otherAttnum);
    }

    /**
     * Numbers attributes from 1 in declaration order, as PostgreSQL attnum does. For attributes
     * [id, name, price] this yields id=1, name=2, price=3.
     */
    private static ImmutableMap<Attribute, Integer> attributeIndexes(Lens lens) {
        return IntStream.range(0, lens.getAttributes().size()).boxed()
                .collect(ImmutableCollectors.toMap(
                        i -> lens.getAttributes().get(i), i -> i + 1
                ));
    }

    /**
     * For the referenced side, 0 marks an absent oid or attnum and null marks an absent string.
     * Because attributeIndexes starts at 1, a real attnum is never 0. relName is emitted before
     * schemaName, and otherRelName before otherSchemaName, following the order in columns() rather
     * than the parameter order.
     */
    private ImmutableList<Constant> buildRow(int oid, int constraintId, String name, int relOid, String schemaName, String relName, String attname, int attnum, DBConstant type, String otherSchemaName, String otherRelName, int otherRelOid, String otherAttname, int otherAttnum) {
        return ImmutableList.of(
                termFactory.getDBIntegerConstant(oid),
                termFactory.getDBIntegerConstant(constraintId),
                termFactory.getDBStringConstant(name),
                termFactory.getDBIntegerConstant(relOid),
                termFactory.getDBStringConstant(relName),
                termFactory.getDBStringConstant(schemaName),
                termFactory.getDBStringConstant(attname),
                termFactory.getDBIntegerConstant(attnum),
                type,
                otherRelOid > 0 ? termFactory.getDBIntegerConstant(otherRelOid) : termFactory.getNullConstant(),
                otherRelName != null ? termFactory.getDBStringConstant(otherRelName) : termFactory.getNullConstant(),
                otherSchemaName != null ? termFactory.getDBStringConstant(otherSchemaName) : termFactory.getNullConstant(),
                otherAttname != null ? termFactory.getDBStringConstant(otherAttname) : termFactory.getNullConstant(),
                otherAttnum > 0 ? termFactory.getDBIntegerConstant(otherAttnum) : termFactory.getNullConstant()
        );
    }

    /**
     * Takes the second component of the id as the schema name.
     */
    private String namespaceName(RelationID id) {
        return componentName(id, 1);
    }

    /**
     * Takes the first component of the id as the relation name.
     */
    private String relationName(RelationID id) {
        return componentName(id, 0);
    }

    /**
     * Index 0 picks the first component and index 1 the second. For components [orders, sales]
     * this gives relation "orders" and namespace "sales". If the id has fewer than index + 1
     * components, the result is null.
     */
    private static String componentName(RelationID id, int index) {
        var components = id.getComponents();
        return components.stream()

                .map(QuotedID::getName)
                .skip(index)
                .findFirst()
                .orElse(null);
    }

}
