/*
 * Functional contract that turns one input string into a pair of string lists.
 */
package ai.ontopic.bi.reformulation.core;

@FunctionalInterface
public interface Extractor {

    ListPair extract(String input);
}
