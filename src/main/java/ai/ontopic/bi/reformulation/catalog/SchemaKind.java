/*
 * Names three schema kinds, each holding a name string and an integer id, which getName and getId
 * expose.
 */
package ai.ontopic.bi.reformulation.catalog;

public enum SchemaKind {


    Catalog("pg_database", 11),
    InformationSchema("pg_namespace", 12),
    DefaultSchema("public", 13);

    private String name;
    private int schemaId;

    private static SchemaKind[] copyOfValues() {
        return SchemaKind.values().clone();
    }

    /**
     * valueOf matches the constant name, such as "Catalog", not the stored name "pg_database".
     */
    private static SchemaKind fromName(String name) {
        return SchemaKind.valueOf(SchemaKind.class, name);
    }

    public final String getName() {
        return this.name;
    }

    public final int getId() {
        return this.schemaId;
    }

    SchemaKind(String name, int id) {
        this.name = name;
        this.schemaId = id;
    }

}
