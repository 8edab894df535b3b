/*
 * Manages SQL endpoints stored under the "sql" subdirectory of a base path. The same configuration
 * text is parsed twice: once into a SqlEndpointConfiguration and once into reformulation settings.
 * The payloads and the first parse build a BIConnectorConfiguration, which loads a QueryEngine
 * tuned by the second parse and by a DefaultMapper shared across the manager. Queries are passed
 * to that engine together with their options and the native-consumption flag, and library errors
 * are mapped to HTTP 400, 404 or 501. extractShortName builds an OBDA specification from uploaded
 * files without deploying anything and returns the derived short names as JSON.
 */
package ai.ontopic.server.manager;

import ai.ontopic.bi.injection.BIConnectorConfiguration;
import ai.ontopic.bi.reformulation.api.QueryEngine;
import ai.ontopic.bi.reformulation.config.JsonReformulationSettings;
import ai.ontopic.bi.reformulation.core.ReformulationSettings;
import ai.ontopic.bi.reformulation.error.ConfigurationException;
import ai.ontopic.bi.reformulation.impl.DefaultMapper;
import ai.ontopic.server.configuration.SqlEndpointConfiguration;
import ai.ontopic.server.configuration.UserInfo;
import ai.ontopic.server.configuration.payload.EndpointConfigurationPayloads;
import ai.ontopic.server.configuration.payload.SqlEndpointConfigurationPayloads;
import ai.ontopic.server.configuration.payload.impl.SqlEndpointConfigurationPayloadsImpl;
import ai.ontopic.server.exceptions.Http400Exception;
import ai.ontopic.server.exceptions.Http403Exception;
import ai.ontopic.server.exceptions.Http404Exception;
import ai.ontopic.server.exceptions.Http500Exception;
import ai.ontopic.server.exceptions.Http501Exception;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMultimap;

import it.unibz.inf.ontop.exception.OBDASpecificationException;
import it.unibz.inf.ontop.spec.OBDASpecification;
import it.unibz.inf.ontop.spec.sqlparser.exception.UnsupportedSelectQueryRuntimeException;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Path;

import javax.annotation.Nonnull;

import lombok.SneakyThrows;

import org.eclipse.rdf4j.repository.RepositoryException;
import org.springframework.web.multipart.MultipartFile;

public class SqlEndpointManager extends AbstractEndpointManager<SqlEndpoint, EndpointConfigurationPayloads> {

    /**
     * Subdirectory name under the base path that holds SQL endpoint definitions.
     */
    private static final String endpointType = "sql";

    public SqlEndpointManager(String basePath, Boolean failFast) throws InvalidEndpointConfigurationException {
        super(Path.of(basePath, endpointType), failFast);

        // Unlike the SPARQL manager, no storage-root check runs before loading.
        loadEndpoints();
    }

    @Override
    protected final String getEndpointUrl(String endpointName) {

        // Callers receive null here, because these endpoints expose no HTTP path of their own.
        return null; // No URL for SQL endpoints
    }

    @Override
    protected final EndpointConfigurationPayloads readPayloads(Path endpointPath) {
        return loadPayloads(endpointPath);
    }

    /**
     * The cast expects SQL payloads. Any other payload type throws ClassCastException.
     */
    @Override
    protected final SqlEndpoint createEndpoint(@Nonnull String endpointName, EndpointConfigurationPayloads payloads) {
        return createSqlEndpoint(endpointName, (SqlEndpointConfigurationPayloads) payloads);
    }

    private static SqlEndpointConfigurationPayloads loadPayloads(Path path) {
        return SqlEndpointConfigurationPayloadsImpl.load(path);
    }

