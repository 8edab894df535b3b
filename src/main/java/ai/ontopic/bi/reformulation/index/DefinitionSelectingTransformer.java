/*
 * Picks the definition that DefinitionQueryMerger substitutes for each intensional data node. It
 * reads the property IRI from the node's RDF atom. It returns the merger's rdf:type definition
 * when that IRI is rdf:type, and the property definition for any other IRI. A node whose predicate
 * is not an RDF atom predicate, or whose property IRI cannot be read, raises
 * IllegalArgumentException. The no-definition hook raises IllegalStateException.
 */
package ai.ontopic.bi.reformulation.index;

import it.unibz.inf.ontop.iq.IQ;
import it.unibz.inf.ontop.iq.IQTree;
import it.unibz.inf.ontop.iq.node.IntensionalDataNode;
import it.unibz.inf.ontop.iq.optimizer.impl.AbstractIntensionalQueryMerger;
import it.unibz.inf.ontop.model.atom.AtomPredicate;
import it.unibz.inf.ontop.model.atom.DataAtom;
import it.unibz.inf.ontop.model.atom.RDFAtomPredicate;
import it.unibz.inf.ontop.model.vocabulary.RDF;
import it.unibz.inf.ontop.utils.VariableGenerator;

import java.util.Optional;

import org.apache.commons.rdf.api.IRI;

public final class DefinitionSelectingTransformer extends DefinitionQueryMerger.MergingTransformer {

    /**
     * Source of both candidate definitions and of the core singletons; assigned once, in the
     * constructor.
     */
    private DefinitionQueryMerger merger;

    protected DefinitionSelectingTransformer(           DefinitionQueryMerger merger,
                                         VariableGenerator variableGenerator) {
        // Every factory comes from the merger's core singletons, so the transformer and merger
        // share them.
        super(
             variableGenerator, merger.coreSingletons.getIQFactory(),
                merger.coreSingletons.getSubstitutionFactory(),
                merger.coreSingletons.getAtomFactory(),
                merger.coreSingletons.getQueryTransformerFactory());
        this.merger = merger;
    }


    @Override
    protected Optional<IQ> getDefinition(IntensionalDataNode intensionalDataNode) {
        DataAtom<AtomPredicate> projectionAtom = intensionalDataNode.getProjectionAtom();

         // An empty Optional at either step means the node has no RDF predicate or no readable
         // property IRI, and the node is rejected with an exception.
         IRI iri = Optional.of(projectionAtom.getPredicate())
                 .filter(p -> p instanceof RDFAtomPredicate)
                 .map(p -> (RDFAtomPredicate) p)
                .flatMap(p -> p.getPropertyIRI(projectionAtom.getArguments()))
                 .orElseThrow(() -> new IllegalArgumentException("The intensional data node was expecting to have a constant property"));
        // Always non-empty, so the superclass never needs handleIntensionalWithoutDefinition for
        // nodes that pass the IRI check. For example, rdf:type selects rdfTypeDefinition, and any
        // other IRI selects propertyDefinition.
        return Optional.of(
                iri.equals(RDF.TYPE)
                ? this.merger.rdfTypeDefinition
               : this.merger.propertyDefinition);
        }


    @Override
    protected IQTree handleIntensionalWithoutDefinition(IntensionalDataNode node) {
        throw new IllegalStateException("All the intensional data nodes here are expected to have a definition");
    }
}
