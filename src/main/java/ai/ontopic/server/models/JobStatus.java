/*
 * Base status record for a job, holding its state, job id and optional error message. The
 * protected constructor sets them once, so instances come only from subclasses or from this
 * package.
 */
package ai.ontopic.server.models;

import javax.annotation.Nullable;

public class JobStatus {

    private final State state;
    private final String jobId;
    private final @Nullable String errorMessage;

    protected JobStatus(State state,
                        String jobId,
                        @Nullable String errorMessage) {
        this.state = state;
        this.jobId = jobId;
        this.errorMessage = errorMessage;
    }

    public State getState() {
        return this.state;
    }

    public String getJobId() {
        return this.jobId;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    /**
     * Job lifecycle states; a MaterializationJob created by init begins in waiting.
     */
    public enum State {

        waiting,
        started,
        done,
        failed
    }
}
