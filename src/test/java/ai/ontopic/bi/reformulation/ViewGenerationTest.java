/*
 * Integration test against a live PostgreSQL database. setUp recreates two tables and loads an
 * OBDA specification from an R2RML mapping; the tests then ask the injected ViewFactory and
 * SparqlViewExtractor, or ReformulationSettings directly, for lenses and short names. Lenses are
 * reduced to plain strings of column names and foreign-key components, so that whole results can
 * be compared with equals. The static configuration and specification are set once and shared by
 * all tests.
 */
package ai.ontopic.bi.reformulation;

import ai.ontopic.bi.reformulation.extract.ViewFactory;
import ai.ontopic.bi.reformulation.json.SparqlViewExtractor;
import ai.ontopic.bi.reformulation.shortnames.ReformulationSettings;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;

import it.unibz.inf.ontop.dbschema.Attribute;
import it.unibz.inf.ontop.dbschema.Lens;
import it.unibz.inf.ontop.injection.OntopSQLOWLAPIConfiguration;
import it.unibz.inf.ontop.spec.OBDASpecification;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Views generated from a small R2RML mapping (employees working for companies) over two
 * PostgreSQL tables.
 */
class ViewGenerationTest {

    /**
     * The database location can be overridden with the vkg.test.jdbc-url system property; the
     * default expects a local server that accepts user and password vkg.
     */
    private static final String JDBC_URL = System.getProperty("vkg.test.jdbc-url", "jdbc:postgresql://localhost:5432/vkgtest");
    private static final ImmutableMap<String, String> PREFIXES = ImmutableMap.of(
            "ex:", "http://example.org/", "xsd:", "http://www.w3.org/2001/XMLSchema#");

    private static OntopSQLOWLAPIConfiguration configuration;
    private static OBDASpecification specification;

    @BeforeAll
    static void setUp() throws Exception {
        // The tables are dropped and recreated before the specification is loaded from the same
        // URL, so every run starts from the same schema. A single DROP names both tables, so the
        // foreign key from views_employee does not block the drop.
        try (Connection connection = DriverManager.getConnection(JDBC_URL, "vkg", "vkg");
             Statement statement = connection.createStatement()) {
            statement.execute("DROP TABLE IF EXISTS views_employee, views_company");
            // views_company is created first because views_employee references it.
            statement.execute("CREATE TABLE views_company (id INT PRIMARY KEY, title TEXT NOT NULL, motto TEXT)");
            statement.execute("CREATE TABLE views_employee (id INT PRIMARY KEY, name TEXT NOT NULL, badge TEXT NOT NULL, "
                    + "company_id INT NOT NULL REFERENCES views_company(id))");
        }
        configuration = OntopSQLOWLAPIConfiguration.defaultBuilder()
                .r2rmlMappingReader(resource("/views/mapping.ttl"))
                .jdbcUrl(JDBC_URL).jdbcUser("vkg").jdbcPassword("vkg").jdbcDriver("org.postgresql.Driver")
                .build();
        specification = configuration.loadSpecification();
    }

