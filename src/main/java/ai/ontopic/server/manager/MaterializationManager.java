/*
 * Runs RDF materialization jobs. Each request's uploads are copied into a per-job directory under
 * baseDir, and the JSON configuration becomes an Ontop properties file. A job record is saved
 * before a worker on a ten-thread pool launches the Ontop CLI as a child Java process. With local
 * storage the CLI writes straight into the dated output directory; otherwise it writes into a FIFO
 * in the job directory, which a copy task drains into the file storage while the process runs.
 * runningJobs holds the future of every queued or running job and doubles as the lock that keeps a
 * deleted job from being saved again by its worker.
 */
package ai.ontopic.server.manager;

import ai.ontopic.server.configuration.Compression;
import ai.ontopic.server.configuration.EndpointConfiguration;
import ai.ontopic.server.configuration.FileMaterializationConfiguration;
import ai.ontopic.server.configuration.FileStorage;
import ai.ontopic.server.configuration.RDFFormat;
import ai.ontopic.server.configuration.UserInfo;
import ai.ontopic.server.exceptions.Http400Exception;
import ai.ontopic.server.exceptions.Http404Exception;
import ai.ontopic.server.models.MaterializationJob;
import ai.ontopic.server.models.MaterializationJobRepository;
import ai.ontopic.server.models.MaterializationJobStatus;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import it.unibz.inf.ontop.utils.ImmutableCollectors;

import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.SneakyThrows;

import org.apache.commons.io.FilenameUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.web.multipart.MultipartFile;

public class MaterializationManager {

    /**
     * Root of the per-job working directories; each job uses baseDir/jobId for its uploads, its
     * properties file and, with remote storage, its FIFO.
     */
    private final String baseDir;
    /**
     * Directory whose entries are all added to the CLI classpath next to lib-cli; buildClasspath
     * fails when it is missing or is not a directory.
     */
    private final String jdbcRootDir;
    /**
     * Root of the local result tree: with local storage results land in outputDir/date/fileName,
     * and the same path is given to the storage to derive the generated file URI.
     */
    private final String outputDir;
    private final FileStorage fileStorage;
    private final MaterializationJobRepository jobRepository;

    /**
     * Futures of jobs that are queued or running, keyed by job id; a job enters before its worker
     * is scheduled and leaves when it finishes, fails or is deleted. The map object is also the
     * monitor shared by deleteJob and saveUnlessDeleted.
     */
    private final Map<String, Future<?>> runningJobs;
    /**
     * At most ten materializations run at once; further jobs wait in the pool's queue while their
     * records already exist.
     */
    private final ExecutorService jobExecutor;
    /**
     * Unbounded pool for blocking helpers: each running job may need a copy task and two stream
     * readers at the same time, so a bounded pool could leave one of them waiting while the child
     * process stalls.
     */
    private final ExecutorService persistExecutor;

    /**
     * Relative to the server's working directory, and passed to the child process as both the
     * logback and the Spring logging configuration.
     */
    private final String logConfigPath;

    /**
     * Only stores settings and creates the pools; no directory is checked until a job runs.
     */
    public MaterializationManager(String baseDir, String outputDir, String jdbcRootDir, FileStorage fileStorage, MaterializationJobRepository jobRepository) {
        this.baseDir = baseDir;
        this.jdbcRootDir = jdbcRootDir;
        this.fileStorage = fileStorage;
        this.jobRepository = jobRepository;
        runningJobs = new ConcurrentHashMap<>();
        jobExecutor = Executors.newFixedThreadPool(10);
        persistExecutor = Executors.newCachedThreadPool();
        logConfigPath = Path.of("log", "logback-cli.xml").toString();
        this.outputDir = outputDir;
    }

    @SneakyThrows
    public final MaterializationJobStatus getJobStatus(String jobId) {
        return jobRepository.findById(jobId).orElseThrow(Http404Exception::new).getStatus();
    }

