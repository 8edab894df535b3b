package ai.ontopic.server.manager;

import ai.ontopic.server.configuration.EndpointConfiguration;

/**
 * Interface implemented by endpoints. Used by the manager class.
 */
public interface Endpoint extends AutoCloseable {

  /**
   * Retrieves the endpoint configuration
   *
   * @return the configuration of the endpoint
   */
  EndpointConfiguration getEndpointConfiguration();

  /**
   * Closes the connections for the endpoint
   */
  @Override
  void close();
}
