/*
 * Keeps the text of an SQL endpoint's configuration files, keyed by ConfigurationFileKey. Beyond
 * the SPARQL set, it also accepts SPARQL rules and SPARQL views. Content arrives through the
 * public constructor or through load, goes to disk through writeToDirectory, and becomes a BI
 * connector configuration through toOntopConfiguration. Which keys are present decides what is
 * reported missing, which files are written, and which readers the builder receives.
 */
package ai.ontopic.server.configuration.payload.impl;

import ai.ontopic.bi.injection.BIConnectorConfiguration;
import ai.ontopic.bi.injection.BIConnectorConfigurationBuilder;
import ai.ontopic.server.configuration.SqlEndpointConfiguration;
import ai.ontopic.server.configuration.payload.SqlEndpointConfigurationPayloads;
import ai.ontopic.server.manager.ConfigurationTools;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.SneakyThrows;

public class SqlEndpointConfigurationPayloadsImpl implements SqlEndpointConfigurationPayloads {
    /**
     * Immutable and free of null values; a payload that was not supplied is simply an absent key.
     */
    private final ImmutableMap<ConfigurationFileKey, String> payloads;

    /**
     * Each null argument is dropped, so for instance a null sparqlViewsPayload leaves SPARQL_VIEWS
     * absent and out of every later step.
     */
    public SqlEndpointConfigurationPayloadsImpl(
            String r2rmlPayload,
            String ontologyPayload,
            String configurationPayload,
            String dbMetadataPayload,
            String lensesPayload,
            String sparqlRulesPayload,
            String sparqlViewsPayload
    ) {
        var builder = ImmutableMap.<ConfigurationFileKey, String>builder();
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
        if (sparqlRulesPayload != null) {
            builder.put(ConfigurationFileKey.SPARQL_RULES, sparqlRulesPayload);
        }
        if (sparqlViewsPayload != null) {
            builder.put(ConfigurationFileKey.SPARQL_VIEWS, sparqlViewsPayload);
        }
        this.payloads = builder.build();
    }

    private SqlEndpointConfigurationPayloadsImpl(ImmutableMap<ConfigurationFileKey, String> payloads) {
        this.payloads = payloads;
    }

    /**
     * Lists file names for required keys lacking an entry, in enum order. A key mapped to "" is
     * present, so it is not listed even though the builder will skip it.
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
     * recreateDirectory is called first, and only then are files written, one per present key,
     * each named by the key's file name.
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

    @Override
    public final Optional<String> getConfiguration() {
        return Optional.ofNullable(payloads.get(ConfigurationFileKey.CONFIGURATION));
    }

    @SneakyThrows
    public static SqlEndpointConfigurationPayloadsImpl load(Path directory) {
        var builder = ImmutableMap.<ConfigurationFileKey, String>builder();
        for (ConfigurationFileKey key : ConfigurationFileKey.values()) {
            File file = directory.resolve(key.getFileName()).toFile();
            if (file.exists()) {
                builder.put(key, Files.readString(file.toPath()));
            }
        }
        return new SqlEndpointConfigurationPayloadsImpl(builder.build());
    }

    /**
     * Sets the properties generated from the endpoint settings, then attaches a new StringReader
     * for each non-empty payload among R2RML, ontology, DB metadata, lenses, SPARQL views and
     * SPARQL rules. The CONFIGURATION payload is not passed to the builder.
     */
    @Override
    public final BIConnectorConfiguration toOntopConfiguration(@Nonnull SqlEndpointConfiguration configuration) {
        BIConnectorConfigurationBuilder builder = BIConnectorConfiguration.defaultBuilder();
        builder.properties(configuration.generateOntopProperties());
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
        String view = payloads.get(ConfigurationFileKey.SPARQL_VIEWS);
        if (view != null && !view.isEmpty()) {
            builder.sparqlViewReader(new StringReader(view));
        }
        String rule = payloads.get(ConfigurationFileKey.SPARQL_RULES);
        if (rule != null && !rule.isEmpty()) {
            builder.sparqlRulesReader(new StringReader(rule));
        }
        return builder.build();
    }
}