    /**
     * Cancels a job if it is still queued or running, then removes its working directory, any
     * generated file and its record; an unknown id is ignored.
     */
    public final void deleteJob(String jobId) {
        Optional<MaterializationJob> jobOptional = jobRepository.findById(jobId);
        if (jobOptional.isEmpty()) {
            return;
        }
        MaterializationJob job = jobOptional.get();
        Future<?> future;
        // Under the lock of saveUnlessDeleted: once the job has left the map, its worker saves it
        // no more, so the deletion below is not undone.
        synchronized (runningJobs) {
            future = runningJobs.remove(jobId);
        }
        if (future != null) {
            // cancel(true) interrupts the worker thread, which the worker notices through
            // Thread.interrupted or process.waitFor and answers by destroying the child process; a
            // task cancelled before it starts never runs.
            future.cancel(true);
            try {
                future.get();
            } catch (InterruptedException | CancellationException | ExecutionException e) {}
        }
        deleteJobDirectory(jobId);
        // The record is read again rather than reusing job, so a generated file path that the
        // worker saved after the first lookup is still found and its file deleted.
        jobRepository.findById(jobId)
                .flatMap(jb -> Optional.ofNullable(jb.getGeneratedFileURLPath()))
                .ifPresent(fileStorage::deleteGeneratedFile);
        // Runs last, after the future has left runningJobs, so saveUnlessDeleted in the worker can
        // no longer write the record back.
        jobRepository.deleteById(jobId);
    }

