/*
 * Cluster backed by an Ontop IRI template function symbol, whose string form is read from that
 * symbol. Two template clusters are compatible unless the evaluator proves that the templates,
 * each filled with its own fresh variables, never give equal terms. Any other kind of cluster is
 * asked in turn, so IRI-set and wildcard clusters decide the mixed cases. Equality and hashing
 * follow the symbol alone.
 */
package ai.ontopic.bi.reformulation.clusterimpl;

import ai.ontopic.bi.reformulation.cluster.Cluster;
import ai.ontopic.bi.reformulation.cluster.TemplateCluster;

import com.google.common.collect.ImmutableSet;

import it.unibz.inf.ontop.injection.CoreSingletons;
import it.unibz.inf.ontop.model.term.ImmutableExpression;
import it.unibz.inf.ontop.model.term.TermFactory;
import it.unibz.inf.ontop.model.term.functionsymbol.db.ObjectStringTemplateFunctionSymbol;
import it.unibz.inf.ontop.utils.ImmutableCollectors;
import it.unibz.inf.ontop.utils.VariableGenerator;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.IntStream;

public final class TemplateClusterImpl implements TemplateCluster {
    private final ObjectStringTemplateFunctionSymbol symbol;

    public TemplateClusterImpl(ObjectStringTemplateFunctionSymbol symbol) {
        this.symbol = symbol;
    }

    @Override
    public final String template() {
        // The template string is not stored separately; it always comes from the symbol.
        return symbol.getTemplate();
    }

    @Override
    public final ObjectStringTemplateFunctionSymbol symbol() {
        return symbol;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TemplateClusterImpl that = (TemplateClusterImpl) o;
        return symbol.equals(that.symbol);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(symbol);
    }

    /**
     * The result is true when the evaluation gives TRUE or stays undetermined; only a definite
     * FALSE makes two templates incompatible.
     */
    @Override
    public final boolean compatibleWith(Cluster other, CoreSingletons singletons) {
        if (other instanceof TemplateCluster) {
            TemplateCluster otherTemplate = (TemplateCluster) other;

            ObjectStringTemplateFunctionSymbol otherSymbol = otherTemplate.symbol();

            TermFactory termFactory = singletons.getTermFactory();
            // One generator feeds both sides, so the two templates receive distinct variables and
            // neither side's arguments are tied to the other's.
            VariableGenerator variableGenerator = singletons.getCoreUtilsFactory()
                    .createVariableGenerator(ImmutableSet.of());

            // Unlike matchesTemplate in the IRI-set cluster, both sides here are bare template
            // terms with no RDF term type attached.
            ImmutableExpression expression = termFactory.getStrictEquality(
                    termFactory.getImmutableFunctionalTerm(
                            symbol,
                            IntStream.range(0, symbol.getArity())
                                    .mapToObj(i -> variableGenerator.generateNewVariable()).collect(ImmutableCollectors.toList())
                    ),
                    termFactory.getImmutableFunctionalTerm(
                            otherSymbol,
                            IntStream.range(0, otherSymbol.getArity())
                                    .mapToObj(i -> variableGenerator.generateNewVariable()).collect(ImmutableCollectors.toList())
                    )
            );
            Optional<ImmutableExpression.Evaluation.BooleanValue> value = expression
                    .evaluate2VL(termFactory.createDummyVariableNullability(expression))
                    .getValue();
            // Compatible unless the two templates can never produce the same term
            return value.filter(x -> x.equals(ImmutableExpression.Evaluation.BooleanValue.FALSE)).isEmpty();
        }
        else {
            // Mixed cases are passed to the other cluster with the arguments swapped. This
            // terminates only because the IRI-set and wildcard implementations answer a template
            // directly; a new cluster kind that delegated back would recurse without end.
            return other.compatibleWith(this, singletons);
        }
    }

    /**
     * Runs the same equality test as the template branch of compatibleWith, given only the other
     * symbol, and again counts an undetermined result as a match.
     */
    private boolean matchesSymbol(ObjectStringTemplateFunctionSymbol otherSymbol, CoreSingletons singletons) {
        TermFactory termFactory = singletons.getTermFactory();
        VariableGenerator variableGenerator = singletons.getCoreUtilsFactory()
                .createVariableGenerator(ImmutableSet.of());

        ImmutableExpression expression = termFactory.getStrictEquality(
                termFactory.getImmutableFunctionalTerm(
                        symbol,
                        IntStream.range(0, symbol.getArity())
                                .mapToObj(i -> variableGenerator.generateNewVariable()).collect(ImmutableCollectors.toList())
                ),
                termFactory.getImmutableFunctionalTerm(
                        otherSymbol,
                        IntStream.range(0, otherSymbol.getArity())
                                .mapToObj(i -> variableGenerator.generateNewVariable()).collect(ImmutableCollectors.toList())
                )
        );
        Optional<ImmutableExpression.Evaluation.BooleanValue> value = expression
                .evaluate2VL(termFactory.createDummyVariableNullability(expression))
                .getValue();
        return value.filter(x -> x.equals(ImmutableExpression.Evaluation.BooleanValue.FALSE)).isEmpty();
    }
}
