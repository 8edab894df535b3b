/*
 * Base of the pg_catalog relations that are answered from constants instead of the database. A
 * subclass supplies columns() and a list of rows. buildLens turns the columns into variables and
 * attributes, wraps the rows in a VALUES node under an answer atom over those variables, and
 * registers the result as a LensImpl under three relation IDs. Helpers turn Java values into DB
 * constants, mapping null to the NULL constant, and read table and schema names back from a lens
 * ID.
 */
package ai.ontopic.bi.reformulation.postgres;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Table;

import it.unibz.inf.ontop.dbschema.Lens;
import it.unibz.inf.ontop.dbschema.QuotedIDFactory;
import it.unibz.inf.ontop.dbschema.RelationDefinition.AttributeListBuilder;
import it.unibz.inf.ontop.dbschema.RelationID;
import it.unibz.inf.ontop.dbschema.impl.AbstractRelationDefinition;
import it.unibz.inf.ontop.dbschema.impl.LensImpl;
import it.unibz.inf.ontop.dbschema.impl.PostgreSQLQuotedIDFactory;
import it.unibz.inf.ontop.injection.CoreSingletons;
import it.unibz.inf.ontop.injection.IntermediateQueryFactory;
import it.unibz.inf.ontop.iq.IQ;
import it.unibz.inf.ontop.model.term.Constant;
import it.unibz.inf.ontop.model.term.DBConstant;
import it.unibz.inf.ontop.model.term.TermFactory;
import it.unibz.inf.ontop.model.term.Variable;
import it.unibz.inf.ontop.model.type.DBTermType;
import it.unibz.inf.ontop.utils.ImmutableCollectors;
import ai.ontopic.bi.reformulation.catalog.AbstractDbTypeCatalog;
import ai.ontopic.bi.reformulation.catalog.PgCatalogTable;
import ai.ontopic.bi.reformulation.dbtype.DBTermTypeLookup;

/**
 * A pg_catalog relation served by the server itself: a lens whose IQ is a VALUES node of constant
 * rows, one value per column of columns(), in that order.
 */
public abstract class PgCatalogSource extends AbstractDbTypeCatalog {

    private static final String CATALOG_SCHEMA = "pg_catalog";

    /**
     * Owner of every catalog object: the bootstrap superuser, as in PostgreSQL.
     */
    protected static final int OWNER_OID = 10;

    /**
     * Paired with OWNER_OID; PgAuthIdTable puts both into its only row.
     */
    protected static final String OWNER_NAME = "postgres";

    protected final TermFactory termFactory;
    private final IntermediateQueryFactory iqFactory;
    private final QuotedIDFactory idFactory;
    private final PgCatalogTable table;

    protected final DBTermType oidType;
    protected final DBTermType smallintType;

    /**
     * The contype codes of pg_constraint.
     */
    protected final DBConstant primaryKeyConstraintType;
    protected final DBConstant uniqueConstraintType;
    protected final DBConstant foreignKeyConstraintType;

    protected PgCatalogSource(CoreSingletons coreSingletons, PgCatalogTable table, DBTermTypeLookup typeLookup) {
        super(coreSingletons, typeLookup);
        this.table = table;
        this.termFactory = coreSingletons.getTermFactory();
        this.iqFactory = coreSingletons.getIQFactory();
        // IDs here are built with PostgreSQL quoting rules from a factory this class creates, not
        // one taken from coreSingletons.
        this.idFactory = new PostgreSQLQuotedIDFactory();
        // These are aliases: oidType is the same object as relOidType and smallintType the same as
        // int2Type, with no new lookups.
        this.oidType = relOidType;
        this.smallintType = int2Type;
        // The string constants 'p', 'u' and 'f' are created once per instance for use as contype
        // values.
        this.primaryKeyConstraintType = termFactory.getDBStringConstant("p");
        this.uniqueConstraintType = termFactory.getDBStringConstant("u");
        this.foreignKeyConstraintType = termFactory.getDBStringConstant("f");
    }

