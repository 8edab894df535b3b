package ai.ontopic.server.manager;

import ai.ontopic.server.configuration.EndpointConfiguration;
import ai.ontopic.server.configuration.UserInfo;
import ai.ontopic.server.configuration.payload.EndpointConfigurationPayloads;
import ai.ontopic.server.exceptions.Http401Exception;
import ai.ontopic.server.exceptions.Http403Exception;
import ai.ontopic.server.exceptions.Http404Exception;
import ai.ontopic.server.models.EndpointInfo;
import ai.ontopic.server.models.EndpointStatus;

import com.google.common.collect.ImmutableMultimap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.SneakyThrows;

/**
 * This abstract class maps endpoint identifiers to their endpoints. To ensure the consistency, all HashMaps are handled in this class.
 * Every registered endpoints has a name that is used as an identifier for the endpoint configuration folder. These folders are located
 * in the base directory.
 */
public abstract class AbstractEndpointManager<E extends Endpoint, P extends EndpointConfigurationPayloads> {

  private final Map<String, E> endpoints;
  private final Map<String, CompletableFuture<Void>> deployments;
  private final Map<String, EndpointStatus> statuses;
  private final ExecutorService deployExecutor;
  /**
   * One counter for all keys, so versions rise across endpoints, not per key. Both deploy and
   * loadEndpoint draw from it.
   */
  private AtomicLong versionCounter;
  protected final Path baseDirectory;
  private final Boolean failFast;
  private final Map<String, Object> keyLocks;
  private final Object mapLock;

  protected AbstractEndpointManager(Path baseDirectory, Boolean failFast) {
    this.baseDirectory = baseDirectory;
    this.failFast = failFast;
    this.endpoints = new ConcurrentHashMap<>();
    this.deployments = new ConcurrentHashMap<>();
    this.statuses = new ConcurrentHashMap<>();
    this.keyLocks = new ConcurrentHashMap<>();
    // At most 10 async deployments run at once; further ones wait in the pool's queue.
    this.deployExecutor = Executors.newFixedThreadPool(10); // Limit the amount of simultaneous deployments
    this.versionCounter = new AtomicLong(0);
    this.mapLock = new Object();
  }

  /**
   * Get the status of an endpoint
   *
   * @param key The endpoint identifier
   * @return The endpoint status
   */
  @SneakyThrows
  public final EndpointStatus getStatus(String key) {
    // A key has a status once it has been activated, even if that failed. Only never-deployed or
    // undeployed keys give the 404, thrown undeclared through @SneakyThrows.
    return Optional.ofNullable(this.statuses.get(key)).orElseThrow(Http404Exception::new);
  }

  /**
   * Get the endpoint if the user is authorized to view it.
   *
   * @param key The endpoint identifier
   * @param userInfo Information about the client
   * @return The endpoint if authorized
   * @throws Http401Exception If endpoint does not exist and the request was anonymous
   * @throws Http403Exception If endpoint exists and the identified user is not authorized
   * @throws Http404Exception If endpoint does not exist and the request was not anonymous
   */
  public final E getAuthorizedEndpoint(String key, UserInfo userInfo) throws Http401Exception, Http403Exception, Http404Exception {
    E endpoint = endpoints.get(key);
    // If the endpoint does not exist, we give different errors depending on whether the request was anonymous
    if (endpoint == null) {
      // Anonymous callers are asked to authenticate rather than told the key is missing.
      if (userInfo.isAnonymous()) {
        throw new Http401Exception();
      }
      throw new Http404Exception();
    }
    // If the endpoint does exist, an unauthorized response does not leak information about the path
    if (!endpoint.getEndpointConfiguration().authorizeUser(userInfo)) {
      userInfo.throwAccessRejected();
    }
    return endpoint;
  }

  /**
   * Finds the specified endpoint without checking the permissions for the user.
   *
   * @param key The endpoint identifier
   * @return The found endpoint or null
   */
  protected final @Nullable E findEndpoint(String key) {
    return endpoints.get(key);
  }

