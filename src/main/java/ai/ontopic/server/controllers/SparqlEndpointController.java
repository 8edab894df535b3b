/*
 * Serves the HTTP API for SPARQL endpoints: SPARQL 1.1 Protocol querying, SPARQL-to-SQL
 * reformulation, and creating, replacing, inspecting, listing and removing endpoints by ID. Each
 * handler only binds path, query-string, header, form or multipart values and passes them to the
 * one injected SparqlEndpointManager, which does the work. The three query handlers share one path
 * and differ by HTTP method and consumed content type. All three call handleRequest with the same
 * argument order and answer through the servlet response, not a return value. Caller identity is
 * rebuilt from each request by createUserInfo, which the SQL endpoint controller also uses.
 */
package ai.ontopic.server.controllers;

import ai.ontopic.server.configuration.UserInfo;
import ai.ontopic.server.manager.SparqlEndpointManager;
import ai.ontopic.server.models.EndpointInfo;
import ai.ontopic.server.models.EndpointStatus;
import ai.ontopic.server.models.EndpointVersion;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import it.unibz.inf.ontop.endpoint.processor.SparqlQueryExecutor;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@Tag(name = "SPARQL endpoints")
public class SparqlEndpointController {

    private static Logger logger = org.slf4j.LoggerFactory.getLogger(SparqlEndpointController.class);

    /**
     * Set once through the constructor and used by every handler. The controller holds no other
     * per-request or per-endpoint data, so it does no checks, caching or status mapping of its
     * own.
     */
    private final SparqlEndpointManager sparqlEndpointManager;

    /**
     * Spring supplies the manager by constructor injection, which lets the field be final and set
     * exactly once.
     */
    @Autowired
    public SparqlEndpointController(SparqlEndpointManager sparqlEndpointManager) {
        this.sparqlEndpointManager = sparqlEndpointManager;
    }


    /**
     * GET form of the protocol: the query and any graph URIs arrive as URL parameters, so they
     * must be URL-encoded by the client. The missing "query" parameter is the only binding failure
     * here, because every other parameter is optional.
     */
    @Operation(summary = "Query the VKG with a SPARQL query",
            description = "Implements the SPARQL Protocol 1.1 (<https://www.w3.org/TR/2013/REC-sparql11-protocol-20130321/#query-via-get>)")
    @ApiResponses({
            @ApiResponse(responseCode = "200" , description = "Results from the SPARQL query"),
            @ApiResponse(responseCode = "400", description = "Invalid request", content = @Content),
            @ApiResponse(responseCode = "401", description = "Authentication needed to access this SPARQL endpoint"),
            @ApiResponse(responseCode = "404", description = "The SPARQL endpoint was not found (not existing or not enough rights)", content = @Content),
            @ApiResponse(responseCode = "406", description = "The requested content-type is not supported or is not compatible with the SPARQL query type", content = @Content),
            @ApiResponse(responseCode = "500", description = "Internal error with the SPARQL endpoint", content = @Content),
            @ApiResponse(responseCode = "501", description = "Unsupported SPARQL query", content = @Content),
            @ApiResponse(responseCode = "503" , description = "Service unavailable (e.g. due to an invalid or missing license)" , content = @Content)
    })
    @RequestMapping(value = "/sparql-endpoint/{endpointId}/sparql", method = RequestMethod.GET)
    private void queryViaGet(
            @Parameter(description = "ID of the SPARQL endpoint")
            @PathVariable("endpointId") String endpointId,
            @Parameter(description = "SPARQL query", example = "SELECT * { ?s ?p ?o } LIMIT 10")
            @RequestParam("query") String query,
            @Parameter(description = "URIs of the default graphs")
            @RequestParam(value = "default-graph-uri", required = false) String[] defaultGraphUris,
            @Parameter(description = "URIs of the named graphs")
            @RequestParam(value = "named-graph-uri", required = false) String[] namedGraphUris,
            @Parameter(description = "Requested content-type" )
            @RequestHeader(value = "Accept", required = false) String acceptHeader,
            HttpServletRequest request,
            HttpServletResponse response) {

        // The handler returns nothing, so the client receives results only through the response
        // object passed in. Absent graph parameters arrive as null arrays, and repeated ones
        // collect in order, e.g. ?default-graph-uri=a&default-graph-uri=b gives {"a","b"}. A
        // missing Accept header is forwarded as null.
        sparqlEndpointManager.handleRequest(
                endpointId,
                request,
                createUserInfo(request),
                acceptHeader,
                query,
                defaultGraphUris,
                namedGraphUris,
                response
        );
    }
    /**
     * Builds a new UserInfo from the given request on every call and keeps nothing between calls,
     * so each handler sees only its own request's identity. It is public and static so
     * SqlEndpointController can derive user info the same way without holding this controller.
     */
    public static UserInfo createUserInfo(HttpServletRequest request) {
        return new UserInfo(request);
    }

