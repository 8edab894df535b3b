/*
 * Checks a pattern, its list pair and an id, signalling failure by throwing
 * ReformulationException.
 */
package ai.ontopic.bi.reformulation.core;

import ai.ontopic.bi.reformulation.error.ReformulationException;

@FunctionalInterface
public interface Validator {
    void validate(String pattern, ListPair patternLists, String id) throws ReformulationException;
}
