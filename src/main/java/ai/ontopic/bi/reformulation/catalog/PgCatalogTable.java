/*
 * Lists the catalog tables and views served by CatalogTableResolver, each pairing the relation
 * name used in SQL with a fixed integer oid, which getName and getOid expose.
 */
package ai.ontopic.bi.reformulation.catalog;

public enum PgCatalogTable {

    PgDatabase("pg_database", 1262), PgNameSpace("pg_namespace", 2615), PgType("pg_type", 1247), PgDescription("pg_description", 2609),
    PgAttrdef("pg_attrdef", 2604), PgTableSpace("pg_tablespace", 1213), PgRoles("pg_roles", 12000), PgInherits("pg_inherits", 2611),
    PgConstraint("pg_constraint", 2606), PgIndex("pg_index", 2610), PgClass("pg_class", 1259), PgTables("pg_tables", 12033),
    PgAttribute("pg_attribute", 1249), PgAuthIdTable("pg_authid", 1260), PgProc("pg_proc", 1255), PgEnum("pg_enum", 3501),

    PgShDescription("pg_shdescription", 2396), PgDepend("pg_depend", 2608), PgReWrite("pg_rewrite", 2618),
    PgTrigger("pg_trigger", 2620), PgLanguage("pg_language", 2612), PgSettings("pg_settings", 12104),
    PgConstraintDetails("pg_constraint_details", 121040), PgViews("pg_views", 12028),
    PgMatViews("pg_matviews", 12029);

    private String name;
    private int oid;

    /**
     * Returns a new array of every constant, in declaration order.
     */
    public static PgCatalogTable[] copyOfValues() {
        return PgCatalogTable.values().clone();
    }

    /**
     * valueOf matches the Java constant name, such as "PgClass", not the relation name "pg_class";
     * an unknown name throws IllegalArgumentException.
     */
    private static PgCatalogTable fromName(String name) {
        return PgCatalogTable.valueOf(PgCatalogTable.class, name);
    }

    public final String getName() {
        return this.name;
    }

    public final int getOid() {
        return this.oid;
    }

    PgCatalogTable(String name, int oid) {
        this.name = name;
        this.oid = oid;

    }
}
