/*
 * End-to-end test of the server's PostgreSQL wire endpoint. start() creates the source tables,
 * writes an endpoint folder and a user digest file, launches OntopicServerApplication on free
 * ports and waits until the pg port answers. Each test then connects with the PostgreSQL JDBC
 * driver and checks the answers to psql's catalog queries, to information_schema queries and to
 * DatabaseMetaData calls. rows() turns a result set into "|"-joined strings so that whole answers
 * can be compared as lists.
 */
package ai.ontopic.server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * pg_catalog and information_schema answered by the server, over the wire protocol: the queries
 * psql 15 sends for \dt and \d (through the simple protocol, as psql sends them), information_schema
 * queries, and the JDBC driver's DatabaseMetaData. The endpoint "people" maps cat_person and
 * cat_city (catalog/mapping.ttl): views classes."Person" (with a foreign key to classes."City"),
 * classes."City", data_properties.age and .name, object_properties."livesIn".
 */
class CatalogWireTest {

    /**
     * This is the source database that holds cat_person and cat_city; the server under test is
     * reached only through pgPort.
     */
    private static final String SOURCE = "jdbc:postgresql://localhost:5432/vkgtest";
    /**
     * The same credentials produce the stored digest and open every client connection, so the two
     * must stay in step.
     */
    private static final String USER = "cat_test_user";
    private static final String PASSWORD = "cat secret";

    /**
     * A view passes this relkind filter only if it is reported as 'r', and its Type column then
     * reads table.
     */
    private static final String PSQL_DT = """
            SELECT n.nspname as "Schema",
              c.relname as "Name",
              CASE c.relkind WHEN 'r' THEN 'table' WHEN 'v' THEN 'view' WHEN 'm' THEN 'materialized view' WHEN 'i' THEN 'index' WHEN 'S' THEN 'sequence' WHEN 't' THEN 'TOAST table' WHEN 'f' THEN 'foreign table' WHEN 'p' THEN 'partitioned table' WHEN 'I' THEN 'partitioned index' END as "Type",
              pg_catalog.pg_get_userbyid(c.relowner) as "Owner"
            FROM pg_catalog.pg_class c
                 LEFT JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace
            WHERE c.relkind IN ('r','p','')
                  AND n.nspname <> 'pg_catalog'
                  AND n.nspname !~ '^pg_toast'
                  AND n.nspname <> 'information_schema'
              AND pg_catalog.pg_table_is_visible(c.oid)
            ORDER BY 1,2;""";

    /**
     * The regular expression matches relname exactly; column 1, the oid, is fed into
     * PSQL_D_COLUMNS.
     */
    private static final String PSQL_D_NAME = """
            SELECT c.oid,
              n.nspname,
              c.relname
            FROM pg_catalog.pg_class c
                 LEFT JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace
            WHERE c.relname OPERATOR(pg_catalog.~) '^(Person)$'
              AND pg_catalog.pg_table_is_visible(c.oid)
            ORDER BY 2, 3;""";

    /**
     * This text is filled in with String.format, so %s is its only specifier, and a literal
     * percent sign would have to be written %%.
     */
    private static final String PSQL_D_COLUMNS = """
            SELECT a.attname,
              pg_catalog.format_type(a.atttypid, a.atttypmod),
              (SELECT pg_catalog.pg_get_expr(d.adbin, d.adrelid, true)
               FROM pg_catalog.pg_attrdef d
               WHERE d.adrelid = a.attrelid AND d.adnum = a.attnum AND a.atthasdef),
              a.attnotnull,
              (SELECT c.collname FROM pg_catalog.pg_collation c, pg_catalog.pg_type t
               WHERE c.oid = a.attcollation AND t.oid = a.atttypid AND a.attcollation <> t.typcollation) AS attcollation,
              ''::pg_catalog.char AS attidentity,
              ''::pg_catalog.char AS attgenerated
            FROM pg_catalog.pg_attribute a
            WHERE a.attrelid = '%s' AND a.attnum > 0 AND NOT a.attisdropped
            ORDER BY a.attnum;""";

    @TempDir
    static Path folder;
    private static int pgPort;

    @BeforeAll
    static void start() throws Exception {
        String digest;
        try (Connection c = DriverManager.getConnection(SOURCE, "vkg", "vkg"); Statement s = c.createStatement()) {
            s.execute("DROP TABLE IF EXISTS cat_person, cat_city");
            s.execute("CREATE TABLE cat_city (id INT PRIMARY KEY)");
            s.execute("CREATE TABLE cat_person (id INT PRIMARY KEY, name TEXT NOT NULL, age INT NOT NULL, city_id INT NOT NULL REFERENCES cat_city(id))");
            // The digest is computed through the source connection, before that connection closes.
            digest = TestPorts.scramDigest(s, USER, PASSWORD);
        }
        // The folder name people is the endpoint name, which connect() uses as the database name
        // in the URL.
        Path endpoint = Files.createDirectories(folder.resolve("storage/sql/people"));
        Files.write(endpoint.resolve("mapping.ttl"), CatalogWireTest.class.getResourceAsStream("/catalog/mapping.ttl").readAllBytes());
        Files.write(endpoint.resolve("configuration.json"), CatalogWireTest.class.getResourceAsStream("/wire/configuration.json").readAllBytes());
        Path security = Files.createDirectories(folder.resolve("security"));
        // The JSON maps the user name to its digest, in the folder later passed as
        // --endpoint-security-dir.
        Files.writeString(security.resolve("user-digests.json"), "{\"" + USER + "\": \"" + digest + "\"}");

        // Two free ports are needed, one for --pg-port and one for --port; the Spring datasource
        // is pointed at an in-memory H2 database.
        pgPort = TestPorts.freePort();
        OntopicServerApplication.main(new String[]{
                "--port=" + TestPorts.freePort(),
                "--pg-port=" + pgPort,
                "--enable-pg-wire-protocol=",
                "--storage=" + folder.resolve("storage"),
                "--endpoint-security-dir=" + security,
                "--spring.datasource.url=jdbc:h2:mem:catalog"});
        // The tests run only after the pg port accepts connections.
        TestPorts.awaitPort("localhost", pgPort);
    }

