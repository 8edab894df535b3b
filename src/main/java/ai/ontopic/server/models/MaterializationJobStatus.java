/*
 * Read-only status of a materialization job, built by MaterializationJob.getStatus. It adds the
 * project id, output file, start time and run duration to the common job fields.
 */
package ai.ontopic.server.models;

import java.time.ZonedDateTime;

import javax.annotation.Nullable;

public class MaterializationJobStatus extends JobStatus {

    private final String projectId;
    /**
     * Null unless the job is done, because getStatus withholds the file in every other state.
     */
    private final @Nullable String generatedFile;
    private final ZonedDateTime startDateTime;
    /**
     * Null until the job has been declared done or failed.
     */
    private final @Nullable Long durationInMilliseconds;

    /**
     * The project id may be null for jobs created without a project.
     */
    public MaterializationJobStatus(JobStatus.State state,
                                    String jobId,
                                    @Nullable String projectId,
                                    @Nullable String generatedFile,
                                    @Nullable String errorMessage,
                                    ZonedDateTime startDateTime,
                                    @Nullable Long durationInMilliseconds) {
        super(state, jobId, errorMessage);
        this.projectId = projectId;
        this.generatedFile = generatedFile;
        this.startDateTime = startDateTime;
        this.durationInMilliseconds = durationInMilliseconds;
    }

    public @Nullable String getGeneratedFile() {
        return this.generatedFile;
    }

    public ZonedDateTime getStartDateTime() {
        return this.startDateTime;
    }

    public @Nullable Long getDurationInMilliseconds() {
        return this.durationInMilliseconds;
    }

    public String getProjectId() { return this.projectId; }
}
