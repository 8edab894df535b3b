/*
 * Cluster made of an explicit set of IRIs and blank nodes. Restriction and template compatibility
 * both rest on matchesTemplate, which turns each member into an Ontop object constant and asks the
 * evaluator whether that constant could equal the template. Against another IRI set, the test is
 * plain set overlap. Equality and hashing depend only on the member set.
 */
package ai.ontopic.bi.reformulation.clusterimpl;

import ai.ontopic.bi.reformulation.cluster.AnyCluster;
import ai.ontopic.bi.reformulation.cluster.Cluster;
import ai.ontopic.bi.reformulation.cluster.IriSetCluster;
import ai.ontopic.bi.reformulation.cluster.TemplateCluster;

import com.google.common.collect.ImmutableSet;

import it.unibz.inf.ontop.injection.CoreSingletons;
import it.unibz.inf.ontop.model.term.ImmutableExpression;
import it.unibz.inf.ontop.model.term.ObjectConstant;
import it.unibz.inf.ontop.model.term.TermFactory;
import it.unibz.inf.ontop.model.term.functionsymbol.db.ObjectStringTemplateFunctionSymbol;
import it.unibz.inf.ontop.utils.ImmutableCollectors;
import it.unibz.inf.ontop.utils.VariableGenerator;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.IntStream;

import org.apache.commons.rdf.api.BlankNodeOrIRI;
import org.apache.commons.rdf.api.IRI;
import org.apache.commons.rdf.rdf4j.RDF4JBlankNode;

public final class IriSetClusterImpl implements IriSetCluster {
    private final ImmutableSet<BlankNodeOrIRI> iris;

    public IriSetClusterImpl(ImmutableSet<BlankNodeOrIRI> iris) {
        this.iris = iris;
    }

    @Override
    public final ImmutableSet<BlankNodeOrIRI> iris() {
        return iris;
    }

    @Override
    public final Optional<IriSetCluster> restrictTo(TemplateCluster template, CoreSingletons singletons) {
        TermFactory termFactory = singletons.getTermFactory();

        ImmutableSet<BlankNodeOrIRI> filtered = iris.stream()
                .filter(iri -> matchesTemplate(template.symbol(), toObjectConstant(iri, termFactory), singletons))
                .collect(ImmutableSet.toImmutableSet());

        if (filtered.isEmpty()) {
            return Optional.empty();
        }
        else if (filtered.equals(iris)) {
            return Optional.of(this);
        }
        else {
            return Optional.of(new IriSetClusterImpl(filtered));
        }
    }

    /**
     * IRIs become IRI constants. Anything else is taken to be an RDF4J blank node and becomes a
     * blank-node constant carrying its identifier, so a blank node from another RDF implementation
     * fails the cast with a ClassCastException.
     */
    private static ObjectConstant toObjectConstant(BlankNodeOrIRI node, TermFactory tf) {
        return node instanceof IRI
                ? tf.getConstantIRI((IRI)node)
                : tf.getConstantBNode(((RDF4JBlankNode)node).asValue().getID());
    }

    /**
     * Builds a strict equality between the constant and an RDF term, then evaluates it in
     * two-valued logic. The RDF term's lexical part is the template applied to one fresh variable
     * per argument, and its type is the constant's own term type.
     */
    private static boolean matchesTemplate(ObjectStringTemplateFunctionSymbol symbol, ObjectConstant iri, CoreSingletons singletons) {
        TermFactory termFactory = singletons.getTermFactory();
        // The new generator starts with no known variables, so each call gets its own fresh
        // variables.
        VariableGenerator variableGenerator = singletons.getCoreUtilsFactory().createVariableGenerator(ImmutableSet.of());
        ImmutableExpression expression = termFactory.getStrictEquality(
                iri,
                termFactory.getRDFFunctionalTerm(
                        termFactory.getImmutableFunctionalTerm(
                                symbol,
                                IntStream.range(0, symbol.getArity()).mapToObj(i -> variableGenerator.generateNewVariable()).collect(ImmutableCollectors.toList())
                        ),
                        termFactory.getRDFTermTypeConstant(iri.getType())
                )
        );
        Optional<ImmutableExpression.Evaluation.BooleanValue> value = expression
                .evaluate2VL(termFactory.createDummyVariableNullability(expression))
                .getValue();
        // The constant may match unless the equality is known to be false
        return value.filter(x -> x.equals(ImmutableExpression.Evaluation.BooleanValue.FALSE)).isEmpty();
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IriSetClusterImpl iriSet = (IriSetClusterImpl) o;
        return iris.equals(iriSet.iris);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(iris);
    }

    /**
     * Against a template, the result is true when at least one member might match it. An empty
     * member set is therefore never compatible with a template or with another IRI set.
     */
    @Override
    public final boolean compatibleWith(Cluster other, CoreSingletons singletons) {
        if (other instanceof AnyCluster) {
            return true;
        }
        else if (other instanceof TemplateCluster) {
            TemplateCluster template = (TemplateCluster) other;
            TermFactory termFactory = singletons.getTermFactory();
            return iris.stream().anyMatch(iri -> matchesTemplate(template.symbol(), toObjectConstant(iri, termFactory), singletons));
        }
        else if (other instanceof IriSetCluster) {
            ImmutableSet<BlankNodeOrIRI> otherIris = ((IriSetCluster)other).iris();
            // Any shared member is enough: {x, y} and {y, z} are compatible through y.
            return otherIris.stream().anyMatch(iris::contains);
        }
        else {
            // Any other cluster kind is rejected with an unchecked exception rather than answered.
            throw new RuntimeException("Unexpected other cluster for compatibility test: "+other.getClass());
        }
    }

    private boolean anyIriMatches(TemplateCluster template, CoreSingletons singletons) {
        TermFactory termFactory = singletons.getTermFactory();
        return iris.stream().anyMatch(iri ->
                matchesTemplate(template.symbol(), toObjectConstant(iri, termFactory), singletons)
        );
    }
}