    /**
     * The relation without rows; catalogs that hold rows of their own override it.
     */
    public Lens createLens(String schema) {
        return buildLens(schema, ImmutableList.of());
    }

    /**
     * The lens is found as pg_catalog.NAME, as NAME alone and as SCHEMA.pg_catalog.NAME, where
     * SCHEMA is the database the client is connected to; pg_catalog.NAME comes first and is its
     * getID().
     */
    protected final Lens buildLens(String schema, ImmutableList<ImmutableList<Constant>> rows) {
        // Read once, so the variables, the attributes and the VALUES node all share one column
        // order. Every row in rows must hold exactly that many values, in that order.
        ImmutableList<Table.Cell<String, DBTermType, Boolean>> columns = columns();
        // Each variable takes its column's name, so column attname becomes variable attname.
        ImmutableList<Variable> variables = columns.stream()
                .map(c -> termFactory.getVariable(c.getRowKey()))
                .collect(ImmutableCollectors.toList());
        AttributeListBuilder attributes = AbstractRelationDefinition.attributeListBuilder();
        // A column is nullable only when its cell value is Boolean.TRUE; a null cell value counts
        // as not nullable.
        columns.forEach(c -> attributes.addAttribute(
                idFactory.createAttributeID(quoteId(c.getRowKey(), idFactory)), c.getColumnKey(), Boolean.TRUE.equals(c.getValue())));

        // The answer predicate's arity is the column count, so the projected atom and the VALUES
        // node use the same variable list.
        IQ iq = iqFactory.createIQ(
                coreSingletons.getAtomFactory().getDistinctVariableOnlyDataAtom(
                        coreSingletons.getAtomFactory().getRDFAnswerPredicate(variables.size()), variables),
                iqFactory.createValuesNode(variables, rows));

        String name = quoteId(table.getName(), idFactory);
        String catalogSchema = quoteId(CATALOG_SCHEMA, idFactory);
        // The first ID becomes getID(), which tableNameOf and schemaNameOf read. For a table named
        // pg_class and schema sales, the IDs are pg_catalog.pg_class, pg_class and
        // sales.pg_catalog.pg_class.
        ImmutableList<RelationID> ids = ImmutableList.of(
                idFactory.createRelationID(catalogSchema, name),
                idFactory.createRelationID(name),
                idFactory.createRelationID(quoteId(schema, idFactory), catalogSchema, name));
        return new LensImpl(ids, attributes, iq, 1, coreSingletons);
    }

    /**
     * The relation name of a lens ID, e.g. "t" for s.t.
     */
    protected static String tableNameOf(Lens lens) {
        // TABLE_INDEX selects the table component, so the result does not depend on how many
        // schema or catalog parts the ID has.
        return lens.getID().getComponents().get(RelationID.TABLE_INDEX).getName();
    }

    /**
     * The schema of a lens ID; an ID without one is in public.
     */
    protected static String schemaNameOf(Lens lens) {
        var components = lens.getID().getComponents();
        // The component at position 1 is read as the schema, and an ID holding only the table
        // component falls back to public. For example, s.t gives s and t alone gives public.
        return components.size() > 1 ? components.get(1).getName() : "public";
    }

    protected final Constant intValue(Integer value) {
        // A null Integer becomes the NULL constant, so a missed map lookup in a subclass yields a
        // NULL cell instead of a NullPointerException from unboxing.
        return value == null ? termFactory.getNullConstant() : termFactory.getDBIntegerConstant(value);
    }

    protected final Constant textValue(String value) {
        // Maps null to the NULL constant in the same way intValue does for integers.
        return value == null ? termFactory.getNullConstant() : termFactory.getDBStringConstant(value);
    }

    protected final Constant boolValue(boolean value) {
        // Takes a primitive, so it can never produce NULL; nullValue() is the way to write a NULL
        // boolean cell.
        return termFactory.getDBBooleanConstant(value);
    }

    protected final Constant nullValue() {
        return termFactory.getNullConstant();
    }
}
