/*
 * Enumerates the information-schema views that ViewSourceProvider resolves to table objects.
 */
package ai.ontopic.bi.reformulation.catalog;

public enum InfoSchemaView {

    ColumnsView, KeyColumnUsageView, TableConstraintsView, TablesView, 
    CharacterSets, ReferentialConstraints, ConstraintColumnUsage, SchemataView;

    /**
     * Returns a new array of every constant, in declaration order.
     */
    public static InfoSchemaView[] copyOfValues() {
        return InfoSchemaView.values().clone();
    }

    private static InfoSchemaView fromName(String name) {
        return InfoSchemaView.valueOf(InfoSchemaView.class, name);
    }
}
