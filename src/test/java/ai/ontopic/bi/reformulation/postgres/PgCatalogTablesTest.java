/*
 * Builds two small lenses in memory, sales.orders (int4 id, text customer) and sales.customers
 * (int4 id), each with an empty ValuesNode body. It feeds them, with made-up oids, to the
 * pg_catalog table builders. Each builder returns a lens whose tree is a ValuesNode, and rows()
 * flattens that into column-to-value maps so the tests can check the oids, names, types and
 * constraint keys the catalog rows report. The constraints test attaches keys to the shared lens
 * objects, and its oid maps are keyed by those same instances.
 */
package ai.ontopic.bi.reformulation.postgres;

import ai.ontopic.bi.reformulation.dbtype.DBTermTypeLookup;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import it.unibz.inf.ontop.dbschema.ForeignKeyConstraint;
import it.unibz.inf.ontop.dbschema.Lens;
import it.unibz.inf.ontop.dbschema.QuotedIDFactory;
import it.unibz.inf.ontop.dbschema.RelationDefinition.AttributeListBuilder;
import it.unibz.inf.ontop.dbschema.UniqueConstraint;
import it.unibz.inf.ontop.dbschema.impl.AbstractRelationDefinition;
import it.unibz.inf.ontop.dbschema.impl.LensImpl;
import it.unibz.inf.ontop.dbschema.impl.PostgreSQLQuotedIDFactory;
import it.unibz.inf.ontop.injection.CoreSingletons;
import it.unibz.inf.ontop.injection.OntopSQLCoreConfiguration;
import it.unibz.inf.ontop.iq.node.ValuesNode;
import it.unibz.inf.ontop.model.term.Variable;
import it.unibz.inf.ontop.model.type.DBTermType;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The pg_catalog rows that describe two lenses: sales.orders (id, customer) and sales.customers (id). */
class PgCatalogTablesTest {

    /**
     * Built once from a default configuration only to reach the term, type, atom and IQ factories;
     * the tests open no connection themselves.
     */
    private static final CoreSingletons SINGLETONS = OntopSQLCoreConfiguration.defaultBuilder()
            .jdbcUrl("jdbc:postgresql://localhost/none").jdbcDriver("org.postgresql.Driver").build()
            .getInjector().getInstance(CoreSingletons.class);
    /**
     * Adapts the DB type factory's getDBTermType to the DBTermTypeLookup that the table builders
     * take.
     */
    private static final DBTermTypeLookup TYPES = SINGLETONS.getTypeFactory().getDBTypeFactory()::getDBTermType;
    private static final QuotedIDFactory IDS = new PostgreSQLQuotedIDFactory();

    /**
     * int4 and text are declared before orders and customers because field initialisers run in
     * order and lens() reads both.
     */
    private final DBTermType int4 = TYPES.lookupType("int4");
    private final DBTermType text = TYPES.lookupType("text");
    private final Lens orders = lens("orders", "id", "customer");
    private final Lens customers = lens("customers", "id");
    /**
     * Keyed by Lens instance; 10001 and 10002 are the values the rows report as oid, attrelid,
     * conrelid and confrelid.
     */
    private final ImmutableMap<Lens, Integer> relationOids = ImmutableMap.of(orders, 10001, customers, 10002);
    /**
     * The sales entry is the value expected in relnamespace and connamespace.
     */
    private final ImmutableMap<String, Integer> schemaOids = ImmutableMap.of("pg_catalog", 11, "sales", 90000000);

    private Lens lens(String name, String... columns) {
        AttributeListBuilder attributes = AbstractRelationDefinition.attributeListBuilder();
        // The first column is int4 and not nullable, and every later one is text and nullable,
        // which gives attnotnull TRUE for id and FALSE for customer.
        for (int i = 0; i < columns.length; i++) {
            attributes.addAttribute(IDS.createAttributeID(columns[i]), i == 0 ? int4 : text, i > 0);
        }
        ImmutableList<Variable> variables = ImmutableList.copyOf(columns).stream()
                .map(SINGLETONS.getTermFactory()::getVariable).collect(ImmutableList.toImmutableList());
        // The body projects the columns from a ValuesNode with no rows, so the lens contributes
        // only its ID, attributes and constraints.
        return new LensImpl(ImmutableList.of(IDS.createRelationID("sales", name)), attributes,
                SINGLETONS.getIQFactory().createIQ(
                        SINGLETONS.getAtomFactory().getDistinctVariableOnlyDataAtom(
                                SINGLETONS.getAtomFactory().getRDFAnswerPredicate(columns.length), variables),
                        SINGLETONS.getIQFactory().createValuesNode(variables, ImmutableList.of())), 1, SINGLETONS);
    }

    /** Each row of the catalog lens, as column name to lexical value ("null" for NULL). */
    private static List<Map<String, String>> rows(Lens lens) {
        var names = lens.getAttributes().stream().map(a -> a.getID().getName()).collect(Collectors.toList());
        // The cast assumes the catalog lens's tree is a bare ValuesNode; any other tree throws
        // ClassCastException.
        return ((ValuesNode) lens.getIQ().getTree()).getValues().stream().map(row -> {
            Map<String, String> values = new HashMap<>();
            for (int i = 0; i < names.size(); i++) {
                values.put(names.get(i), row.get(i).getValue());
            }
            return values;
        }).collect(Collectors.toList());
    }

