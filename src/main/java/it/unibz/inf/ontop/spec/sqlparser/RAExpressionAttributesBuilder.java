/*
 * Builds attribute sets for relational-algebra expressions and rewrites their terms.
 * createAttributes copies a map from qualified attribute IDs to terms and records the occurrences
 * of the unqualified names. applySubstitution renames variables in the terms and keeps the keys
 * and occurrences as they were.
 */
package it.unibz.inf.ontop.spec.sqlparser;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import it.unibz.inf.ontop.dbschema.QualifiedAttributeID;
import it.unibz.inf.ontop.model.term.ImmutableTerm;
import it.unibz.inf.ontop.model.term.Variable;
import it.unibz.inf.ontop.substitution.InjectiveSubstitution;
import it.unibz.inf.ontop.utils.ImmutableCollectors;

import java.util.Map;

/**
 * Creates {@link RAExpressionAttributes} and applies substitutions to them.
 *
 */
public final class RAExpressionAttributesBuilder extends RAExpressionAttributesOperations {
    private RAExpressionAttributeOccurrencesOperations occurrencesOperations
            = new RAExpressionAttributeOccurrencesOperations();

    public final <T extends ImmutableTerm> RAExpressionAttributes createAttributes(ImmutableMap<QualifiedAttributeID, T> map) {

        // Occurrences come from the attribute names with their qualifiers dropped, so keys t.a and
        // a contribute one name, a. The second argument is an empty set.
        return new RAExpressionAttributes(ImmutableMap.copyOf(map), occurrencesOperations.create(map.keySet().stream()
                .map(QualifiedAttributeID::getAttribute)
                .collect(ImmutableCollectors.toSet()), ImmutableSet.of()));
    }

    public static RAExpressionAttributes applySubstitution(RAExpressionAttributes attributes,
                                                           InjectiveSubstitution<Variable> substitution) {
        ImmutableMap<QualifiedAttributeID, ImmutableTerm> map = attributes.asMap()
                .entrySet().stream()
                .collect(ImmutableCollectors.toMap(
                        Map.Entry::getKey,
                        p -> substitution.applyToTerm(p.getValue())));

        // The occurrences object is reused unchanged, because only the term values were rewritten
        // and the keys are the same.
        return new RAExpressionAttributes(map, attributes.getOccurrences());
    }

}
