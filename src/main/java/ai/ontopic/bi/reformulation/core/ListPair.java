/*
 * Immutable pair of two immutable string lists, created only through the static factories because
 * the constructor is private.
 */
package ai.ontopic.bi.reformulation.core;

import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

public final class ListPair {

    private final ImmutableList<String> first;
    private final ImmutableList<String> second;

    private ListPair(@Nonnull ImmutableList<String> first, @Nonnull ImmutableList<String> second) {
        this.first = first;
        this.second = second;
    }

    public final ImmutableList<String> getFirst() {
        return first;
    }

    public final ImmutableList<String> getSecond() {
        return second;
    }

    /**
     * Wraps the given lists as they are, with no copy or null check of its own.
     */
    public static ListPair of(ImmutableList<String> first, ImmutableList<String> second) {
        return new ListPair(first, second);
    }

    public static ListPair empty() {
        return new ListPair(ImmutableList.of(), ImmutableList.of());
    }
}
