package ai.ontopic.server.models;

/**
 * Each value matches one EndpointStatus factory; update_failed keeps a deployed version, failed
 * does not.
 */
public enum EndpointStatus$State {

    ready,
    updating,
    initializing,
    update_failed,
    failed
}
