/*
 * Exposes a node's index and its optional bound; an empty optional gives no single-value
 * guarantee.
 */
package ai.ontopic.bi.reformulation.usage;

import java.util.Optional;

/**
 * The cardinality node of a usage: an index, and an optional bound that is present (1) only when
 * the usage is proven to give at most one value per subject.
 */
public interface ReformulationNode {

    int getValue();

    Optional<Integer> getOptionalValue();
}
