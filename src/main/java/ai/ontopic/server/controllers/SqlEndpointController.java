/*
 * Serves the HTTP API for SQL endpoints: reformulating SQL over the virtual knowledge graph into
 * source SQL, and creating, replacing, inspecting, listing and removing endpoints by ID. Its shape
 * mirrors the SPARQL endpoint controller, with each handler binding request values and passing
 * them to the one injected SqlEndpointManager. It has no query-execution handler; the only query
 * operation returns reformulated text. Caller identity comes from
 * SparqlEndpointController.createUserInfo, so both endpoint kinds derive user info from a request
 * in the same way.
 */
package ai.ontopic.server.controllers;

import ai.ontopic.server.manager.SqlEndpointManager;
import ai.ontopic.server.models.EndpointInfo;
import ai.ontopic.server.models.EndpointStatus;
import ai.ontopic.server.models.EndpointVersion;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import it.unibz.inf.ontop.endpoint.processor.SparqlQueryExecutor;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@Tag(name = "SQL endpoints")
public class SqlEndpointController {

    private static Logger logger = org.slf4j.LoggerFactory.getLogger(SqlEndpointController.class);

    /**
     * Set once through the constructor and used by every handler. The controller does no
     * validation or status mapping of its own beyond choosing 200, 202 or 204.
     */
    private final SqlEndpointManager sqlEndpointManager;

    /**
     * Spring supplies the manager by constructor injection, which lets the field be final.
     */
    @Autowired
    public SqlEndpointController(SqlEndpointManager sqlEndpointManager) {
        this.sqlEndpointManager = sqlEndpointManager;
    }

