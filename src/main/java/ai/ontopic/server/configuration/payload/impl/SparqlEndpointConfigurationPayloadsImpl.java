/*
 * Keeps the text of a SPARQL endpoint's configuration files, keyed by ConfigurationFileKey, and
 * moves it between constructor arguments, a directory on disk and an Ontop configuration. load
 * reads the same per-key file names that writeToDirectory writes. A key is present only when its
 * content was non-null or its file existed. That presence decides the missing-file report, the
 * files written and the readers handed to the builder.
 */
package ai.ontopic.server.configuration.payload.impl;

import ai.ontopic.server.configuration.SparqlEndpointConfiguration;
import ai.ontopic.server.configuration.payload.SparqlEndpointConfigurationPayloads;
import ai.ontopic.server.manager.ConfigurationTools;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import it.unibz.inf.ontop.injection.OntopSQLOWLAPIConfiguration;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;

import lombok.SneakyThrows;

public class SparqlEndpointConfigurationPayloadsImpl implements SparqlEndpointConfigurationPayloads {
    /**
     * ImmutableMap holds no null values, so an absent key is the only way a payload can be
     * missing.
     */
    private final ImmutableMap<ConfigurationFileKey, String> payloads;

    /**
     * Null arguments are skipped, leaving their keys absent rather than mapped to null.
     */
    public SparqlEndpointConfigurationPayloadsImpl(
            String r2rmlPayload,
            String ontologyPayload,
            String configurationPayload,
            String dbMetadataPayload,
            String lensesPayload
    ) {
        ImmutableMap.Builder<ConfigurationFileKey, String> builder = ImmutableMap.builder();
        if (r2rmlPayload != null) {
            builder.put(ConfigurationFileKey.R2RML, r2rmlPayload);
        }
        if (ontologyPayload != null) {
            builder.put(ConfigurationFileKey.ONTOLOGY, ontologyPayload);
        }
        if (configurationPayload != null) {
            builder.put(ConfigurationFileKey.CONFIGURATION, configurationPayload);
        }
        if (dbMetadataPayload != null) {
            builder.put(ConfigurationFileKey.DB_METADATA, dbMetadataPayload);
        }
        if (lensesPayload != null) {
            builder.put(ConfigurationFileKey.LENSES, lensesPayload);
        }
        this.payloads = builder.build();
    }

    private SparqlEndpointConfigurationPayloadsImpl(ImmutableMap<ConfigurationFileKey, String> payloads) {
        this.payloads = payloads;
    }

    /**
     * Returns the file names of required keys that have no entry, in the enum's declaration order.
     * An empty string counts as present here, although toOntopConfiguration ignores it.
     */
    @Override
    public final ImmutableList<String> listMissingFiles() {
        return Arrays.stream(ConfigurationFileKey.values())
                .filter(key -> {
                    if (key.required && !payloads.containsKey(key)) {
                        return true;
                    }
                    return false;
                })
                .map(key -> key.fileName)
                .collect(ImmutableList.toImmutableList());
    }

    /**
     * recreateDirectory runs before any write. Then each present key gets one file under its own
     * file name, and absent keys produce no file.
     */
    @Override
    public final void writeToDirectory(Path directory) {
        ConfigurationTools.recreateDirectory(directory);
        for (ConfigurationFileKey key : ConfigurationFileKey.values()) {
            String content = payloads.get(key);
            if (content != null) {
                ConfigurationTools.writeFile(content, directory, key.getFileName());
            }
        }
    }

    @SneakyThrows
    public static SparqlEndpointConfigurationPayloadsImpl load(Path directory) {
        ImmutableMap.Builder<ConfigurationFileKey, String> builder = ImmutableMap.builder();
        for (ConfigurationFileKey key : ConfigurationFileKey.values()) {
            File file = directory.resolve(key.getFileName()).toFile();
            if (file.exists()) {
                builder.put(key, Files.readString(file.toPath()));
            }
        }
        return new SparqlEndpointConfigurationPayloadsImpl(builder.build());
    }

    @Override
    public final Optional<String> getConfiguration() {
        return Optional.ofNullable(payloads.get(ConfigurationFileKey.CONFIGURATION));
    }

    /**
     * Starts from the properties the endpoint settings generate, then adds a fresh StringReader
     * for each non-empty R2RML, ontology, DB metadata and lenses payload. The CONFIGURATION
     * payload is not used here and is reachable only through getConfiguration.
     */
    @Override
    public final OntopSQLOWLAPIConfiguration toOntopConfiguration(SparqlEndpointConfiguration configuration) {
        OntopSQLOWLAPIConfiguration.Builder builder = OntopSQLOWLAPIConfiguration.defaultBuilder()
                .properties(configuration.generateOntopProperties());
        String r2rml = payloads.get(ConfigurationFileKey.R2RML);
        if (r2rml != null && !r2rml.isEmpty()) {
            builder.r2rmlMappingReader(new StringReader(r2rml));
        }
        String ontology = payloads.get(ConfigurationFileKey.ONTOLOGY);
        if (ontology != null && !ontology.isEmpty()) {
            builder.ontologyReader(new StringReader(ontology));
        }
        String metadata = payloads.get(ConfigurationFileKey.DB_METADATA);
        if (metadata != null && !metadata.isEmpty()) {
            builder.dbMetadataReader(new StringReader(metadata));
        }
        String lenses = payloads.get(ConfigurationFileKey.LENSES);
        if (lenses != null && !lenses.isEmpty()) {
            builder.lensesReader(new StringReader(lenses));
        }
        return builder.build();
    }

}