    private static Connection connect(String options) throws SQLException {
        // options must begin with "&" because the URL already has a query string.
        return DriverManager.getConnection("jdbc:postgresql://localhost:" + pgPort + "/people?sslmode=disable" + options, USER, PASSWORD);
    }

    /**
     * Each row's first columns joined by "|".
     */
    private static List<String> rows(ResultSet r, int columns) throws SQLException {
        List<String> rows = new ArrayList<>();
        while (r.next()) {
            List<String> row = new ArrayList<>();
            // JDBC columns are 1-based. A NULL value is added as null, and String.join writes it
            // as "null", which the expected rows rely on.
            for (int i = 1; i <= columns; i++)
                row.add(r.getString(i));
            rows.add(String.join("|", row));
        }
        return rows;
    }

    @Test
    void psqlListsTheViewsAndDescribesAViewsColumnsWithTheirTypes() throws Exception {
        // preferQueryMode=simple makes the driver use the simple query protocol, as psql does.
        try (Connection c = connect("&preferQueryMode=simple"); Statement s = c.createStatement()) {
            assertEquals(List.of("classes|City|table|postgres", "classes|Person|table|postgres",
                            "data_properties|age|table|postgres", "data_properties|name|table|postgres",
                            "object_properties|livesIn|table|postgres"),
                    rows(s.executeQuery(PSQL_DT), 4));
            ResultSet person = s.executeQuery(PSQL_D_NAME);
            // The code assumes the query matches one row; that row's oid is then substituted into
            // the column query.
            person.next();
            assertEquals("classes|Person", person.getString(2) + "|" + person.getString(3));
            // Rows are ordered by attnum: person_id, age, name, livesIn. age comes back as int8
            // and the other columns as varchar, with no defaults, and all are not null.
            assertEquals(List.of("person_id|varchar|null|t", "age|int8|null|t", "name|varchar|null|t", "livesIn|varchar|null|t"),
                    rows(s.executeQuery(String.format(PSQL_D_COLUMNS, person.getString(1))), 4));
        }
    }

    @Test
    void informationSchemaAnswersTheViewsTheirColumnsAndKeys() throws Exception {
        try (Connection c = connect(""); Statement s = c.createStatement()) {
            // information_schema reports SQL type names, bigint and character varying, where
            // pg_catalog gives int8 and varchar; these rows are sorted by column name.
            assertEquals(List.of("Person|age|bigint", "Person|livesIn|character varying", "Person|name|character varying",
                            "Person|person_id|character varying"),
                    rows(s.executeQuery("SELECT table_name, column_name, data_type FROM information_schema.columns "
                            + "WHERE table_name = 'Person' ORDER BY column_name"), 3));
            assertEquals(List.of("classes|City", "classes|Person"),
                    rows(s.executeQuery("SELECT table_schema, table_name FROM information_schema.tables "
                            + "WHERE table_schema = 'classes' ORDER BY table_name"), 2));
            // position_in_unique_constraint is 1 for the foreign key's column and NULL for the
            // primary key's column.
            assertEquals(List.of("livesIn|1|1|FOREIGN KEY", "person_id|1|null|PRIMARY KEY"),
                    rows(s.executeQuery("SELECT k.column_name, k.ordinal_position, k.position_in_unique_constraint, t.constraint_type "
                            + "FROM information_schema.key_column_usage k JOIN information_schema.table_constraints t "
                            + "ON t.constraint_name = k.constraint_name WHERE k.table_name = 'Person' ORDER BY k.column_name"), 4));
            // constraint_column_usage reports the referenced side of the foreign key, City's
            // city_id.
            assertEquals(List.of("City|city_id"),
                    rows(s.executeQuery("SELECT table_name, column_name FROM information_schema.constraint_column_usage "
                            + "WHERE constraint_name = 'livesIn:City_city_id_fkey'"), 2));
        }
    }

    @Test
    void jdbcDatabaseMetaDataListsTheViewsAndTheirColumns() throws Exception {
        try (Connection c = connect("")) {
            DatabaseMetaData metaData = c.getMetaData();
            // Columns 1 to 4 of getTables are catalog, schema, name and type, and the catalog is
            // the endpoint name.
            assertEquals(List.of("people|classes|City|TABLE", "people|classes|Person|TABLE"),
                    rows(metaData.getTables(null, "classes", "%", new String[]{"TABLE"}), 4));
            ResultSet columns = metaData.getColumns(null, "classes", "Person", "%");
            List<String> found = new ArrayList<>();
            while (columns.next())
                found.add(columns.getString("COLUMN_NAME") + "|" + columns.getString("TYPE_NAME"));
            // getColumns returns columns in ordinal position, which matches psql's \d and not the
            // alphabetical information_schema query.
            assertEquals(List.of("person_id|varchar", "age|int8", "name|varchar", "livesIn|varchar"), found);
        }
    }
}