    /**
     * Follows the same check-then-deploy flow as the SPARQL upload, with two extra SPARQL rule and
     * view files.
     */
    @SneakyThrows
    public final long createEndpointFromUpload(
            String endpointName,
            MultipartFile configurationFile,
            MultipartFile r2rmlFile,
            MultipartFile ontologyFile,
            MultipartFile lensesFile,
            MultipartFile dbMetadataFile,
            MultipartFile sparqlRulesFile,
            MultipartFile sparqlViewsFile,
            boolean async
    ) {

        // Constructor order is r2rml, ontology, configuration, DB metadata, lenses, SPARQL rules,
        // SPARQL views, which differs from the parameter order.
        SqlEndpointConfigurationPayloadsImpl payloads = new SqlEndpointConfigurationPayloadsImpl(
                ConfigurationTools.readFileAsString(r2rmlFile),
                ConfigurationTools.readFileAsString(ontologyFile),
                ConfigurationTools.readFileAsString(configurationFile),
                ConfigurationTools.readFileAsString(dbMetadataFile),
                ConfigurationTools.readFileAsString(lensesFile),
                ConfigurationTools.readFileAsString(sparqlRulesFile),
                ConfigurationTools.readFileAsString(sparqlViewsFile)
        );

        try {
            checkRequiredKeys(endpointName, payloads);

            return deploy(endpointName, payloads, async);
        } catch (InvalidEndpointConfigurationException ex) {

            throw new Http400Exception(ex.getMessage());
        } catch (IOException e) {

            throw new Http500Exception(e.getMessage());
        }

    }

    /**
     * Field initializers run right after super(...) returns, so this mapper is already set when
     * the constructor calls loadEndpoints. One instance is shared by every engine this manager
     * creates.
     */
    private final DefaultMapper defaultMapper = new DefaultMapper();

    @SneakyThrows
    private SqlEndpoint createSqlEndpoint(@Nonnull String endpointName, SqlEndpointConfigurationPayloads payloads) {
        String configContent = payloads.getConfiguration()
                .orElseThrow(() -> new InvalidEndpointConfigurationException(endpointName, "Missing configuration"));

        SqlEndpointConfiguration config = parseConfiguration(
                configContent,
                e -> new InvalidEndpointConfigurationException(endpointName, e.getMessage())
        );

        // Reads the same configuration text as reformulation settings. Its errors are prefixed
        // with "Problem in loading the config file: ".
        var extractorConfig = parseExtractorConfig(
                configContent,
                e -> new InvalidEndpointConfigurationException(endpointName, String.format("Problem in loading the config file: %1$s", e.getMessage()))
        );

        final BIConnectorConfiguration connectorConfig = payloads.toOntopConfiguration(config);
        // Arguments are positional, so the order of these settings getters must match
        // loadSQLProcessor's parameter order.
        QueryEngine reformulator = connectorConfig.loadSQLProcessor(
                endpointName,
                extractorConfig.isAutogeneratedViews(),
                extractorConfig.isAutogeneratedShortNames(),
                extractorConfig.isAutogeneratedForeignKeyDisabled(),
                extractorConfig.getAutogeneratedColumnDepth(),
                extractorConfig.getPrefixes(),
                extractorConfig.getDisabledColumns(),
                extractorConfig.getShortNameAliases(),
                extractorConfig.getShortNames(),
                extractorConfig.isQueryingSystemAndRegularTablesTogether(),
                defaultMapper
        );

        return new SqlEndpoint(reformulator, config);
    }

    /**
     * Unknown JSON fields are skipped, which lets the same text also carry settings that
     * parseExtractorConfig reads.
     */
    private static SqlEndpointConfiguration parseConfiguration(
            String configContent,
            java.util.function.Function<Exception, InvalidEndpointConfigurationException> handleException
    ) throws InvalidEndpointConfigurationException {

        ObjectMapper mapper = new ObjectMapper();

        try {
            var configReader = new StringReader(configContent);
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            return mapper.readValue(configReader, SqlEndpointConfiguration.class);
        } catch (IOException | RepositoryException ex) {
            throw handleException.apply(ex);
        }
    }

