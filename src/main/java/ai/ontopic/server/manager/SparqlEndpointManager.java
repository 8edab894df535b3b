/*
 * Manages SPARQL endpoints stored under the "sparql" subdirectory of a base path. Each endpoint is
 * built from its configuration payloads: the configuration JSON is parsed with Jackson, then
 * combined with the payloads into an Ontop virtual repository, which is initialized and wrapped in
 * a SparqlEndpoint. Uploaded files go through the same route: they are read into payloads,
 * checked, and handed to the inherited deploy step. Queries either return Ontop's reformulation as
 * text or are executed straight into the servlet response. Configuration errors become HTTP 400,
 * I/O errors become 500, and a forbidden endpoint is reported as 404.
 */
package ai.ontopic.server.manager;

import ai.ontopic.server.configuration.SparqlEndpointConfiguration;
import ai.ontopic.server.configuration.UserInfo;
import ai.ontopic.server.configuration.payload.EndpointConfigurationPayloads;
import ai.ontopic.server.configuration.payload.SparqlEndpointConfigurationPayloads;
import ai.ontopic.server.configuration.payload.impl.SparqlEndpointConfigurationPayloadsImpl;
import ai.ontopic.server.exceptions.Http400Exception;
import ai.ontopic.server.exceptions.Http403Exception;
import ai.ontopic.server.exceptions.Http404Exception;
import ai.ontopic.server.exceptions.Http500Exception;
import ai.ontopic.server.exceptions.Http501Exception;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMultimap;

import it.unibz.inf.ontop.exception.OntopInvalidKGQueryException;
import it.unibz.inf.ontop.rdf4j.repository.OntopRepository;
import it.unibz.inf.ontop.rdf4j.repository.OntopRepositoryConnection;
import it.unibz.inf.ontop.rdf4j.repository.impl.OntopVirtualRepository;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.SneakyThrows;

import org.eclipse.rdf4j.query.MalformedQueryException;
import org.eclipse.rdf4j.repository.RepositoryException;
import org.springframework.web.multipart.MultipartFile;

public class SparqlEndpointManager extends AbstractEndpointManager<SparqlEndpoint, EndpointConfigurationPayloads> {

    /**
     * Subdirectory name under the base path that holds SPARQL endpoint definitions.
     */
    private static final String endpointType = "sparql";

    public SparqlEndpointManager(String basePath, Boolean failFast) throws InvalidEndpointConfigurationException {
        super(Path.of(basePath, endpointType), failFast);

        // The storage root is reset only when neither the "sparql" nor the "sql" subdirectory
        // exists and the root is not empty. For example, a base path holding only stray files gets
        // recreated, while one that already has a "sql" folder is left alone.
        if (!baseDirectory.toFile().exists()) {
            if (!Path.of(basePath, "sql").toFile().exists()) {
                Path storagePath = Path.of(basePath);

                if (!ConfigurationTools.isEmptyDirectory(storagePath))
                    ConfigurationTools.recreateDirectory(storagePath);
            }
        }

        // Runs after the directory check, so endpoints are loaded from the state of the storage
        // root after any reset.
        loadEndpoints();
    }

    private void cleanUpBaseDirectory(String basePath) {
        if (!baseDirectory.toFile().exists()) {
            if (!Path.of(basePath, "sql").toFile().exists()) {
                Path storagePath = Path.of(basePath);

                if (!ConfigurationTools.isEmptyDirectory(storagePath))
                    ConfigurationTools.recreateDirectory(storagePath);
            }
        }
    }

    /**
     * Returns the SPARQL-specific payload type, which createEndpoint later casts back.
     */
    @Override
    protected final EndpointConfigurationPayloads readPayloads(Path endpointPath) {
        return loadPayloads(endpointPath);
    }

    private static SparqlEndpointConfigurationPayloads loadPayloads(Path endpointPath) {
        return SparqlEndpointConfigurationPayloadsImpl.load(endpointPath);
    }

    @Override
    protected final SparqlEndpoint createEndpoint(@Nonnull String endpointName, EndpointConfigurationPayloads payloads) {
        // The cast expects SPARQL payloads, as produced by readPayloads or
        // createEndpointFromUpload. Any other payload type throws ClassCastException.
        return createSparqlEndpoint(endpointName, (SparqlEndpointConfigurationPayloads) payloads);
    }

    @Override
    protected final String getEndpointUrl(String endpointName) {

        // For example, the endpoint "sales" is served at "/sparql-endpoint/sales/sparql".
        return "/sparql-endpoint/" + endpointName + "/sparql";
    }

