package ai.ontopic.bi.reformulation.extract;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;

import it.unibz.inf.ontop.iq.IQTree;
import it.unibz.inf.ontop.model.term.Variable;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ai.ontopic.bi.reformulation.shortnames.ShortNames;
import ai.ontopic.bi.reformulation.usage.PropertyUsage;
import ai.ontopic.bi.reformulation.usage.SemanticIndexInterface;

import org.apache.commons.rdf.api.IRI;

public interface ViewExtractor {

    /**
     * Builds the trees of the view viewIri, starting from rootClass and rootProperty. Each tree is
     * keyed by the set of variables it projects.
     */
    ImmutableMap<ImmutableSet<Variable>, IQTree> extract(IRI viewIri, IRI rootClass, IRI rootProperty, ImmutableSet<? extends PropertyUsage> rootPropertyUsages, Variable mainVariable, ImmutableList<String> columns, int offset, int limit, ConcurrentHashMap<Variable, VariableDefinition> varNames, Multimap<Variable, IRI> variableIris, SemanticIndexInterface semanticIndexMetadataLookup, Map<String, String> producedVariables, ImmutableSet<String> functionPrefixes, HashSet<String> constants, ShortNames shortNames);
}