    /**
     * Shares its path and POST method with queryViaDirectPost, so the request Content-Type alone
     * picks the handler. Spring rejects a POST carrying neither media type as unsupported. The
     * handler is hidden from the OpenAPI document because only one POST body form can be described
     * there.
     */
    @Hidden
    @RequestMapping(value = "/sparql-endpoint/{endpointId}/sparql", method = RequestMethod.POST, consumes = "application/x-www-form-urlencoded")
    private void queryViaFormPost(
            @PathVariable("endpointId") String endpointId,
            @RequestParam("query") String query,
            @RequestParam(value = "default-graph-uri", required = false) String[] defaultGraphUris,
            @RequestParam(value = "named-graph-uri", required = false) String[] namedGraphUris,
            @RequestHeader(value = "Accept", required = false) String acceptHeader,
            HttpServletRequest request,
            HttpServletResponse response) {

        // Here "query" is read from the URL-encoded form body, while the graph URIs may come from
        // the form or the URL. The call is otherwise identical to the GET path, so both produce
        // the same kind of result.
        sparqlEndpointManager.handleRequest(
                endpointId,
                request,
                createUserInfo(request),
                acceptHeader,
                query,
                defaultGraphUris,
                namedGraphUris,
                response
        );
    }

    /**
     * Direct POST form: the whole request body is the SPARQL text, which avoids URL-encoding and
     * length limits on long queries. The graph URIs still come from request parameters.
     */
    @Operation(summary = "Query the VKG with a SPARQL query",
            description = "Implements both \"query via URL-encoded POST\" and \"query via POST directly\" of the SPARQL Protocol 1.1 " +
                    "(<https://www.w3.org/TR/2013/REC-sparql11-protocol-20130321/#query-operation>). " +
                    "Only \"query via POST directly\" is described here due to limitations with the OpenAPI documentation format.",
            requestBody = @RequestBody(content =
            @Content(mediaType = "application/sparql-query", examples = @ExampleObject("SELECT * { ?s ?p ?o } LIMIT 10"))))
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Results from the SPARQL query"),
            @ApiResponse(responseCode = "400", description = "Invalid request", content = @Content),
            @ApiResponse(responseCode = "401", description = "Authentication needed to access this SPARQL endpoint", content = @Content),
            @ApiResponse(responseCode = "404", description = "The SPARQL endpoint was not found (not existing or not enough rights)", content = @Content),
            @ApiResponse(responseCode = "406", description = "The requested content-type is not supported or is not compatible with the SPARQL query type", content = @Content),
            @ApiResponse(responseCode = "500", description = "Internal error with the SPARQL endpoint", content = @Content),
            @ApiResponse(responseCode = "501", description = "Unsupported SPARQL query", content = @Content),
            @ApiResponse(responseCode = "503" , description = "Service unavailable (e.g. due to an invalid or missing license)" , content = @Content)
    })
    @RequestMapping(value = "/sparql-endpoint/{endpointId}/sparql", method = RequestMethod.POST, consumes = "application/sparql-query")
    private void queryViaDirectPost(
            @Parameter(description = "ID of the SPARQL endpoint")
            @PathVariable("endpointId") String endpointId,
            @Parameter(description = "Requested content-type" )
            @RequestHeader(value = "Accept", required = false) String acceptHeader,
            @Parameter(description = "SPARQL query")
            @org.springframework.web.bind.annotation.RequestBody String sparqlQuery,
            @Parameter(description = "URIs of the default graphs")
            @RequestParam(value = "default-graph-uri", required = false) String[] defaultGraphUris,
            @Parameter(description = "URIs of the named graphs")
            @RequestParam(value = "named-graph-uri", required = false) String[] namedGraphUris,
            HttpServletRequest request,
            HttpServletResponse response) {

        // The raw body string is passed where the other two handlers pass the "query" parameter,
        // so all three query forms converge on one manager entry point.
        sparqlEndpointManager.handleRequest(
                endpointId,
                request,
                createUserInfo(request),
                acceptHeader,
                sparqlQuery,
                defaultGraphUris,
                namedGraphUris,
                response
        );
    }

    /**
     * Creates or replaces the endpoint named in the path from uploaded files; r2rml and
     * configuration are required, while ontology, lenses and dbMetadata are optional and bind as
     * null when absent. A missing "async" binds as false because the primitive boolean has no
     * default value set here.
     */
    @Operation(summary = "Update an existing or create a new SPARQL endpoint (synchronous or asynchronous)" ,
            requestBody = @RequestBody(
                    description = "Configuration files (R2RML mapping, lenses, ontology, JSON configuration, etc.)",
                    content = @Content(schema = @Schema(hidden = false))))
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200" , description = "SPARQL endpoint updated or created (synchronous mode)"),
            @ApiResponse(responseCode = "202" , description = "Request accepted (asynchronous mode). " +
                    "SPARQL endpoint creation or update under progress."),
            @ApiResponse(responseCode = "400" , description = "Invalid request" , content = @Content),
            @ApiResponse(responseCode = "401", description = "Authentication needed" , content = @Content),
            @ApiResponse(responseCode = "403", description = "Operation forbidden" , content = @Content),
            @ApiResponse(responseCode = "503" , description = "Service unavailable (e.g. due to an invalid or missing license)" , content = @Content)
    })
    @RequestMapping(value = "/sparql-endpoint/{endpointId}", method = RequestMethod.PUT, consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    private ResponseEntity<EndpointVersion> putEndpoint(
            @Parameter(description = "ID of the SPARQL endpoint")
            @PathVariable("endpointId") String endpointId,
            @Parameter(description = "Run asynchronously? False by default")
            @RequestParam(value = "async", required = false) boolean async,
            @Parameter(description = "R2RML mapping")
            @RequestParam("r2rml") MultipartFile r2rmlFile,
            @Parameter(description = "Configuration")
            @RequestParam("configuration") MultipartFile configurationFile,
            @Parameter(description = "OWL/RDFS ontology (optional)")
            @RequestParam(value = "ontology", required = false) MultipartFile ontologyFile,
            @Parameter(description = "Lenses (optional)")
            @RequestParam(value = "lenses", required = false) MultipartFile lensesFile,
            @Parameter(description = "DB metadata (optional)")
            @RequestParam(value = "dbMetadata", required = false) MultipartFile dbMetadataFile)
    {

        // The manager takes its arguments by position, and their order differs from the request
        // parameters (configuration comes before r2rml), so a reorder here would silently swap
        // files. The returned number is the endpoint version that identifies this upload.
        long version = sparqlEndpointManager.createEndpointFromUpload(
                endpointId,
                configurationFile,
                r2rmlFile,
                ontologyFile,
                lensesFile,
                dbMetadataFile,
                async
        );

        // The status reflects only the requested mode, not whether the work has finished. For
        // example, async=true with a returned version 7 answers 202 with body version 7, and the
        // caller can then track progress through getEndpointStatus.
        HttpStatus status = async ? HttpStatus.ACCEPTED : HttpStatus.OK;
        return new ResponseEntity<>(new EndpointVersion(version), status);
    }


    /**
     * Removes the endpoint by path ID; the documented responses are only 204 and 503.
     */
    @Operation(summary = "Remove a SPARQL endpoint")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204" , description = "SPARQL endpoint removed" , content = @Content),
            @ApiResponse(responseCode = "503" , description = "Service unavailable (e.g. due to an invalid or missing license)" , content = @Content)
    })
    @RequestMapping(value = "/sparql-endpoint/{endpointId}", method = RequestMethod.DELETE)
    private ResponseEntity<String> deleteEndpoint(
            @Parameter(description = "ID of the SPARQL endpoint")
            @PathVariable("endpointId") String endpointId) {
        // The undeploy must finish without throwing before the 204 is built, so any failure
        // surfaces from the manager rather than as a 204.
        sparqlEndpointManager.undeploy(endpointId);
        // No body is set, so the String type parameter carries nothing and clients should not
        // expect content.
        return new ResponseEntity<>(HttpStatus.NO_CONTENT);
    }


    @Operation(summary = "Get the status of the SPARQL endpoint",
            description = "Returns the current status the SPARQL endpoint. Useful for keeping track of async " +
                    "updates.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Current status of the SPARQL endpoint"),
            @ApiResponse(responseCode = "400", description = "Invalid request", content = @Content),
            @ApiResponse(responseCode = "401", description = "Authentication needed", content = @Content),
            @ApiResponse(responseCode = "403", description = "Operation forbidden", content = @Content),
            @ApiResponse(responseCode = "404", description = "The SPARQL endpoint was not found", content = @Content),
            @ApiResponse(responseCode = "500", description = "Internal error", content = @Content),
            @ApiResponse(responseCode = "503" , description = "Service unavailable (e.g. due to an invalid or missing license)" , content = @Content)
    })
    @RequestMapping(value = "/sparql-endpoint/{endpointId}", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    private EndpointStatus getEndpointStatus(
            @Parameter(description = "ID of the SPARQL endpoint")
            @PathVariable("endpointId") String endpointId)
    {
        return sparqlEndpointManager.getStatus(endpointId);
    }

    /**
     * Returns the translated SQL as plain text instead of running it. When forNativeConsumption is
     * omitted it defaults to false, and true is documented as not yet supported (501).
     */
    @Operation(summary = "Reformulate the SPARQL query into a SQL query",
            description = "Reformulate the SPARQL query into a SQL query directly executable on the data source")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "SQL query after reformulation", content = @Content),
            @ApiResponse(responseCode = "400", description = "Invalid request", content = @Content),
            @ApiResponse(responseCode = "401", description = "Authentication needed to access this SPARQL endpoint", content = @Content),
            @ApiResponse(responseCode = "404", description = "The SPARQL endpoint was not found (not existing or not enough rights)", content = @Content),
            @ApiResponse(responseCode = "500", description = "Internal error with the SPARQL endpoint", content = @Content),
            @ApiResponse(responseCode = "501", description = "forNativeConsumption is not yet supported or unsupported SPARQL query", content = @Content),
            @ApiResponse(responseCode = "503" , description = "Service unavailable (e.g. due to an invalid or missing license)" , content = @Content)
    })
    @RequestMapping(value = "/sparql-endpoint/{endpointId}/reformulate", method = RequestMethod.GET, produces = "text/plain; charset=UTF-8")
    @ResponseBody
    private ResponseEntity<String> reformulate(
            @Parameter(description = "ID of the SPARQL endpoint")
            @PathVariable("endpointId") String endpointId,
            @Parameter(description = "SPARQL query")
            @RequestParam("query") String query,
            @Parameter(description = "Is the reformulated query intended to be run directly by the user (with no " +
                    "post-processing)? False by default. Not yet supported when set to true.")
            @RequestParam(value = "forNativeConsumption", defaultValue = "false") boolean forNativeConsumption,
            HttpServletRequest request
    ) {
        // Unlike the query handlers, this one gets a return value and does not touch the response
        // directly. The request headers are converted by the Ontop endpoint helper before being
        // passed alongside the caller identity.
        String result = sparqlEndpointManager.handleQuery(
                endpointId,
                query,
                createUserInfo(request),
                SparqlQueryExecutor.httpHeaders(request),
                forNativeConsumption
        );
        // The Content-Type is set explicitly to match the mapping's produces value, so the UTF-8
        // charset is sent with the text even though the body is a plain String.
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.CONTENT_TYPE, "text/plain; charset=UTF-8");
        return new ResponseEntity<>(result, headers, HttpStatus.OK);
    }

    /**
     * Lists endpoints for the calling user; which ones appear is decided by the manager from the
     * UserInfo, not by this controller.
     */
    @Operation(summary = "List the SPARQL endpoints the user has access to",
            description = "Lists the SPARQL endpoints the user has access to")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "List of SPARQL endpoints"),
            @ApiResponse(responseCode = "500", description = "Internal error", content = @Content),
            @ApiResponse(responseCode = "503" , description = "Service unavailable (e.g. due to an invalid or missing license)" , content = @Content)
    })
    @RequestMapping(value = "/sparql-endpoints", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    private List<EndpointInfo> listEndpoints(
            HttpServletRequest request
    ) {
        return sparqlEndpointManager.listEndpoints(createUserInfo(request));
    }
}