    @SneakyThrows
    public final long createEndpointFromUpload(
            String endpointName,
            MultipartFile configurationFile,
            @Nullable MultipartFile r2rmlFile,
            @Nullable MultipartFile ontologyFile,
            @Nullable MultipartFile lensesFile,
            @Nullable MultipartFile dbMetadataFile,
            boolean async
    ) {
        // Constructor order is r2rml, ontology, configuration, DB metadata, lenses, which differs
        // from the parameter order.
        SparqlEndpointConfigurationPayloadsImpl payloads = new SparqlEndpointConfigurationPayloadsImpl(
                ConfigurationTools.readFileAsString(r2rmlFile),
                ConfigurationTools.readFileAsString(ontologyFile),
                ConfigurationTools.readFileAsString(configurationFile),
                ConfigurationTools.readFileAsString(dbMetadataFile),
                ConfigurationTools.readFileAsString(lensesFile)
        );

        try {
            // Required keys are checked first, so a rejected configuration never reaches deploy.
            checkRequiredKeys(endpointName, payloads);

            return deploy(endpointName, payloads, async);
        } catch (InvalidEndpointConfigurationException ex) {

            throw new Http400Exception(ex.getMessage());
        } catch (IOException e) {

            throw new Http500Exception(e.getMessage());
        }

    }

    /**
     * A missing configuration payload fails immediately with "Missing configuration", before any
     * repository is built.
     */
    @SneakyThrows
    private SparqlEndpoint createSparqlEndpoint(@Nonnull String endpointName, SparqlEndpointConfigurationPayloads payloads) {
        String configContent = payloads.getConfiguration()
                .orElseThrow(() -> new InvalidEndpointConfigurationException(endpointName, "Missing configuration"));

        SparqlEndpointConfiguration config = parseConfiguration(
                configContent,
                e -> new InvalidEndpointConfigurationException(endpointName, e.getMessage())
        );

        try {
            final OntopVirtualRepository repo = OntopRepository.defaultRepository(
                    payloads.toOntopConfiguration(config)
            );

            // The repository must be initialized before it is wrapped. Any RepositoryException
            // raised while building or initializing it becomes an invalid-configuration error
            // tagged with the endpoint name.
            repo.init();

            return new SparqlEndpoint(repo, config);
        } catch (RepositoryException ex) {
            throw new InvalidEndpointConfigurationException(endpointName, ex.getMessage());
        }
    }

    /**
     * Unlike the SQL manager, this mapper keeps Jackson's default of failing on unknown JSON
     * fields. The caller supplies the exception factory so that errors carry the endpoint name.
     */
    @SneakyThrows
    private static SparqlEndpointConfiguration parseConfiguration(
            String configContent,
            java.util.function.Function<Exception, InvalidEndpointConfigurationException> handleException
    ) {

        ObjectMapper mapper = new ObjectMapper();

        try {
            var configReader = new StringReader(configContent);
            return mapper.readValue(configReader, SparqlEndpointConfiguration.class);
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
        // Native consumption is rejected with 501 before any endpoint lookup or authorization.
        if (nativeConsumption)
            throw new Http501Exception("Native consumption not yet supported");

        // Try-with-resources closes the connection once the reformulation string has been
        // returned.
        try (
                OntopRepositoryConnection connection = getAuthorizedEndpoint(endpointName, userInfo)
                        .getConnection()
        ) {

            // Ontop 5.1.2 reformulates without the request's headers.
            return connection.reformulate(query);
        } catch (RepositoryException ex) {
            // Only a cause of type OntopInvalidKGQueryException counts as a client error (400,
            // with the cause's message). Every other repository failure becomes 500 with the outer
            // message.
            Throwable cause = ex.getCause();
            if (ex.getCause() != null)
                if (cause instanceof OntopInvalidKGQueryException)
                    throw new Http400Exception(cause.getMessage());

            throw new Http500Exception(ex.getMessage());
        } catch (Http403Exception ex) {
            // A forbidden endpoint is reported as not found
            throw new Http404Exception();
        }
    }

    /**
     * The result is written to the servlet response rather than returned.
     */
    @SneakyThrows
    public final void handleRequest(
            String endpointName,
            HttpServletRequest httpServletRequest,
            UserInfo userInfo,
            String format,
            String query,
            String[] defaultGraphURIs,
            String[] namedGraphURIs,
            HttpServletResponse httpServletResponse
    ) {
        try {
            SparqlEndpoint endpoint = getAuthorizedEndpoint(endpointName, userInfo);

            final String formatNotNull = Optional.ofNullable(format)
                    .orElse("*/*");

            endpoint.executeQuery(httpServletRequest, formatNotNull, query, httpServletResponse);
        } catch (MalformedQueryException ex) {

            // A query that cannot be parsed is a client error.
            throw new Http400Exception(ex.getMessage());
        } catch (Http403Exception ex) {
            // A forbidden endpoint is reported as not found
            throw new Http404Exception();
        }
    }
}
