package ai.ontopic.bi.reformulation.index;

import it.unibz.inf.ontop.iq.IQ;

import java.util.Objects;

import org.apache.commons.rdf.api.IRI;

import ai.ontopic.bi.reformulation.cluster.Cluster;
import ai.ontopic.bi.reformulation.cluster.ClusterEntry;
import ai.ontopic.bi.reformulation.cluster.ClusterSummary;
import ai.ontopic.bi.reformulation.usage.ObjectPropertyUsage;
import ai.ontopic.bi.reformulation.usage.ReformulationNode;

/**
 * An assertion of the form <cluster X> P <cluster Y>
 *
 * Immutable
 */

public final class ReformulationAssertion implements ObjectPropertyUsage {

    /**
     * this cluster as a "from"
     */
    private final Cluster subjectType;
    /**
     * the predicate of this triple
     */
    private final IRI predicateIri;
    /**
     * the cluster this rule maps to in the object position
     */
    private final Cluster objectType;
    /**
     * whether this is the cluster is actually in the object position and the objectType is the real subject
     * The triple of this rule would have this structure <@objectType> <@predicateIri> <@cluster> (instead of <@cluster> <@predicateIri> <@objectType>)
     */
    private final boolean isInverse;

    /**
     * The IQ definition of this cluster
     */
    private final IQ query;
    /**
     * The parent rule
     */
    private final ReformulationNode parentRule;

    /**
     * The class summary this rule belongs to
     */
    private final ClusterSummary classType;

    /**
     * The triple type associated with this cluster
     */
    private final ClusterEntry tripleType;

    /**
     * Arguments are stored without null checks or copies. tripleType comes before isInverse here,
     * unlike the field order.
     */
    protected ReformulationAssertion(Cluster subjectType, IRI predicateIri, Cluster objectType, ClusterEntry tripleType, boolean isInverse,
                                     IQ query, ReformulationNode parentRule, ClusterSummary classType) {
        this.subjectType = subjectType;
        this.predicateIri = predicateIri;
        this.objectType = objectType;
        this.tripleType = tripleType;
        this.isInverse = isInverse;
        this.query = query;
        this.parentRule = parentRule;
        this.classType = classType;
    }

    @Override
    public Cluster getObjectType() {
        return objectType;
    }

    /**
     * For an inverse assertion the domain is the object cluster, since the triple then reads
     * object-predicate-subject. Otherwise the domain is the subject cluster.
     */
    @Override
    public Cluster getDomainType() {
        return isInverse ? objectType : subjectType;
    }

    @Override
    public ReformulationNode getParentRule() {
        return parentRule;
    }

    @Override
    public Cluster getSubjectType() {
        return subjectType;
    }

    @Override
    public IRI getPredicateIri() {
        return predicateIri;
    }

    @Override
    public boolean isInverse() {
        return isInverse;
    }

    @Override
    public ClusterEntry getTripleType() {
        return tripleType;
    }

    @Override
    public IQ getQuery() {
        return query;
    }

    @Override
    public ClusterSummary getClassType() {
        return classType;
    }

    /**
     * Requires the exact same class and compares all eight fields, including the IQ and the parent
     * rule. Assertions that differ only in their query are unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReformulationAssertion that = (ReformulationAssertion) o;

        if (isInverse != that.isInverse) return false;
        if (!Objects.equals(subjectType, that.subjectType)) return false;
        if (!Objects.equals(predicateIri, that.predicateIri)) return false;
        if (!Objects.equals(objectType, that.objectType)) return false;
        if (!Objects.equals(query, that.query)) return false;
        if (!Objects.equals(parentRule, that.parentRule)) return false;
        if (!Objects.equals(classType, that.classType)) return false;
        return Objects.equals(tripleType, that.tripleType);
    }

    /**
     * Hashes the same eight fields that equals compares, keeping the two consistent for use in
     * sets and maps.
     */
    @Override
    public int hashCode() {
        return Objects.hash(subjectType, predicateIri, objectType, isInverse, query, parentRule, classType, tripleType);
    }
}
