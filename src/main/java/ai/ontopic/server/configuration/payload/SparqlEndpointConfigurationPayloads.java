/*
 * Payload set for a SPARQL endpoint that can also be turned, together with the endpoint's
 * settings, into an Ontop SQL OWL API configuration.
 */
package ai.ontopic.server.configuration.payload;

import ai.ontopic.server.configuration.SparqlEndpointConfiguration;

import it.unibz.inf.ontop.injection.OntopSQLOWLAPIConfiguration;

public interface SparqlEndpointConfigurationPayloads extends EndpointConfigurationPayloads {
    OntopSQLOWLAPIConfiguration toOntopConfiguration(SparqlEndpointConfiguration configuration);
}
