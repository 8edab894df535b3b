/*
 * Guice singleton that maps each InfoSchemaView constant to the injected information-schema object
 * that serves it, returned as ColumnTable. The constructor only stores the eight objects Guice
 * supplies, and getTable selects one with a switch. Callers get the same instance for a given
 * constant on every call.
 */
package ai.ontopic.bi.reformulation.catalog;

import ai.ontopic.bi.reformulation.infoschema.CharacterSetsTable;
import ai.ontopic.bi.reformulation.infoschema.ColumnTable;
import ai.ontopic.bi.reformulation.infoschema.ColumnsTable;
import ai.ontopic.bi.reformulation.infoschema.ConstraintColumnUsageTable;
import ai.ontopic.bi.reformulation.infoschema.KeyColumnUsageTable;
import ai.ontopic.bi.reformulation.infoschema.ReferentialConstraintsView;
import ai.ontopic.bi.reformulation.infoschema.SchemataView;
import ai.ontopic.bi.reformulation.infoschema.TableConstraintsView;
import ai.ontopic.bi.reformulation.infoschema.TablesView;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class ViewSourceProvider {


    /**
     * These fields are not final, but only the constructor assigns them.
     */
    private ColumnsTable columnsTable;
    private KeyColumnUsageTable keyColumnUsageTable;
    private TableConstraintsView tableConstraintsTable;
    private TablesView tablesTable;
    private CharacterSetsTable characterSetsTable;
    private ReferentialConstraintsView referentialConstraintsTable;
    private ConstraintColumnUsageTable constraintColumnUsageTable;
    private SchemataView schemataTable;

    /**
     * Guice injects by type, so parameter order does not matter; the parameter characterSetTable
     * is stored in the field characterSetsTable.
     */
    @Inject
    public ViewSourceProvider(ColumnsTable columnsTable,
                              KeyColumnUsageTable keyColumnUsageTable,
                              TableConstraintsView tableConstraintsTable,
                              TablesView tablesTable,
                              CharacterSetsTable characterSetTable,
                              ReferentialConstraintsView referentialConstraintsTable,
                              ConstraintColumnUsageTable constraintColumnUsageTable,
                              SchemataView schemataTable) {

        this.columnsTable = columnsTable;
        this.keyColumnUsageTable = keyColumnUsageTable;
        this.tableConstraintsTable = tableConstraintsTable;
        this.tablesTable = tablesTable;
        this.characterSetsTable = characterSetTable;
        this.referentialConstraintsTable = referentialConstraintsTable;
        this.constraintColumnUsageTable = constraintColumnUsageTable;
        this.schemataTable = schemataTable;
    }

    /**
     * For example, getTable(InfoSchemaView.SchemataView) returns schemataTable. A null argument
     * makes the enum switch throw NullPointerException.
     */
    public final ColumnTable getTable(InfoSchemaView table) {
        switch (table) {

            case TablesView:
                return tablesTable;
            case ColumnsView:
                return columnsTable;
            case KeyColumnUsageView:
                return keyColumnUsageTable;
            case TableConstraintsView:
                return tableConstraintsTable;
            case CharacterSets:
                return characterSetsTable;
            case ReferentialConstraints:
                return referentialConstraintsTable;
            case ConstraintColumnUsage:
                return constraintColumnUsageTable;
            case SchemataView:
                return schemataTable;
            // Each of the eight current constants has a case, so only a constant added later
            // without a case reaches this branch.
            default:
                throw new UnsupportedOperationException("The requesed type is not implemented yet.");
        }
    }
}
