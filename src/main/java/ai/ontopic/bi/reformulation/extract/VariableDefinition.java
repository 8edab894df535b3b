/*
 * Declaration order makes DataPropertyVariable compare before ObjectPropertyVariable under the
 * enum's natural order.
 */
package ai.ontopic.bi.reformulation.extract;

/**
 * Marks a column variable of a class view by the kind of property it comes from; at equal depth
 * data property columns sort before object property columns.
 */
public enum VariableDefinition {
    DataPropertyVariable,
    ObjectPropertyVariable
}
