/*
 * An immutable holder that pairs a value with variable-to-functional-term bindings. The of factory
 * gives empty bindings, and ofBindings takes them as given.
 */
package ai.ontopic.bi.reformulation.iqexpression;

import com.google.common.collect.ImmutableMap;

import it.unibz.inf.ontop.model.term.ImmutableFunctionalTerm;
import it.unibz.inf.ontop.model.term.Variable;

public final class MappedValue<T> {

    public final ImmutableMap<Variable, ImmutableFunctionalTerm> bindings;
    public final T value;

    /**
     * Private, so instances come only from the two static factories.
     */
    private MappedValue(ImmutableMap<Variable, ImmutableFunctionalTerm> bindings, T value) {
        this.bindings = bindings;
        this.value = value;
    }

    public static <T> MappedValue<T> of(T value) {
        return new MappedValue<T>(ImmutableMap.of(), value);
    }

    public static <T> MappedValue<T> ofBindings(ImmutableMap<Variable, ImmutableFunctionalTerm> bindings, T value) {
        return new MappedValue<T>(bindings, value);
    }
}
