/*
 * A data property usage: a subject cluster, a predicate IRI, a datatype, its triple type, the IQ
 * defining it, a set of literal constants, a parent rule, a class summary and a boolean flag. All
 * state is final and set once by the constructor. The getters return the stored references.
 * Equality and hashing cover all nine fields, so two rules built from equal parts are
 * interchangeable in sets and as map keys.
 */
package ai.ontopic.bi.reformulation.index;

import com.google.common.collect.ImmutableSet;

import it.unibz.inf.ontop.iq.IQ;
import it.unibz.inf.ontop.model.term.RDFLiteralConstant;
import it.unibz.inf.ontop.model.type.RDFDatatype;

import java.util.Objects;

import ai.ontopic.bi.reformulation.cluster.Cluster;
import ai.ontopic.bi.reformulation.cluster.ClusterEntry;
import ai.ontopic.bi.reformulation.cluster.ClusterSummary;
import ai.ontopic.bi.reformulation.usage.DataPropertyUsage;
import ai.ontopic.bi.reformulation.usage.ReformulationNode;

import org.apache.commons.rdf.api.IRI;

/**
 * A data property usage of a cluster
 *
 *
 * Immutable
 *
 */
public final class ReformulationRule implements DataPropertyUsage {
    /**
     * the datatype of this rule
     */
    private final RDFDatatype datatype;
    /**
     * The triple type associated with this cluster
     */
    private final ClusterEntry tripleType;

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
     * The cluster this datatype belongs to as a "from"
     */
    private final Cluster subjectType;
    /**
     * the predicate of this triple
     */
    private final IRI predicateIri;
    /**
     * Stored exactly as given to the constructor and returned by isRdfTypeRule.
     */
    private final boolean isRdfTypeRule;

    /**
     * Set equality ignores order, so two rules whose constants were added in different orders
     * still compare equal.
     */
    private final ImmutableSet<RDFLiteralConstant> literalConstants;

    /**
     * The constructor is protected and stores every argument as given, without null checks. A null
     * field is still handled by equals and hashCode, since both go through Objects.
     */
    protected ReformulationRule(Cluster subjectType, IRI predicateIri, RDFDatatype datatype, ClusterEntry tripleType, IQ query, ImmutableSet<RDFLiteralConstant> literalConstants,
                                ReformulationNode parentRule, ClusterSummary classType, boolean isRdfTypeRule) {
        this.subjectType = subjectType;
        this.predicateIri = predicateIri;
        this.datatype = datatype;
        this.tripleType = tripleType;
        this.query = query;
        this.literalConstants = literalConstants;
        this.parentRule = parentRule;
        this.classType = classType;
        this.isRdfTypeRule = isRdfTypeRule;
    }

    @Override
    public ReformulationNode getParentRule() {
        return parentRule;
    }

    @Override
    public IRI getPredicateIri() {
        return predicateIri;
    }

    @Override
    public boolean isRdfTypeRule() {
        return isRdfTypeRule;
    }

    @Override
    public ClusterEntry getTripleType() {
        return tripleType;
    }


    @Override
    public IQ getQuery() {  return  query ;

    }

    @Override
    public ClusterSummary getClassType() {
        return classType;
    }

    @Override
    public Cluster getSubjectType() {
        return subjectType;
    }

    @Override
    public RDFDatatype getDatatype() {
        return datatype;
    }

    @Override
    public ImmutableSet<RDFLiteralConstant> getLiteralConstants() {
        return literalConstants;
    }

    @Override
    public boolean isLiteralRule() {
        return isRdfTypeRule;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReformulationRule that = (ReformulationRule) o;

        // The primitive flag is compared first as the cheapest check. The remaining fields go
        // through Objects.equals, which treats two null fields as equal.
        if (isRdfTypeRule != that.isRdfTypeRule) return false;
        if (!Objects.equals(datatype, that.datatype)) return false;
        if (!Objects.equals(tripleType, that.tripleType)) return false;
        if (!Objects.equals(query, that.query)) return false;
        if (!Objects.equals(parentRule, that.parentRule)) return false;
        if (!Objects.equals(classType, that.classType)) return false;
        if (!Objects.equals(subjectType, that.subjectType)) return false;
        if (!Objects.equals(predicateIri, that.predicateIri)) return false;
        // Compares with set semantics (see literalConstants), while the other fields use their own
        // equals methods.
        return Objects.equals(literalConstants, that.literalConstants);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the nine fields that equals compares, so equal rules always produce equal
        // hash codes.
        return Objects.hash(datatype, tripleType, query, parentRule, classType, subjectType, predicateIri, isRdfTypeRule, literalConstants);
    }
}