    @Test
    void classAndPropertyViewsAreLinkedByForeignKeys() {
        ViewFactory factory = configuration.getInjector().getInstance(ViewFactory.class);
        ReformulationSettings settings = new ReformulationSettings(true, false, 1, PREFIXES, ImmutableMap.of(), false, specification);

        // Lenses are keyed by their SQL-rendered ID, quotes included; Collectors.toMap throws
        // IllegalStateException if two lenses render the same.
        Map<String, Lens> lenses = factory.provideLenses("db", specification, settings).stream()
                .collect(Collectors.toMap(lens -> lens.getID().getSQLRendering(), lens -> lens));

        // The expected map covers every lens, so an extra or missing view fails the test, and so
        // does a wrong column order.
        assertEquals(Map.of(
                // names ending in "_id": ahead of the others, data properties first
                "\"classes\".\"Employee\"", List.of("badge_id", "card_id", "employee_id", "name", "worksFor", "worksFor.motto@en", "worksFor.title"),
                "\"classes\".\"Company\"", List.of("company_id", "motto@en", "title"),
                "\"data_properties\".\"name\"", List.of("id", "name"),
                "\"data_properties\".\"badge_id\"", List.of("id", "badge_id"),
                "\"data_properties\".\"card_id\"", List.of("id", "card_id"),
                "\"data_properties\".\"title\"", List.of("id", "title"),
                "\"data_properties\".\"motto\"", List.of("id", "motto", "lang"),
                "\"object_properties\".\"worksFor\"", List.of("id", "worksFor")
        ), lenses.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> columns(e.getValue()))));

        // Each string is one foreign-key component, so Employee has exactly one key, from worksFor
        // to Company.company_id.
        assertEquals(Set.of("worksFor -> \"classes\".\"Company\".company_id"),
                foreignKeys(lenses.get("\"classes\".\"Employee\"")));
        assertEquals(Set.of("id -> \"classes\".\"Employee\".employee_id", "worksFor -> \"classes\".\"Company\".company_id"),
                foreignKeys(lenses.get("\"object_properties\".\"worksFor\"")));
        assertEquals(Set.of("id -> \"classes\".\"Company\".company_id"),
                foreignKeys(lenses.get("\"data_properties\".\"motto\"")));
    }

    @Test
    void shortNamesGivenForFullIrisNameTheViews() {
        ViewFactory factory = configuration.getInjector().getInstance(ViewFactory.class);
        // The "Firm" entry gives the Company IRI a short name, and that short name becomes the
        // class view's name in place of Company.
        ReformulationSettings settings = new ReformulationSettings(true, false, 1, PREFIXES, ImmutableMap.of(), null,
                Map.of("Firm", Map.of("@id", "http://example.org/Company", "@type", "@id")), false);

        // orElseThrow fails the test when no lens is rendered as "classes"."Firm".
        assertEquals(List.of("company_id", "ex_motto@en", "ex_title_string"), factory.provideLenses("db", specification, settings).stream()
                .filter(lens -> lens.getID().getSQLRendering().equals("\"classes\".\"Firm\"")).map(ViewGenerationTest::columns)
                .findFirst().orElseThrow());
    }

    @Test
    void sparqlViewsFileGivesOneLensPerView() throws Exception {
        SparqlViewExtractor extractor = configuration.getInjector().getInstance(SparqlViewExtractor.class);

        // The view definitions are read from a TOML resource through the same classpath helper as
        // the mapping.
        List<Lens> lenses = extractor.streamLenses(specification, resource("/views/views.toml")).collect(Collectors.toList());

        assertEquals(1, lenses.size());
        Lens staff = lenses.get(0);
        assertEquals("hr.staff", staff.getID().getSQLRendering());
        assertEquals(List.of("person", "name", "company"), columns(staff));
        // Each unique constraint becomes its list of column names; the only expected key is the
        // single column person.
        assertEquals(List.of(List.of("person")), staff.getUniqueConstraints().stream()
                .map(uc -> uc.getAttributes().stream().map(a -> a.getID().getName()).collect(Collectors.toList()))
                .collect(Collectors.toList()));
    }

    @Test
    void shortNamesJsonNamesClassesAndProperties() throws Exception {
        ReformulationSettings extractor = new ReformulationSettings(true, false, 1, PREFIXES, ImmutableMap.of(), false, specification);

        ObjectMapper mapper = new ObjectMapper();
        // Both sides are parsed into Jackson trees, so key order and whitespace in the JSON do not
        // affect the comparison.
        assertEquals(mapper.readTree(resource("/views/short-names.json")), mapper.readTree(extractor.getShortNamesJson()));
    }

    /**
     * Returns column names in attribute order, which the list assertions depend on.
     */
    private static List<String> columns(Lens lens) {
        return lens.getAttributes().stream().map(Attribute::getID).map(id -> id.getName()).collect(Collectors.toList());
    }

    private static Set<String> foreignKeys(Lens lens) {
        // A composite key yields one string per component, and the Set ignores the order of keys
        // and components.
        return lens.getForeignKeys().stream()
                .flatMap(fk -> fk.getComponents().stream().map(c -> c.getAttribute().getID().getName() + " -> "
                        + fk.getReferencedRelation().getID().getSQLRendering() + "." + c.getReferencedAttribute().getID().getName()))
                .collect(Collectors.toSet());
    }

    private static Reader resource(String path) {
        // getResourceAsStream returns null for a missing resource, which makes the
        // InputStreamReader constructor throw NullPointerException.
        return new InputStreamReader(ViewGenerationTest.class.getResourceAsStream(path), StandardCharsets.UTF_8);
    }
}
