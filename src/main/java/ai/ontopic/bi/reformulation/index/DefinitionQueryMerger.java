/*
 * A query merger that replaces each intensional data node with one of two fixed definitions: one
 * for rdf:type triples and one for every other property. Each call to createTransformer builds a
 * fresh DefinitionSelectingTransformer. That transformer gets a variable generator seeded with the
 * query's known variables, so the variables it introduces do not clash with existing ones. The
 * transformer reads the definitions and core singletons straight from this merger. The nested
 * MergingTransformer lets it extend the superclass's protected transformer type.
 */
package ai.ontopic.bi.reformulation.index;

import com.google.common.collect.ImmutableSet;

import it.unibz.inf.ontop.injection.CoreSingletons;
import it.unibz.inf.ontop.injection.IntermediateQueryFactory;
import it.unibz.inf.ontop.injection.QueryTransformerFactory;
import it.unibz.inf.ontop.iq.IQ;
import it.unibz.inf.ontop.iq.optimizer.impl.AbstractIntensionalQueryMerger;
import it.unibz.inf.ontop.model.atom.AtomFactory;
import it.unibz.inf.ontop.model.term.Variable;
import it.unibz.inf.ontop.substitution.SubstitutionFactory;
import it.unibz.inf.ontop.utils.CoreUtilsFactory;
import it.unibz.inf.ontop.utils.VariableGenerator;

public final class DefinitionQueryMerger extends AbstractIntensionalQueryMerger {



    /**
     * Package-visible rather than private because DefinitionSelectingTransformer reads these three
     * fields directly.
     */
    final IQ rdfTypeDefinition;
    final IQ propertyDefinition;
    final CoreSingletons coreSingletons;
    private final CoreUtilsFactory utilsFactory;


    protected DefinitionQueryMerger(
                                  IQ rdfTypeDefinition, IQ propertyDefinition,
                                  CoreSingletons coreSingletons) {
        // Only the IQ factory goes to the superclass; the other factories reach the transformer
        // through coreSingletons.
        super(coreSingletons.getIQFactory());
        this.rdfTypeDefinition = rdfTypeDefinition;
        this.propertyDefinition = propertyDefinition;
        this.utilsFactory = coreSingletons.getCoreUtilsFactory();
        this.coreSingletons = coreSingletons;
    }

    @Override
    protected AbstractIntensionalQueryMerger.QueryMergingTransformer createTransformer(ImmutableSet<Variable> knownVariables) {
        // A new transformer, with its own generator, is made per call, so no variable-generation
        // state carries over between merges.
        return new DefinitionSelectingTransformer(
                this,
                utilsFactory.createVariableGenerator(knownVariables)
        );
    }

    /**
     * Ontop 5.1.2 declares QueryMergingTransformer protected, so only code inside a merger
     * subclass can extend it: DefinitionSelectingTransformer extends it through this class.
     */
    abstract static class MergingTransformer extends AbstractIntensionalQueryMerger.QueryMergingTransformer {
        MergingTransformer(VariableGenerator variableGenerator, IntermediateQueryFactory iqFactory,
                           SubstitutionFactory substitutionFactory, AtomFactory atomFactory,
                           QueryTransformerFactory transformerFactory) {
            // Forwards the factories unchanged; it exists only as an extension point reachable
            // from this package.
            super(variableGenerator, iqFactory, substitutionFactory, atomFactory, transformerFactory);
        }
    }
}