  /**
   * Deploys an endpoint with the specified payloads. Asynchronous deployment allows the configuration to be completed before
   * the endpoint is finished deploying, but this is still tracked with the status.
   *
   * @param key The endpoint identifier
   * @param payloads The payloads to use for deploying
   * @param async Whether to do this asynchronously or not
   * @return The version assigned to this deployment
   */
  @SneakyThrows
  protected final long deploy(String key, P payloads, boolean async) throws InvalidEndpointConfigurationException, IOException {
    // The deployments are tracked uniquely with the version
    long version = versionCounter.incrementAndGet();
    if (async) {
      // compute makes the cancel-and-replace of a key's deployment one atomic step with respect to
      // other compute calls on that key.
      deployments.compute(key, (k, deployment) -> {
        // If another deployment is already in progress, cancel it
        if (deployment != null) {
          // CompletableFuture.cancel does not interrupt a task already running: it stops a
          // deployment still waiting in the queue, and one waiting for the key's lock stops when
          // it gets it.
          deployment.cancel(true);
        }
        final CompletableFuture<Void> future = new CompletableFuture<>();
        return future
          .completeAsync(() -> {
            try {
              // One deployment or undeployment of a key at a time, so the newest one ends last
              synchronized (getKeyLock(key)) {
                // Validate and activate the deployment, unless it was cancelled meanwhile
                if (!future.isCancelled() && validate(key, version, payloads)) {
                  // Save the configuration before the deployment ends, so an undeployment
                  // cannot come between
                  try {
                    saveConfiguration(key, payloads);
                  } catch (IOException e) {
                    e.printStackTrace();
                    // The endpoint runs, but its configuration would be lost on restart
                    statuses.put(key, EndpointStatus.failure(Optional.ofNullable(e.getMessage()).orElse(""), version));
                  }
                }
              }
            } finally {
              // Only this deployment's own entry: a newer one stays in the map, to be cancelled
              deployments.remove(key, future);
            }
            return null;
          }, deployExecutor);
      });
    } else {
      // Activation comes first, so invalid payloads are never written.
      // InvalidEndpointConfigurationException escapes undeclared through @SneakyThrows.
      activate(key, version, payloads);
      saveConfiguration(key, payloads);
    }
    // For async calls this returns before activation, so callers compare this version with the
    // status.
    return version;
  }

  /**
   * Validates the payloads by activating them.
   *
   * @param key The endpoint identifier
   * @param version The deployment version
   * @param payloads The payloads to validate
   * @return Whether the validation was successful
   */
  private boolean validate(String key, long version, P payloads) {
    try {
      activate(key, version, payloads);
      return true;
    } catch (InvalidEndpointConfigurationException ignored) {
      // activate has already stored the failure status, so only the boolean is needed here.
      return false;
    }
  }

  /**
   * Creates the endpoint with the specified payloads, overwriting the existing endpoint if present.
   * <p/>
   * This is atomic by the use of the mapLock object, and closing the existing endpoint, if this was replacing someone.
   * <p/>
   * Does not write to disk, as the method may be used for validation.
   *
   * @param key The endpoint identifier
   * @param version The deployment version
   * @param payloads The payloads to activate
   * @throws InvalidEndpointConfigurationException When the configuration is invalid
   */
  private void activate(String key, long version, P payloads) throws InvalidEndpointConfigurationException {
    try {
      // The status is set before createEndpoint so getStatus reports progress while it runs. For
      // example, deployed version 3 and new version 5 give updating(3, 5).
      statuses.compute(key, (k, status) -> {
        // If this is replacing an existing endpoint, a 'updating' status is set
        if (status == null || status.getDeployedVersion() == null) {
          return EndpointStatus.initializing(version);
        }
        return EndpointStatus.updating(status.getDeployedVersion(), version);
      });
      E endpoint = createEndpoint(key, payloads);
      E previous;
      // Endpoint and status change together under the same lock undeploy uses, so a removal cannot
      // fall between the two puts.
      synchronized (mapLock) {
        previous = endpoints.put(key, endpoint);
        statuses.put(key, EndpointStatus.success(version));
      }
      // The old endpoint is closed only after the swap and outside the lock, so the map never
      // holds a closed endpoint.
      if (previous != null) {
        previous.close();
      }
    } catch (Exception e) {
      // Only configuration errors and runtime failures are recorded as a failed status
      if (!(e instanceof InvalidEndpointConfigurationException) && !(e instanceof RuntimeException)) {
        throw e;
      }
      // A null exception message is stored as an empty string.
      var message = Optional.ofNullable(e.getMessage()).orElse("");
      statuses.compute(key, (k, status) -> {
        // On failure a previous deployment is still in the map, so its version is kept in the
        // failure status.
        if (status == null || status.getDeployedVersion() == null) {
          return EndpointStatus.failure(message);
        }
        return EndpointStatus.failure(message, status.getDeployedVersion());
      });
      throw e;
    }
  }

  protected abstract E createEndpoint(@Nonnull String key, P payloads);

  private Object getKeyLock(String key) {
    // One lock object per key, never removed, so saving and deleting the same folder never
    // overlap.
    return keyLocks.computeIfAbsent(key, k -> new Object());
  }

  private void saveConfiguration(String key, EndpointConfigurationPayloads payloads) throws IOException {
    synchronized (getKeyLock(key)) {
      payloads.writeToDirectory(baseDirectory.resolve(key));
    }
  }