    @Test
    void classAndAttributeRowsDescribeEachLens() {
        // Rows follow the ImmutableSet's insertion order, so orders, added first, is row 0.
        Lens pgClass = new PgClassTable(SINGLETONS, TYPES).buildLens("db", ImmutableSet.of(orders, customers), relationOids, schemaOids);
        // The same lens answers to the schema-qualified name, the bare name and the db-prefixed
        // name of pg_class.
        assertTrue(pgClass.getAllIDs().containsAll(List.of(IDS.createRelationID("pg_catalog", "pg_class"),
                IDS.createRelationID("pg_class"), IDS.createRelationID("db", "pg_catalog", "pg_class"))));
        Map<String, String> orderClass = rows(pgClass).get(0);
        assertEquals(List.of("10001", "orders", "90000000", "r", "2"), List.of(orderClass.get("oid"),
                orderClass.get("relname"), orderClass.get("relnamespace"), orderClass.get("relkind"), orderClass.get("relnatts")));

        // The type map here is the identity, and the oid map gives 23 for int4 and 1043 for text.
        Lens pgAttribute = new PgAttributeTable(SINGLETONS, TYPES).buildLens("db", ImmutableSet.of(orders), relationOids,
                ImmutableMap.of(int4, int4, text, text), ImmutableMap.of(int4, 23, text, 1043));
        // attnum counts from 1 in attribute order; attlen is 4 for int4 and -1 for variable-length
        // text.
        assertEquals(List.of(
                        List.of("10001", "id", "23", "1", "4", "TRUE"),
                        List.of("10001", "customer", "1043", "2", "-1", "FALSE")),
                rows(pgAttribute).stream().map(r -> List.of(r.get("attrelid"), r.get("attname"), r.get("atttypid"),
                        r.get("attnum"), r.get("attlen"), r.get("attnotnull"))).collect(Collectors.toList()));
    }

    @Test
    void constraintsAndTheirDetailsAgree() {
        // The results are ignored because these calls attach the keys to the lenses, which the
        // getters below then read. Attribute indexes start at 1, so getAttribute(1) is id and
        // getAttribute(2) is customer.
        UniqueConstraint.primaryKeyOf(customers.getAttribute(1));
        UniqueConstraint.primaryKeyOf(orders.getAttribute(1));
        ForeignKeyConstraint.of("orders_customer_fkey", orders.getAttribute(2), customers.getAttribute(1));
        var pk = orders.getUniqueConstraints().get(0);
        var customerPk = customers.getUniqueConstraints().get(0);
        var fk = orders.getForeignKeys().get(0);
        var uniqueOids = ImmutableMap.of(orders, ImmutableMap.of(pk, 100000), customers, ImmutableMap.of(customerPk, 100001));
        // customers has no foreign keys but still gets an empty entry in the map.
        var foreignKeyOids = ImmutableMap.of(orders, ImmutableMap.of(fk, 100002), customers, ImmutableMap.<ForeignKeyConstraint, Integer>of());

        var constraints = rows(new PgConstraintTable(SINGLETONS, TYPES)
                .buildLens("db", schemaOids, relationOids, relationOids, uniqueOids, foreignKeyOids));
        // conkey {2} is customer's attnum in orders, and confkey {1} is id's attnum in customers.
        var foreignKey = constraints.stream().filter(r -> r.get("contype").equals("f")).findFirst().orElseThrow();
        assertEquals(List.of("100002", "10001", "10002", "{2}", "{1}", "90000000"), List.of(foreignKey.get("oid"),
                foreignKey.get("conrelid"), foreignKey.get("confrelid"), foreignKey.get("conkey"), foreignKey.get("confkey"),
                foreignKey.get("connamespace")));

        var details = rows(new PgConstraintDetailsTable(SINGLETONS, TYPES)
                .createLens("db", schemaOids, relationOids, relationOids, uniqueOids, foreignKeyOids));
        var foreignKeyDetail = details.stream().filter(r -> r.get("contype").equals("f")).findFirst().orElseThrow();
        // The details row names both ends of the key by table, schema and column instead of by oid
        // and attnum.
        assertEquals(List.of("100002", "10001", "orders", "sales", "customer", "customers", "sales", "id"),
                List.of(foreignKeyDetail.get("constraintid"), foreignKeyDetail.get("relid"), foreignKeyDetail.get("relname"),
                        foreignKeyDetail.get("relnamespace"), foreignKeyDetail.get("attname"), foreignKeyDetail.get("frelname"),
                        foreignKeyDetail.get("frelnamespace"), foreignKeyDetail.get("fattname")));
        // Each lens has three rows: the two primary keys and the one foreign key.
        assertEquals(3, constraints.size());
        assertEquals(3, details.size());
    }
}
