/*
 * Immutable snapshot of an endpoint's deployment state. Each static factory fixes which of the two
 * version numbers and the failure message are filled for its state. Callers read the state first
 * to know which nullable getters carry data.
 */
package ai.ontopic.server.models;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class EndpointStatus {

    private final State state;
    private final @Nullable Long deployedVersion;
    private final @Nullable Long underDeploymentVersion;
    private final @Nullable String failureMessage;

    public static EndpointStatus success(@Nonnull Long deployedVersion) {
        return new EndpointStatus(State.ready, deployedVersion, null,null);
    }

    /**
     * A failure with no version ever deployed yields state failed, with both versions null.
     */
    public static EndpointStatus failure(@Nonnull String failureMessage) {
        return new EndpointStatus(State.failed, null, null,failureMessage);
     }

    /**
     * A failure that still has a deployed version yields update_failed instead, and the earlier
     * version stays reported as deployed.
     */
    public static EndpointStatus failure(@Nonnull String failureMessage, @Nonnull Long deployedVersion) {
        return new EndpointStatus(State.update_failed, deployedVersion, null,failureMessage);
    }

    /**
     * Both versions are kept while a new one rolls out: updating(3L, 4L) gives state updating,
     * deployed 3, under deployment 4 and no message.
     */
    public static EndpointStatus updating(@Nonnull Long deployedVersion, @Nonnull Long underDeploymentVersion) {
        return new EndpointStatus(State.updating, deployedVersion, underDeploymentVersion,null);
    }

    /**
     * With nothing deployed yet, only the version being deployed is set.
     */
    public static EndpointStatus initializing(@Nonnull Long underDeploymentVersion) {
        return new EndpointStatus(State.initializing, null, underDeploymentVersion,null);
    }

    public EndpointStatus(State state,
                          @Nullable Long deployedVersion,
                          @Nullable Long underDeploymentVersion,
                          @Nullable String failureMessage) {
        this.state = state;
        this.deployedVersion = deployedVersion;
        this.underDeploymentVersion = underDeploymentVersion;
        this.failureMessage = failureMessage;
    }

    public State getState() {
        return this.state;
    }

    public @Nullable Long getDeployedVersion() {
        return this.deployedVersion;
    }

    public @Nullable Long getUnderDeploymentVersion() {
        return this.underDeploymentVersion;
    }

    public @Nullable String getFailureMessage() {
        return this.failureMessage;
    }

    public enum State {

        ready,
        updating,
        initializing,
        update_failed,
        failed
    }
}
