/*
 * Contract for an endpoint's configuration file contents: report absent required files, write the
 * files to a directory, and expose the configuration text.
 */
package ai.ontopic.server.configuration.payload;

import com.google.common.collect.ImmutableList;

import java.nio.file.Path;
import java.util.Optional;

public interface EndpointConfigurationPayloads {
    ImmutableList<String> listMissingFiles();
    void writeToDirectory(Path directory);
    Optional<String> getConfiguration();
}
