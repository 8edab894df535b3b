/*
 * Holds one extracted view: the IRI it stands for, the lens defining its rows, and for each
 * variable any number of (IRI, string) pairs bound to it. Values are set once by the constructor
 * and read through getters.
 */
package ai.ontopic.bi.reformulation.extract;

import com.google.common.collect.ImmutableMultimap;

import it.unibz.inf.ontop.dbschema.Lens;
import it.unibz.inf.ontop.model.term.Variable;

import org.apache.commons.rdf.api.IRI;
import org.javatuples.Pair;

final class TypedView {

    IRI iri;
    private Lens lens;
    ImmutableMultimap<Variable, Pair<IRI, String>> bindings;
    private ViewFactory owner;

    public TypedView(ViewFactory owner, IRI iri, Lens lens, ImmutableMultimap<Variable, Pair<IRI, String>> bindings) {
        this.owner = owner;
        this.iri = iri;
        this.lens = lens;
        this.bindings = bindings;
    }

    public final IRI getIri() {
        return iri;
    }

    public final Lens getLens() {
        return lens;
    }

    public final ImmutableMultimap<Variable, Pair<IRI, String>> getBindings() {
        return bindings;
    }
}
