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
     * Builds the trees of the usages of the property iri, used from the class originalIri on the
     * walk that started at rootIri. Each tree is keyed by the set of variables it projects.
     */
    ImmutableMap<ImmutableSet<Variable>, IQTree> extract(IRI rootIri, IRI originalIri, IRI iri, ImmutableSet<? extends PropertyUsage> propertyUsages, Variable idVariable, ImmutableList<String> ownerId, int currentDepth, int depth, ConcurrentHashMap<Variable, VariableDefinition> variableDefinitionMap, Multimap<Variable, IRI> variableClassTypeMap, SemanticIndexInterface index, Map<String, String> prefixes, ImmutableSet<String> ignoredLanguages, HashSet<String> ignoredColumns, ShortNames shortNames);
}
