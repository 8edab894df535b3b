/*
 * JPA entity recording one materialization job and its lifecycle. init creates it in state waiting
 * with the current time. declareAsStarted, declareAsDone or declareAsFailed then move it on, and
 * the last two also record how long it ran. Its user, group and role lists form an access policy
 * that authorizeUser checks. getStatus copies the entity into a read-only
 * MaterializationJobStatus.
 */
package ai.ontopic.server.models;

import ai.ontopic.server.configuration.EndpointConfiguration;
import ai.ontopic.server.configuration.UserInfo;

import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

@Entity
@Table(indexes = {
        @Index( name = "startDateTime", columnList = "startDateTime"),
        @Index( name = "projectId", columnList = "projectId") })
public class MaterializationJob {

    // Each list is stored as an element collection; when all three are empty the job is open to
    // everyone, both here and in the repository queries.
    @ElementCollection
    private final List<String> users;
    @ElementCollection
    private final List<String> groups;
    @ElementCollection
    private final List<String> roles;
    private ZonedDateTime startDateTime;
    // Null until the job is declared done or failed.
    private Long durationInMilliseconds;
    @Id
    private String id;
    // URI string of the output, recorded when the job starts.
    private String generatedFile;
    @Lob @Column
    private String errorMessage;
    private String projectId;
    private JobStatus.State state;

    // No-argument constructor for JPA; it starts with empty, mutable policy lists.
    public MaterializationJob() {
        this.users = new ArrayList<>();
        this.roles = new ArrayList<>();
        this.groups = new ArrayList<>();
    }

    public MaterializationJob(String id,
                              @Nullable String projectId,
                              JobStatus.State state,
                              ZonedDateTime startDateTime) {
        // Chaining to the no-argument constructor gives the job empty policy lists, so every user
        // may read it.
        this();
        this.id = id;
        this.projectId = projectId;
        this.state = state;
        this.startDateTime = startDateTime;
    }

    public MaterializationJob(String id,
                              @Nullable String projectId,
                              EndpointConfiguration.EndpointAccessPolicy policy,
                              JobStatus.State state,
                              ZonedDateTime startDateTime) {
        this.id = id;
        this.users = policy.users;
        this.roles = policy.roles;
        this.groups = policy.groups;
        this.state = state;
        this.startDateTime = startDateTime;
        this.projectId = projectId;
    }

    public static MaterializationJob init (String id,
                                           @Nullable String projectId,
                                           EndpointConfiguration.EndpointAccessPolicy policy) {
        return new MaterializationJob(id, projectId, policy, JobStatus.State.waiting, ZonedDateTime.now());
    }

    public static MaterializationJob init (String id,
                                           @Nullable String projectId) {
        return new MaterializationJob(id, projectId, JobStatus.State.waiting, ZonedDateTime.now());
    }

    // The generated file is exposed only in state done; in every other state the status carries
    // null, even though a URI was already recorded at start.
    public MaterializationJobStatus getStatus() {
        return new MaterializationJobStatus(this.state,
                this.id,
                this.projectId,
                this.state == JobStatus.State.done ? this.generatedFile : null,
                this.errorMessage,
                this.startDateTime,
                this.durationInMilliseconds);
    }

    public String getId() {
        return this.id;
    }

    public void declareAsStarted(URI uri) {
        this.state = JobStatus.State.started;
        this.generatedFile = uri.toString();
    }

    public void declareAsFailed(String errorMessage) {
        this.state = JobStatus.State.failed;
        this.errorMessage = errorMessage;
        // Elapsed time from startDateTime to now in whole milliseconds: a start at 10:00:00.000
        // that fails at 10:00:02.500 records 2500.
        this.durationInMilliseconds = this.startDateTime.until(ZonedDateTime.now(), ChronoUnit.MILLIS);
    }

    public void declareAsDone() {
        this.state = JobStatus.State.done;
        this.durationInMilliseconds = this.startDateTime.until(ZonedDateTime.now(), ChronoUnit.MILLIS);
    }

    public ZonedDateTime getStartDateTime() {
        return this.startDateTime;
    }

    public boolean authorizeUser(UserInfo info) {
        if (this.users.isEmpty() && this.roles.isEmpty() && this.groups.isEmpty()) {
            // when no access policy is defined for a materialization job, it is accessible to all users
            return true;
        }
        // Otherwise the user must match one of the listed users, roles or groups, as decided by
        // the shared policy check.
        return EndpointConfiguration.EndpointAccessPolicy.authorizeUser(info, this.users, this.roles, this.groups);
    }

    // Turns the stored URI into a path. For an s3 URI it returns only the URI's path component;
    // any other URI is converted to a filesystem path. Returns null before the job has started,
    // and a malformed stored string raises an unchecked exception.
    public @Nullable String getGeneratedFileURLPath() {
        if (this.generatedFile == null) {
            return null;
        }
        try {
            URI uri;
            if ((uri = new URI(this.generatedFile)).getScheme().equals("s3")) {
                return uri.getPath();
            } else {
                return Path.of(uri).toString();
            }
        } catch (URISyntaxException e) {
            throw new RuntimeException("Invalid local file URI: " + this.generatedFile);
        }
    }

    public boolean isDone() {
        if (this.state == JobStatus.State.done) {
            return true;
        } else {
            return false;
        }
    }

}