    /**
     * Both query and forNativeConsumption come from URL parameters; forNativeConsumption defaults
     * to false when omitted. Unlike the SPARQL variant, true is not documented as unsupported
     * here.
     */
    @Operation(summary = "Reformulate the SQL query into a source SQL query",
            description = "Reformulate the SQL query over the VKG into a SQL query directly executable on the data source")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "SQL query after reformulation", content = @Content),
            @ApiResponse(responseCode = "400", description = "Invalid request", content = @Content),
            @ApiResponse(responseCode = "401", description = "Authentication needed to access this SQL endpoint", content = @Content),
            @ApiResponse(responseCode = "404", description = "The SQL endpoint was not found (not existing or not enough rights)", content = @Content),
            @ApiResponse(responseCode = "500", description = "Internal error with the SQL endpoint", content = @Content),
            @ApiResponse(responseCode = "501", description = "Unsupported SQL query", content = @Content),
            @ApiResponse(responseCode = "503" , description = "Service unavailable (e.g. due to an invalid or missing license)" , content = @Content)
    })
    @RequestMapping(value = "/sql-endpoint/{endpointId}/reformulate", method = RequestMethod.GET, produces = "text/plain; charset=UTF-8")
    @ResponseBody
    private ResponseEntity<String> reformulate(
            @Parameter(description = "ID of the SQL endpoint")
            @PathVariable("endpointId") String endpointId,
            @Parameter(description = "SQL query")
            @RequestParam("query") String query,
            @Parameter(description = "Is the reformulated query intended to be run directly by the user (with no " +
                    "post-processing)? False by default")
            @RequestParam(value = "forNativeConsumption", defaultValue = "false") boolean forNativeConsumption,
            HttpServletRequest request
    ) {
        // The headers are built before the manager call. If handleQuery throws, they are simply
        // discarded and no 200 response is formed.
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.CONTENT_TYPE, "text/plain; charset=UTF-8");
        // The user identity is built by the SPARQL controller's static helper, and the request
        // headers by the Ontop endpoint helper, so both controllers pass the same kinds of caller
        // context to their managers.
        String result = sqlEndpointManager.handleQuery(
                endpointId,
                query,
                SparqlEndpointController.createUserInfo(request),
                SparqlQueryExecutor.httpHeaders(request),
                forNativeConsumption
        );
        return new ResponseEntity<>(result, headers, HttpStatus.OK);
    }

    /**
     * Returns the manager's status object as JSON. This is the way to follow an asynchronous
     * putEndpoint.
     */
    @Operation(summary = "Get the status of the SQL endpoint",
            description = "Returns the current status the SQL endpoint. Useful for keeping track of async " +
                    "updates.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Current status of the SQL endpoint"),
            @ApiResponse(responseCode = "400", description = "Invalid request", content = @Content),
            @ApiResponse(responseCode = "401", description = "Authentication needed", content = @Content),
            @ApiResponse(responseCode = "403", description = "Operation forbidden", content = @Content),
            @ApiResponse(responseCode = "404", description = "The SQL endpoint was not found", content = @Content),
            @ApiResponse(responseCode = "500", description = "Internal error", content = @Content),
            @ApiResponse(responseCode = "503" , description = "Service unavailable (e.g. due to an invalid or missing license)" , content = @Content)
    })
    @RequestMapping(value = "/sql-endpoint/{endpointId}", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    private EndpointStatus getEndpointStatus(
            @Parameter(description = "ID of the SQL endpoint")
            @PathVariable("endpointId") String endpointId)
    {
        return sqlEndpointManager.getStatus(endpointId);
    }

    /**
     * Accepts the same files as the SPARQL endpoint upload plus the optional sparqlRules and
     * sparqlViews files; r2rml and configuration are required, and the other five bind as null
     * when absent.
     */
    @Operation(summary = "Update an existing or create a new SQL endpoint (synchronous or asynchronous)" ,
            requestBody = @RequestBody(
                description = "Configuration files (R2RML mapping, lenses, ontology, JSON configuration, etc.)",
                content = @Content(schema = @Schema(hidden = false))))
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200" , description = "SQL endpoint updated or created (synchronous mode)"),
            @ApiResponse(responseCode = "202" , description = "Request accepted (asynchronous mode). " +
                    "SQL database creation or update under progress."),
            @ApiResponse(responseCode = "400" , description = "Invalid request" , content = @Content),
            @ApiResponse(responseCode = "401", description = "Authentication needed" , content = @Content),
            @ApiResponse(responseCode = "403", description = "Operation forbidden" , content = @Content),
            @ApiResponse(responseCode = "503" , description = "Service unavailable (e.g. due to an invalid or missing license)" , content = @Content)
    })
    @RequestMapping(value = "/sql-endpoint/{endpointId}", method = RequestMethod.PUT, consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    private ResponseEntity<EndpointVersion> putEndpoint(
            @Parameter(description = "ID of the SQL endpoint")
            @PathVariable("endpointId") String endpointId,
            @Parameter(description = "Run asynchronously? False by default")
            @RequestParam(value = "async", defaultValue = "false") boolean async,
            @Parameter(description = "R2RML mapping")
            @RequestParam("r2rml") MultipartFile r2rmlFile,
            @Parameter(description = "Configuration")
            @RequestParam("configuration") MultipartFile configurationFile,
            @Parameter(description = "OWL/RDFS ontology (optional)")
            @RequestParam(value = "ontology", required = false) MultipartFile ontologyFile,
            @Parameter(description = "SPARQL rules (optional)")
            @RequestParam(value = "sparqlRules", required = false) MultipartFile sparqlRulesFile,
            @Parameter(description = "Lenses (optional)")
            @RequestParam(value = "lenses", required = false) MultipartFile lensesFile,
            @Parameter(description = "DB metadata (optional)")
            @RequestParam(value = "dbMetadata", required = false) MultipartFile dbMetadataFile,
            @Parameter(description = "SPARQL views (optional)")
            @RequestParam(value = "sparqlViews", required = false) MultipartFile sparqlViewsFile)
    {
        // The arguments are positional, and their order differs from the request parameter order:
        // configuration precedes r2rml, and sparqlRules and sparqlViews come after lenses and
        // dbMetadata. Keep it aligned with the manager's signature, or uploaded files will be
        // passed into the wrong slots.
        long version = sqlEndpointManager.createEndpointFromUpload(
                endpointId,
                configurationFile,
                r2rmlFile,
                ontologyFile,
                lensesFile,
                dbMetadataFile,
                sparqlRulesFile,
                sparqlViewsFile,
                async
        );

        // The status follows only the requested mode. For example, async=false with version 2
        // answers 200 with body version 2, while async=true would give 202 for the same version.
        HttpStatus status = async ? HttpStatus.ACCEPTED : HttpStatus.OK;
        return new ResponseEntity<>(new EndpointVersion(version), status);
    }


    /**
     * Removes the endpoint by path ID; the documented responses are only 204 and 503.
     */
    @Operation(summary = "Remove a SQL endpoint")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204" , description = "SQL endpoint removed" , content = @Content),
            @ApiResponse(responseCode = "503" , description = "Service unavailable (e.g. due to an invalid or missing license)" , content = @Content)
    })
    @RequestMapping(value = "/sql-endpoint/{endpointId}", method = RequestMethod.DELETE)
    private ResponseEntity<String> deleteEndpoint(
            @Parameter(description = "ID of the SQL endpoint")
            @PathVariable("endpointId") String endpointId) {
        // The 204 is built only after undeploy returns, so any failure propagates from the manager
        // instead of being reported as success.
        sqlEndpointManager.undeploy(endpointId);
        return new ResponseEntity<>(HttpStatus.NO_CONTENT);
    }


    /**
     * Which endpoints appear is decided by the manager from the caller's UserInfo, not by this
     * controller.
     */
    @Operation(summary = "List the SQL endpoints the user has access to",
            description = "Lists the SQL endpoints the user has access to")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "List of SQL endpoints"),
            @ApiResponse(responseCode = "500", description = "Internal error", content = @Content),
            @ApiResponse(responseCode = "503" , description = "Service unavailable (e.g. due to an invalid or missing license)" , content = @Content)
    })
    @RequestMapping(value = "/sql-endpoints", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    private List<EndpointInfo> listEndpoints(
            HttpServletRequest request
    ) {
        // Builds identity with the SPARQL controller's helper, the same as every other SQL handler
        // that needs the caller.
        return sqlEndpointManager.listEndpoints(SparqlEndpointController.createUserInfo(request));
    }

}