  protected abstract P readPayloads(Path directory);

  /**
   * Try to remove an endpoint and all its configuration files.
   * <p/>
   * The removal from the maps is an atomic operation because of the use of the mapLock.
   *
   * @param key The endpoint identifier
   */
  public final void undeploy(String key) {
    // Stop any active deployment
    var deployment = deployments.get(key);
    if (deployment != null) {
      deployment.cancel(true);
    }

    // A deployment already running holds the key's lock until it has ended, so the removal
    // comes after it
    synchronized (getKeyLock(key)) {
      E previous;
      // Remove the endpoint within a synchronization block for concurrency safety
      synchronized (mapLock) {
        previous = endpoints.remove(key);
        statuses.remove(key);
      }

      // Close the endpoint, if it exists
      if (previous != null) {
        previous.close();
      }

      // Delete the configuration from the disk. Failures to delete are reported on the error stream
      File directory = baseDirectory.resolve(key).toFile();
      // The same per-key lock as saveConfiguration, so a pending save cannot write while the folder
      // is being deleted.
      ConfigurationTools.deleteRecursively(directory);
    }
  }

  /**
   * Load all the endpoints, which do not return any errors and are properly located in the expected folder
   *
   * @throws InvalidEndpointConfigurationException If the loading process fails (e.g. the path is not correctly set)
   */
  public final void loadEndpoints() throws InvalidEndpointConfigurationException {
    // listFiles returns null when the base path is not a readable directory; then nothing is
    // loaded and nothing is thrown.
    File[] endpointsFolders = baseDirectory.toFile().listFiles();
    if (endpointsFolders != null) {
      for (File file : endpointsFolders) {
        if (file.isDirectory()) {
          // Load or throw InvalidEndpointConfigurationException depending on the fail flag
          if (failFast) {
            loadEndpoint(file.getName());
          } else {
            try {
              loadEndpoint(file.getName());
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      }
    }
  }

  /**
   * The folder name is the endpoint key.
   */
  private void loadEndpoint(String key) throws InvalidEndpointConfigurationException {
    Path directory = baseDirectory.resolve(key);
    // If the configuration directory does not exist, there is nothing to read
    if (!directory.toFile().exists()) {
      throw new InvalidEndpointConfigurationException(key, "Missing configuration folder");
    }
    // Read the payloads from the directory
    P payloads = readPayloads(directory);
    // Check that the payloads contains all the files that are required to create the endpoint
    checkRequiredKeys(key, payloads);
    // Activate the endpoints
    activate(key, versionCounter.incrementAndGet(), payloads);
  }

  public abstract String handleQuery(String endpointName, String query, UserInfo userInfo, ImmutableMultimap<String, String> options, boolean nativeConsumption);

  /**
   * Helper method, that checks whether the config files contains the given keys or not.
   *
   * @param key The key of the endpoint being checked
   * @param payloads The configuration that will be checked
   * @throws InvalidEndpointConfigurationException If the check fails
   */
  @SneakyThrows
  protected static void checkRequiredKeys(String key, EndpointConfigurationPayloads payloads) throws InvalidEndpointConfigurationException {
    var missing = payloads.listMissingFiles();
    if (!missing.isEmpty()) {
      throw new InvalidEndpointConfigurationException(key, "Missing required keys: " + missing);
    }
  }

  private static boolean isAuthorized(Endpoint endpoint, UserInfo userInfo) {
    return endpoint.getEndpointConfiguration().authorizeUser(userInfo);
  }

  public final List<EndpointInfo> listEndpoints(UserInfo userInfo) {
    // Only endpoints in the map are listed, so keys whose only deployment failed do not appear.
    // Absent project ID or description become null.
    return endpoints.entrySet().stream()
      .filter(entry -> isAuthorized(entry.getValue(), userInfo))
      .map(entry -> {
        EndpointConfiguration config = entry.getValue().getEndpointConfiguration();
        return new EndpointInfo(entry.getKey(), config.getProjectID().orElse(null), config.getDescription().orElse(null), getEndpointUrl(entry.getKey()));
      })
      .toList();
  }

  protected abstract @Nullable String getEndpointUrl(String key);

  /**
   * Exception thrown when a set of configuration files has an invalid structure and can not be used to create an endpoint.
   */
  public static class InvalidEndpointConfigurationException extends Exception {

    public InvalidEndpointConfigurationException(String key, String msg) {
      // For example, key "sales" and "Missing configuration folder" give "Invalid configuration
      // (sales): Missing configuration folder".
      super(String.format("Invalid configuration (%s): %s", key, msg));
    }
  }
}
