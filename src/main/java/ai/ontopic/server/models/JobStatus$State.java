package ai.ontopic.server.models;

/**
 * Materialization jobs go from waiting to started, then to done or failed.
 */
public enum JobStatus$State {

    waiting,
    started,
    done,
    failed
}
