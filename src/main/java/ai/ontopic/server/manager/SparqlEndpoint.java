/*
 * Wraps an Ontop repository as a managed endpoint. The inherited SparqlQueryExecutor runs queries
 * on it, and getConnection hands out the repository's connections. close shuts the repository and
 * only prints a failure, so the manager can replace or remove the endpoint without an exception.
 */
package ai.ontopic.server.manager;

import ai.ontopic.server.configuration.EndpointConfiguration;
import ai.ontopic.server.configuration.SparqlEndpointConfiguration;

import it.unibz.inf.ontop.endpoint.processor.SparqlQueryExecutor;
import it.unibz.inf.ontop.rdf4j.repository.OntopRepository;
import it.unibz.inf.ontop.rdf4j.repository.OntopRepositoryConnection;

public class SparqlEndpoint extends SparqlQueryExecutor implements Endpoint {

  private final OntopRepository repository;
  private final SparqlEndpointConfiguration configuration;

  public SparqlEndpoint(OntopRepository repository, SparqlEndpointConfiguration configuration) {
    super(repository);
    this.repository = repository;
    this.configuration = configuration;
  }

  public final OntopRepositoryConnection getConnection() {
    return repository.getConnection();
  }

  private SparqlEndpointConfiguration getConfiguration() {
    return configuration;
  }

  @Override
  public void close() {
    try {
      repository.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public final EndpointConfiguration getEndpointConfiguration() {
    return this.configuration;
  }
}