    @Override
    @SneakyThrows
    public final String handleQuery(
            String endpointName,
            String query,
            UserInfo userInfo,
            ImmutableMultimap<String, String> options,
            boolean nativeConsumption
    ) {
        // Unlike the SPARQL manager, the native-consumption flag and options are passed through to
        // the engine instead of being rejected.
        try {

            SqlEndpoint endpoint = getAuthorizedEndpoint(endpointName, userInfo);

            return endpoint.getReformulator().reformulate(query, options, nativeConsumption);

        } catch (ConfigurationException e) {

            throw new Http400Exception(e.getMessage());
        } catch (Http403Exception ex) {
            // A forbidden endpoint is reported as not found
            throw new Http404Exception();
        } catch (UnsupportedSelectQueryRuntimeException ex) {

            // A SELECT form the SQL parser cannot handle is reported as not implemented.
            throw new Http501Exception(ex.getMessage());
        }
    }

    /**
     * Takes no user information, so no per-user authorization is applied here.
     */
    @Nullable
    public QueryEngine findQueryEngine(String endpointName) {
        SqlEndpoint endpoint = findEndpoint(endpointName);

        return endpoint.getReformulator();

    }

    /**
     * Used as the name in error messages during short-name extraction, since no endpoint exists
     * yet at that point.
     */
    private static final String shortNameExtractorKey = "shortNameExtractor";


    @SneakyThrows
    public final String extractShortName(
            MultipartFile configurationFile,
            MultipartFile r2rmlFile,
            MultipartFile ontologyFile,
            MultipartFile lensesFile,
            MultipartFile dbMetadataFile,
            MultipartFile sparqlRulesFile
    ) throws Http400Exception {

        // Read once and used both as the configuration payload and as the input to both parses.
        final String configContent = ConfigurationTools.readFileAsString(configurationFile);

        // No SPARQL views are passed. The extractor settings are read from the main configuration
        // text.
        SqlEndpointConfigurationPayloads payloads = new SqlEndpointConfigurationPayloadsImpl(
                ConfigurationTools.readFileAsString(r2rmlFile),
                ConfigurationTools.readFileAsString(ontologyFile),
                configContent,
                ConfigurationTools.readFileAsString(dbMetadataFile),
                ConfigurationTools.readFileAsString(lensesFile),
                ConfigurationTools.readFileAsString(sparqlRulesFile),
                null
        );
        try {
            SqlEndpointConfiguration config = parseConfiguration(
                    configContent,
                    e -> new InvalidEndpointConfigurationException(shortNameExtractorKey, e.getMessage())
            );
            var extractorConfig = parseExtractorConfig(
                    configContent,
                    e -> new InvalidEndpointConfigurationException(shortNameExtractorKey, String.format("Problem in loading the config file: %1$s", e.getMessage()))
            );

            // Builds only the OBDA specification, not a query engine. A failure here surfaces as
            // 400.
            final OBDASpecification obdaSpecification = payloads.toOntopConfiguration(config).loadOBDASpecification();


            // This is the shortnames ReformulationSettings, a different class from the imported
            // core one. Fixed arguments are combined with the prefixes and disabled columns taken
            // from the configuration.
            var options = new ai.ontopic.bi.reformulation.shortnames.ReformulationSettings(
                    true,
                    false,
                    1,
                    extractorConfig.getPrefixes(),
                    extractorConfig.getDisabledColumns(),
                    false,
                    obdaSpecification
            );

            return options.getShortNamesJson();

        } catch (InvalidEndpointConfigurationException | OBDASpecificationException ex) {

            throw new Http400Exception(ex.getMessage());
        }

    }

    /**
     * Any exception, checked or unchecked, is turned into the caller's invalid-configuration
     * error. The result is a JsonReformulationSettings returned as the core ReformulationSettings
     * type.
     */
    private static ReformulationSettings parseExtractorConfig(
            String configContent,
            java.util.function.Function<Exception, InvalidEndpointConfigurationException> handleException
    ) throws InvalidEndpointConfigurationException {

        ObjectMapper mapper = new ObjectMapper();

        try {
            final StringReader configReader;
            // Null content is parsed as "{}", so a settings object is still produced, with no
            // fields taken from JSON.
            if (configContent != null) {
                configReader = new StringReader(configContent);
            } else {
                configReader = new StringReader("{}");
            }
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            return mapper.readValue(configReader, JsonReformulationSettings.class);
        } catch (Exception ex) {
            throw handleException.apply(ex);
        }
    }
}
