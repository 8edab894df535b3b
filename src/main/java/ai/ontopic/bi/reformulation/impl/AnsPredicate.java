/*
 * Atom predicate for a query's answer, named "ans" followed by a random UUID and typed by the
 * given list of term types.
 */
package ai.ontopic.bi.reformulation.impl;

import com.google.common.collect.ImmutableList;

import it.unibz.inf.ontop.model.atom.impl.AtomPredicateImpl;
import it.unibz.inf.ontop.model.type.TermType;

import java.util.UUID;

final class AnsPredicate extends AtomPredicateImpl {

    protected AnsPredicate(UUID uuid, ImmutableList<TermType> types) {
        super("ans" + uuid, types);
    }
}
