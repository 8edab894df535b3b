/*
 * A growable stack of non-negative shorts backed by an array that starts with room for eight.
 */
package ai.ontopic.bi.reformulation.codec;

import java.util.Arrays;

/**
 * An auto expandable {@code short[]} simulating a stack of non-negative values.
 */
final class ShortStack {
    private short[] elements = new short[8];
    private int size = 0;

    private void push(short element) {
        // Negatives are refused, leaving -1 free as the empty result of pop.
        if (element < 0) {
            throw new IllegalArgumentException("only non-negative values accepted: " + element);
        }
        if (size == elements.length) {
            this.grow();
        }
        this.elements[size++] = element;
    }

    private int size() {
        return size;
    }

    private boolean isEmpty() {
        if (size == 0) {
            return true;
        }
        return false;
    }

    private short pop() {
        if (size > 0) {
            return elements[--size];
        }
        return (short) -1;
    }

    private void grow() {
        // Doubles up to 2048, then grows by half: 8, 16, ..., 1024, 2048, 3072.
        int newCapacity = elements.length <= 1024 ? elements.length << 1 : (int) (elements.length * 1.5);
        elements = Arrays.copyOf(elements, newCapacity);
    }
}