    /**
     * Accepts a materialization request, prepares its files synchronously and schedules the CLI
     * run, returning the status of the freshly saved job without waiting for the result. format
     * and compression are dereferenced, and r2rmlFile and configFile are read without null checks;
     * the ontology, lenses and database metadata uploads are optional.
     */
    public final MaterializationJobStatus startMaterialization(@Nonnull String fileBasename,
                                                               String projectId,
                                                               @Nonnull RDFFormat format,
                                                               Compression compression,
                                                               MultipartFile configFile,
                                                               MultipartFile r2rmlFile,
                                                               MultipartFile ontologyFile,
                                                               MultipartFile lensesFile,
                                                               MultipartFile dbMetadataFile) {
        String jobId = UUID.randomUUID().toString();
        // Taken at submission, so a job that waits in the queue past midnight still writes into
        // the directory of the day it was requested.
        String today = LocalDate.now().toString();

        // With basename report, the stored name is report-<jobId> followed by the format's and
        // then the compression's extension; the job id keeps the names of concurrent jobs apart.
        String fileNameWithoutExtension = String.format("%s-%s", fileBasename, jobId);
        String fileName = String.format("%s%s%s", fileNameWithoutExtension, format.getExtension(), compression.getExtension());
        // Throws before anything is saved if the configuration cannot be parsed or an upload
        // cannot be copied, so such requests leave no job record.
        Optional<EndpointConfiguration.AccessPolicy> accessPolicy = prepareJobFiles(jobId, configFile, r2rmlFile, ontologyFile, lensesFile, dbMetadataFile, fileName);
        // The job takes the endpoint access policy from the configuration when there is one, and
        // is created without it otherwise.
        MaterializationJob job = accessPolicy
                .flatMap(EndpointConfiguration.AccessPolicy::getEndpointAccessPolicy)
                .map(eap -> MaterializationJob.init(jobId, projectId, eap))
                .orElseGet(() -> MaterializationJob.init(jobId, projectId));
        // Saved before the worker is scheduled, so status queries work at once.
        jobRepository.save(job);
        // Only presence flags reach the worker; the uploads themselves are already copied into the
        // job directory.
        final boolean hasDbMetadata = dbMetadataFile != null;
        final boolean hasLenses = lensesFile != null;
        final boolean hasOntology = ontologyFile != null;

        FutureTask<Void> future = new FutureTask<>(() -> {
            // Final location in the result tree; with remote storage it is the target handed to
            // persistStream.
            Path destinationPath = Path.of(this.outputDir, today, fileName);
            // With remote storage the copy reads from the FIFO that prepareJobFiles created under
            // the full file name.
            Path copySource = fileStorage.isLocal() ? destinationPath : resolveJobPath(jobId, fileName);
            // The CLI output option gets the name without extensions: in the result tree for local
            // storage, in the job directory otherwise.
            Path ontopOutput = fileStorage.isLocal() ? Path.of(this.outputDir, today, fileNameWithoutExtension) : resolveJobPath(jobId, fileNameWithoutExtension);
            try {
                // Any failure from here on goes to the catch block below, which marks the job
                // failed and cleans up.
                fileStorage.createResultDirectory(today);
                // Recorded as started with the URI of its file before the process exists, so
                // deleteJob and the failure path can find and remove a partial file.
                job.declareAsStarted(fileStorage.extractGeneratedFileURI(destinationPath));
                saveUnlessDeleted(job);

                ProcessBuilder builder = new ProcessBuilder();
                // The child process runs the CLI materialize command on the job's r2rml mapping
                // and properties; paths are given with forward slashes whatever the platform.
                ArrayList<String> command = Lists.newArrayList("java",
                        "-cp",
                        // All jars in lib-cli and JDBC drivers in jdbcRootDir are included in the classpath
                        buildClasspath(),
                        String.format("-Dlogback.configurationFile=%s", logConfigPath),
                        String.format("-Dlogging.config=%s", logConfigPath),
                        // Maximum heap size of the Ontop CLI process
                        "-Xmx1g",
                        "--add-opens", "java.base/java.nio=ALL-UNNAMED",
                        "it.unibz.inf.ontop.cli.Ontop",
                        "materialize",
                        "-f", format.toString(),
                        "-m", FilenameUtils.separatorsToUnix(resolveJobPath(jobId, "r2rml").toString()),
                        "-p", FilenameUtils.separatorsToUnix(resolveJobPath(jobId, "properties").toString()),
                        "-o", FilenameUtils.separatorsToUnix(ontopOutput.toString())
                        ,
                        "--compression=" + compression
                );
                // Each optional input is passed only if it was uploaded, under the fixed name it
                // was saved with: -t ontology, -l lenses, -d dbMetadata.
                if (hasOntology) {
                    command.add("-t");
                    command.add(FilenameUtils.separatorsToUnix(resolveJobPath(jobId, "ontology").toString()));
                }
                if (hasLenses) {
                    command.add("-l");
                    command.add(FilenameUtils.separatorsToUnix(resolveJobPath(jobId, "lenses").toString()));
                }
                if (hasDbMetadata) {
                    command.add("-d");
                    command.add(FilenameUtils.separatorsToUnix(resolveJobPath(jobId, "dbMetadata").toString()));
                }
                builder.command(command);

                // The child's stdout and stderr are pipes that are drained below; otherwise the
                // process could block once a pipe buffer fills.
                Process process = builder.start();
                // Submitted right after start: the CLI's opening of the FIFO for writing blocks
                // until a reader opens it, so the copy has to run alongside the process.
                Optional<Future<?>> copyTask = fileStorage.isLocal() ?
                        // The RDF file is generated in the final directory...
                        Optional.empty()
                        // ... or copied to the right place
                        : Optional.of(persistExecutor.submit(() -> {
                    try {
                        persistFile(copySource, destinationPath);
                    } catch (IOException e) {
                          throw new RuntimeException(e);
                    }
                }));

                // The blocking readers run on the cached pool: on the common pool, with few cores,
                // one reader could wait for the other while the process blocks on a full pipe.
                CompletableFuture<String> errorsFuture =
                        CompletableFuture.supplyAsync(() -> {
                            // Stderr is kept, up to a limit, for the failure message.
                            StringBuilder errorOutput = new StringBuilder();
                            try (InputStream errorStream = process.getErrorStream();
                                BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream, StandardCharsets.UTF_8))) {
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    errorOutput.append(line).append("\n");
                                    // Reading stops once more than 10000 characters are held: with
                                    // lines of 100 characters plus a newline, the hundredth line
                                    // brings the total to 10100, the marker is appended and the
                                    // try block closes the stream.
                                    if (errorOutput.length() > 10000) {
                                        errorOutput.append("... (truncated)");
                                        break;
                                    }
                                }
                            } catch (IOException e) {}
                            return errorOutput.toString();
                        }, persistExecutor);

                CompletableFuture<Void> outputFuture =
                        CompletableFuture.runAsync(() -> {
                            try (InputStream inputStream = process.getInputStream();
                                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                                String line;
                                // Stdout is only echoed to the server's console, line by line.
                                while ((line = reader.readLine()) != null) {
                                    System.out.println("Ontop output: " + line);
                                }
                            } catch (IOException e) {
                                // Ignore
                            }
                        }, persistExecutor);

                // exitCode stays 0 on cancellation; the cancelled flag, not the exit code, decides
                // the outcome at the end.
                int exitCode = 0;
                boolean cancelled = false;
                // Thread.interrupted reads and clears the flag, catching a deleteJob cancel that
                // arrived before the wait began.
                if (Thread.interrupted()) {
                    process.destroy();
                    cancelled = true;
                } else {
                    try {
                        // Blocks this pool thread until the CLI exits; an interrupt from
                        // cancel(true) lands in the catch below.
                        exitCode = process.waitFor();
                    } catch (InterruptedException e) {
                        // Job is interrupted: process is killed, and no need to wait for the output to be read or copied
                        process.destroy();
                        cancelled = true;
                        errorsFuture.cancel(true);
                        outputFuture.cancel(true);
                        if (copyTask.isPresent()) {
                            try {
                                copyTask.get().cancel(true);
                            } catch (CancellationException ignore) {}
                        }
                    }
                }
                // With remote storage, the stored file is complete only when the copy is, so on a
                // zero exit the job is not marked done before the copy task returns; a failed copy
                // makes the job fail with the copy's error.
                if (copyTask.isPresent()) {
                    Future<?> copyJob = copyTask.get();
                    if (exitCode == 0) {
                        // If the exit code is zero, wait until the file copy is finished.
                        try {
                            copyTask.get().get();
                        } catch (ExecutionException e) {
                            if (!cancelled) {
                                throw new RuntimeException(String.format("The materialization job %s has failed. Error with the output:\n%s", jobId, e.getMessage()));
                            }
                        } catch (InterruptedException e) {
                            if (!cancelled) {
                                throw new RuntimeException("Fetching the results of the materialization job has been interrupted: " + e.getMessage());
                            }
                        }
                    } else {
                        // If the exit code is not zero, cancel the copy task
                        copyJob.cancel(true);
                    }
                }
                String errors;
                try {
                    // The stderr reader ends soon after the process exits; the ten-second limit
                    // keeps the worker from hanging if it does not, and the failure text then
                    // replaces the output.
                    errors = errorsFuture.get(10, TimeUnit.SECONDS);
                } catch (ExecutionException | InterruptedException | TimeoutException e) {
                    errors = "Could not retrieve error output: " + e.getMessage();
                    errorsFuture.cancel(true);
                }
                // Cancellation is checked before the exit code, so a destroyed process is reported
                // as cancelled rather than failed.
                if (cancelled) {
                    throw new RuntimeException(String.format("The materialization job %s has been cancelled", jobId));
                } else if (exitCode != 0) {
                    throw new RuntimeException(String.format("The materialization job %s has failed. Errors:\n%s", jobId, errors));
                }
                // Saved before the job leaves runningJobs, since saveUnlessDeleted skips jobs no
                // longer in the map.
                job.declareAsDone();
                saveUnlessDeleted(job);
                // Job working directory removed
                deleteJobDirectory(jobId);
                // From here deleteJob finds no future to cancel and only removes the record and
                // the generated file.
                runningJobs.remove(jobId);
            } catch (Exception e) {
                // Job cleanup
                job.declareAsFailed(e.getMessage());
                // Also saved before the removal below, for the same reason as on success; if
                // deleteJob already removed the entry, the failed state is not written.
                saveUnlessDeleted(job);
                // All job execution dirs removed
                runningJobs.remove(job.getId());
                // Removes the uploads, the properties file and, with remote storage, the FIFO.
                deleteJobDirectory(job.getId());
                // Incomplete generated files removed
                String genFileURLPath = job.getGeneratedFileURLPath();
                // A null path means no file location was recorded for the job; storage errors are
                // swallowed so the cleanup still completes.
                if (genFileURLPath != null) {
                    try {
                        fileStorage.deleteGeneratedFile(genFileURLPath);
                    } catch (Exception ignore) {}
                }
            }
        }, null);
        // In the map before the worker starts, so its removal of the job comes after this
        runningJobs.put(jobId, future);
        // The FutureTask itself is executed, since that same object is what deleteJob finds in
        // runningJobs and cancels.
        jobExecutor.execute(future);
        // Returns the status as just saved; the job's state changes later only through the worker.
        return job.getStatus();
    }

    /**
     * Saves a running job, unless it was deleted meanwhile: deleteJob takes it out of runningJobs
     * under the same lock.
     */
    private void saveUnlessDeleted(MaterializationJob job) {
        // A check followed by a save is enough here because deleteJob's removal holds the same
        // monitor, so the two cannot interleave.
        synchronized (runningJobs) {
            if (runningJobs.containsKey(job.getId())) {
                jobRepository.save(job);
            }
        }
    }

    /**
     * Removes baseDir/jobId and everything in it; used on success, on failure and on deletion.
     */
    private void deleteJobDirectory(String jobId) {
        Path jobDirectory = Path.of(this.baseDir, jobId);
        ConfigurationTools.deleteRecursively(jobDirectory.toFile());
    }

    /**
     * Marks a job failed and runs the same cleanup as the worker's catch block, but saves the
     * record without checking runningJobs.
     */
    private void handleFailure(Exception e, MaterializationJob job) {
        job.declareAsFailed(e.getMessage());
        jobRepository.save(job);
        runningJobs.remove(job.getId());
        deleteJobDirectory(job.getId());
        String genFileURLPath = job.getGeneratedFileURLPath();
        if (genFileURLPath != null) {
            try {
                fileStorage.deleteGeneratedFile(genFileURLPath);
            } catch (Exception ignore) {}
        }
    }

    /**
     * Runs the CLI for a job and waits for it, with the same command, stream handling and outcome
     * rules as the worker in startMaterialization. It returns only after marking the job done and
     * saving it, and throws otherwise. Its stream readers use the default async executor instead
     * of persistExecutor, and its save is not guarded by runningJobs.
     */
    @SneakyThrows
    private void runMaterialization(Path copySource, Path ontopOutput, Path destinationPath, RDFFormat format,
                                    Compression compression, String jobId, boolean hasOntology, boolean hasLenses,
                                    boolean hasDbMetadata, MaterializationJob job) {
        ProcessBuilder builder = new ProcessBuilder();
        ArrayList<String> command = Lists.newArrayList("java",
                "-cp",
                buildClasspath(),
                String.format("-Dlogback.configurationFile=\"%s\"", logConfigPath),
                String.format("-Dlogging.config=\"%s\"", logConfigPath),
                "-Xmx1g",
                "--add-opens", "java.base/java.nio=ALL-UNNAMED",
                "it.unibz.inf.ontop.cli.Ontop",
                "materialize",
                "-f", format.toString(),
                "-m", FilenameUtils.separatorsToUnix(resolveJobPath(jobId, "r2rml").toString()),
                "-p", FilenameUtils.separatorsToUnix(resolveJobPath(jobId, "properties").toString()),
                "-o", FilenameUtils.separatorsToUnix(ontopOutput.toString()),
                "--compression=" + compression
        );
        if (hasOntology) {
            command.add("-t");
            command.add(FilenameUtils.separatorsToUnix(resolveJobPath(jobId, "ontology").toString()));
        }
        if (hasLenses) {
            command.add("-l");
            command.add(FilenameUtils.separatorsToUnix(resolveJobPath(jobId, "lenses").toString()));
        }
        if (hasDbMetadata) {
            command.add("-d");
            command.add(FilenameUtils.separatorsToUnix(resolveJobPath(jobId, "dbMetadata").toString()));
        }
        builder.command(command);

        Process process = builder.start();
        Optional<Future<?>> copyTask = fileStorage.isLocal() ?
                Optional.empty()
                : Optional.of(persistExecutor.submit(() -> {
            try {
                persistFile(copySource, destinationPath);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }));

        CompletableFuture<String> errorsFuture =
                CompletableFuture.supplyAsync(() -> {
                    StringBuilder errorOutput = new StringBuilder();
                    try (InputStream errorStream = process.getErrorStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream, StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            errorOutput.append(line).append("\n");
                            if (errorOutput.length() > 10000) {
                                errorOutput.append("... (truncated)");
                                break;
                            }
                        }
                    } catch (IOException e) {}
                    return errorOutput.toString();
                });

        CompletableFuture<Void> outputFuture =
                CompletableFuture.runAsync(() -> {
                    try (InputStream inputStream = process.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            System.out.println("Ontop output: " + line);
                        }
                    } catch (IOException e) {
                        // Ignore
                    }
                });

        int exitCode = 0;
        boolean cancelled = false;
        if (Thread.interrupted()) {
            cancelled = true;
        } else {
            try {
                exitCode = process.waitFor();
            } catch (InterruptedException e) {
                process.destroy();
                cancelled = true;
                errorsFuture.cancel(true);
                outputFuture.cancel(true);
                if (copyTask.isPresent()) {
                    try {
                        copyTask.get().cancel(true);
                    } catch (CancellationException ignore) {}
                }
            }
        }
        if (copyTask.isPresent()) {
            Future<?> copyJob = copyTask.get();
            if (exitCode == 0) {
                try {
                    copyTask.get().get();
                } catch (ExecutionException e) {
                    if (!cancelled) {
                        throw new RuntimeException(String.format("The materialization job %s has failed. Error with the output:\n%s", jobId, e.getMessage()));
                    }
                } catch (InterruptedException e) {
                    if (!cancelled) {
                        throw new RuntimeException("Fetching the results of the materialization job has been interrupted: " + e.getMessage());
                    }
                }
            } else {
                copyJob.cancel(true);
            }
        }
        String errors;
        try {
            errors = errorsFuture.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            errors = "Could not retrieve error output: " + e.getMessage();
            errorsFuture.cancel(true);
        }
        if (cancelled) {
            throw new RuntimeException(String.format("The materialization job %s has been cancelled", jobId));
        } else if (exitCode != 0) {
            throw new RuntimeException(String.format("The materialization job %s has failed. Errors:\n%s", jobId, errors));
        }
        job.declareAsDone();
        jobRepository.save(job);
    }

    /**
     * Opens copySource for reading, which for a FIFO blocks until the CLI opens it for writing,
     * then passes the stream to the storage; the stream is closed whether or not the storage call
     * succeeds.
     */
    private void persistFile(Path copySource, Path destinationPath) throws IOException {
        try (InputStream is = Files.newInputStream(copySource)) {
            fileStorage.persistStream(is, destinationPath);
        }
    }

    /**
     * Builds the child's classpath from every entry directly inside lib-cli and jdbcRootDir, not
     * only jars and without descending into subdirectories. On Linux, lib-cli/a.jar and
     * drivers/pg.jar give lib-cli/a.jar:drivers/pg.jar; Windows uses a semicolon.
     */
    private String buildClasspath() {
        // All jars in lib-cli and JDBC drivers in jdbcRootDir are included in the classpath
        String pathSeparator = System.getProperty("os.name").toLowerCase().startsWith("windows") ?
                ";"
                : ":";
        File jdbcRootDirFile = new File(this.jdbcRootDir);
        if (!jdbcRootDirFile.exists()) {
            throw new RuntimeException("Server misconfigured: the directory provided by ONTOPIC_SERVER_JDBC_ROOT_DIR (" + this.jdbcRootDir + ") does not exist");
        }
        if (!jdbcRootDirFile.isDirectory()) {
            throw new RuntimeException("Server misconfigured: the directory provided by ONTOPIC_SERVER_JDBC_ROOT_DIR (" + this.jdbcRootDir + ") is not a directory");
        }
        // lib-cli is resolved against the working directory and is not checked; if it is absent it
        // adds nothing.
        return Stream.of(
                new File("lib-cli"),
                jdbcRootDirFile
        )
                .flatMap(MaterializationManager::streamDirectoryFiles)
                .map(f -> f.toPath().toString())
                .collect(Collectors.joining(pathSeparator));
    }

    /**
     * listFiles returns null when dir is not a readable directory, and that becomes an empty
     * stream.
     */
    private static Stream<File> streamDirectoryFiles(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            return Arrays.stream(files);
        } else {
            return Stream.empty();
        }
    }

    @SneakyThrows
    private Optional<EndpointConfiguration.AccessPolicy> prepareJobFiles(String jobId, MultipartFile configFile, MultipartFile r2rmlFile,
                                                                         MultipartFile ontologyFile, MultipartFile lensesFile,
                                                                         MultipartFile dbMetadataFile, String outputFileName) {
        // Make sure there are no artifacts from previous jobs
        Path jobDirectoryPath = Path.of(baseDir, jobId);
        File jobDirFile = jobDirectoryPath.toFile();
        ConfigurationTools.deleteRecursively(jobDirFile);
        jobDirFile.mkdirs();
        // Process the files
        saveUploadedFile(jobId, r2rmlFile, "r2rml");
        // Optional uploads are written only when present, so a file exists in the job directory
        // exactly when the worker later passes its option.
        if (ontologyFile != null) {
            saveUploadedFile(jobId, ontologyFile, "ontology");
        }
        if (dbMetadataFile != null) {
            saveUploadedFile(jobId, dbMetadataFile, "dbMetadata");
        }
        if (lensesFile != null) {
            saveUploadedFile(jobId, lensesFile, "lenses");
        }
        // configFile is read whole into a string and parsed with Jackson.
        String configStr = ConfigurationTools.readFileAsString(configFile);
        FileMaterializationConfiguration config = parseConfiguration(configStr);
        Properties ontopProperties = config.generateOntopProperties();
        // Written as a Java properties file named properties, which the worker passes with -p.
        try (FileWriter fw = new FileWriter(resolveJobPath(jobId, "properties").toFile())) {
            ontopProperties.store(fw, null);
        }
        if (!fileStorage.isLocal()) {
            // If the file storage is not local, we need to create a FIFO to store the result before it is copied to its final destination
            // First we check that the system is not Windows, since in that case mkfifo is not available
            String systemName = System.getProperty("os.name");
            if (systemName.startsWith("Windows")) {
                throw new RuntimeException("Non-local storage is not supported on Windows");
            }
            // Then we create the FIFO
            Process process = Runtime.getRuntime().exec(new String[]{"mkfifo", resolveJobPath(jobId, outputFileName).toString()});
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return config.getAccessPolicy();
    }

    /**
     * Same FIFO creation as in prepareJobFiles: it refuses Windows, runs mkfifo on the job path,
     * waits for it to exit and rethrows an interrupt as an unchecked exception.
     */
    private void createFifo(String jobId, String outputFileName) throws IOException {
        String systemName = System.getProperty("os.name");
        if (systemName.startsWith("Windows")) {
            throw new RuntimeException("Non-local storage is not supported on Windows");
        }
        Process process = Runtime.getRuntime().exec(new String[]{"mkfifo", resolveJobPath(jobId, outputFileName).toString()});
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies an upload to baseDir/jobId/fileName, replacing any file of that name; the upload's
     * stream is closed afterwards.
     */
    @SneakyThrows
    private void saveUploadedFile(String jobId, MultipartFile uploadedFile, String fileName) {
        try (InputStream is = uploadedFile.getInputStream()) {
            Files.copy(is, resolveJobPath(jobId, fileName), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Every per-job path is built here, so inputs, properties, the FIFO and job-local output all
     * live under baseDir/jobId.
     */
    private Path resolveJobPath(String jobId, String fileName) {
        return Path.of(this.baseDir, jobId, fileName);
    }

    /**
     * Maps the JSON configuration onto FileMaterializationConfiguration with a new ObjectMapper
     * per call; malformed JSON escapes unchecked.
     */
    @SneakyThrows
    private static FileMaterializationConfiguration parseConfiguration(String config) {
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.readValue(new StringReader(config), FileMaterializationConfiguration.class);
    }

    /**
     * Lists the status of jobs visible to the user, 50 per page with the newest start first,
     * optionally limited to one project; the repository queries decide visibility from the user
     * id, groups and roles.
     */
    @SneakyThrows
    public final List<MaterializationJobStatus> listJobStatuses(UserInfo userInfo, int page, @Nullable String projectId) {
        final int JOBS_PER_PAGE = 50;
        // Pages are numbered from 1; zero or a negative page is rejected with 400.
        if (page <= 0) {
            throw new Http400Exception("Page index must be greater than 0");
        }
        // Converted to Spring's 0-based index: page 3 asks for index 2, which holds the 101st to
        // 150th jobs.
        PageRequest sortByJobTime = PageRequest.of(page - 1, JOBS_PER_PAGE, Sort.by("startDateTime").descending());
        Page<MaterializationJob> matJobsPage;
        // An anonymous user is passed as a null id, leaving groups and roles to the query.
        String userId = userInfo.getUser().orElse(null);
        if (projectId == null) {
            matJobsPage = jobRepository.findAllByUserInfo(userId, userInfo.getGroups(), userInfo.getRoles(), sortByJobTime);
        } else {
            matJobsPage = jobRepository.findAllByProjectIdAndUserInfo(projectId, userId, userInfo.getGroups(), userInfo.getRoles(), sortByJobTime);
        }
        return matJobsPage
                .stream()
                .map(MaterializationJob::getStatus)
                .collect(ImmutableCollectors.toList());
    }

    /**
     * Streams a finished job's file to the HTTP response as an attachment, after checking that the
     * job exists, that the user may see it and that it is done. Unfinished jobs and jobs without a
     * recorded file both give 404.
     */
    @SneakyThrows
    public final void downloadGeneratedFile(String jobId, UserInfo userInfo, HttpServletResponse response) {
        MaterializationJob job = jobRepository.findById(jobId).orElseThrow(Http404Exception::new);
        if (!job.authorizeUser(userInfo)) {
            userInfo.throwAccessRejected();
        }
        if (!job.isDone()) {
            throw new Http404Exception("No generated file for this job"); // Not finished
        }
        String genFileURLPath = job.getGeneratedFileURLPath();
        if (genFileURLPath == null) {
            throw new Http404Exception("No RDF file generated for the job " + jobId);
        }
        // The download name is the last segment of the stored path: a/b/report.ttl gives
        // report.ttl.
        Path URIPath = Path.of(genFileURLPath);
        String originalFilename = URIPath.getFileName().toString();

        // Set before anything is written to the output stream, since headers cannot change once
        // the body has started.
        response.addHeader("Content-Disposition", String.format("attachment; filename=\"%s\"", originalFilename));
        fileStorage.streamFile(genFileURLPath, response.getOutputStream());
    }

}
