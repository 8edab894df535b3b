package ai.ontopic.bi.reformulation.index;

import java.util.Optional;

import javax.annotation.Nullable;

import ai.ontopic.bi.reformulation.usage.ReformulationNode;

/**
 *
 * A possibly NULL index of one rule among all rules of same type for a specific cluster for this property
 *
 *
 * Immutable
 *
 */

public final class OptionalIndex implements ReformulationNode {


    /**
     *
     * the index of this property for this cluster among all properties for this cluster and this type (datatype or object)
     *
     *
     */
    private final int value;

    /**
     *
     * the optional index of this property for this cluster and this type (datatype or object) among all properties of the same type in this cluster
     *
     */
    private final @Nullable Integer nullableValue;

    private static OptionalIndex DEFAULT;

    static {
        DEFAULT = new OptionalIndex(0);
    }

    public OptionalIndex(int initialValue) {
        this.value = initialValue;
        this.nullableValue = null;
    }

    /**
     * The two values are independent. When nullableValue is null, getValue still returns value and
     * getOptionalValue returns empty.
     */
    public OptionalIndex(int value, @Nullable Integer nullableValue) {
        this.value = value;
        this.nullableValue = nullableValue;
    }

    @Override
    public final int getValue() {
        return value;
    }

    @Override
    public final Optional<Integer> getOptionalValue() {
        return Optional.ofNullable(nullableValue);
    }
}
