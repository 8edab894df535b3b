package ai.ontopic.bi.injection;

import ai.ontopic.bi.reformulation.api.QueryEngine;
import ai.ontopic.bi.reformulation.api.ReformulationSession;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import it.unibz.inf.ontop.injection.OntopSQLOWLAPIConfiguration;
import it.unibz.inf.ontop.injection.impl.BIConnectorConfigurationImpl;
import it.unibz.inf.ontop.exception.OBDASpecificationException;
import it.unibz.inf.ontop.spec.OBDASpecification;

import java.util.Map;

/**
 * Configuration for a BI connector SQL endpoint.
 * <p>
 * For creating this configuration, see {@link BIConnectorConfigurationBuilder}.
 */
public interface BIConnectorConfiguration extends OntopSQLOWLAPIConfiguration {


    /**
     * Returns a QueryEngine for one SQL query in the given session. The flags, the limit and the
     * alias, table and column maps are passed in per call and are not part of the configuration.
     */
    QueryEngine loadSQLProcessor(String query, boolean includingOntop, boolean orderBy, boolean priority, int limit, ImmutableMap<String, String> alreadyLoadedAliases, ImmutableMap<String, ImmutableMap<String, ImmutableSet<String>>> tablesSenstaive, Map<String, String> tableNames,  Map<String, Map<String,String>> columnsMap, boolean verbos, ReformulationSession session) ;

    OBDASpecification loadOBDASpecification() throws OBDASpecificationException;

    @Override
    BIConnectorSettings getSettings();

    /**
     * Each call returns a new builder. The self type is a wildcard, so chained setters return the
     * builder interface.
     */
    static BIConnectorConfigurationBuilder<?> defaultBuilder() {
        return new BIConnectorConfigurationImpl.BuilderImpl<>();
    }
}
