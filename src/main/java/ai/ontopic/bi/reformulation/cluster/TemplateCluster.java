/*
 * Cluster described by an IRI template, exposed both as its string and as its function symbol.
 */
package ai.ontopic.bi.reformulation.cluster;

import it.unibz.inf.ontop.model.term.functionsymbol.db.ObjectStringTemplateFunctionSymbol;

public interface TemplateCluster extends Cluster {
    String template();
    ObjectStringTemplateFunctionSymbol symbol();
}
