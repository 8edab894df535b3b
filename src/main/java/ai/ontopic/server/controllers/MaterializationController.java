/*
 * Exposes REST endpoints that start, inspect, list, delete and download materialization jobs,
 * which turn a mapping and its configuration files into an RDF file. Each handler forwards to the
 * injected MaterializationManager, which holds the job state, so the controller keeps none. A
 * client posts the files to to-rdf-file and follows the returned Location to poll the job. It then
 * fetches job/{jobId}/rdf-file and can delete the job afterwards. Listing and download pass user
 * information built from the request by SparqlEndpointController.createUserInfo, while the status
 * and delete endpoints pass only the job ID.
 */
package ai.ontopic.server.controllers;

import ai.ontopic.server.configuration.Compression;
import ai.ontopic.server.configuration.RDFFormat;
import ai.ontopic.server.manager.MaterializationManager;
import ai.ontopic.server.models.JobStatus;
import ai.ontopic.server.models.MaterializationJobStatus;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring creates this controller only when the enable-materialization property is present and not
 * set to false; otherwise none of these paths are mapped.
 */
@RestController
@Tag(name = "Materialization")
@RequestMapping(path = "/materialization/")
@ConditionalOnProperty("enable-materialization")
public class MaterializationController {

    /**
     * Shared by all requests; every handler below delegates its work to it.
     */
    private final MaterializationManager materializationManager;

    /**
     * Constructor injection keeps the manager final, so it is set once before any request is
     * served.
     */
    @Autowired
    public MaterializationController(MaterializationManager materializationManager) {
        this.materializationManager = materializationManager;
    }

    @Operation(summary = "Materialize a knowledge graph into an RDF file",
            requestBody = @RequestBody(description = "Configuration files (R2RML mapping, lenses, ontology, JSON configuration, etc.)",
                    content = @Content(schema = @Schema)))
    @ApiResponses({
            @ApiResponse(responseCode = "201", description = "New materialization job created. Its location is sent as HTTP header."),
            @ApiResponse(responseCode = "400", description = "Invalid request", content = @Content),
            @ApiResponse(responseCode = "401", description = "Authentication needed", content = @Content),
            @ApiResponse(responseCode = "403", description = "Operation forbidden", content = @Content),
            @ApiResponse(responseCode = "500", description = "Server error", content = @Content),
            @ApiResponse(responseCode = "503", description = "Service unavailable (e.g. due to an invalid or missing license)", content = @Content)
    })
    @RequestMapping(value = "to-rdf-file", method = RequestMethod.POST, consumes = "multipart/form-data", produces = "application/json")
    private ResponseEntity<MaterializationJobStatus> materializeToRdfFile(
            @Parameter(description = "File base name") @RequestParam("file-basename") String fileBasename,
            @Parameter(description = "project ID (optional)") @RequestParam(value = "projectId", required = false) String projectId,
            @Parameter(description = "RDF format. Default value: turtle.") @RequestParam(value = "format", defaultValue = "turtle") RDFFormat format,
            @Parameter(description = "Compression format. Default value: zip.") @RequestParam(value = "compression", defaultValue = "zip") Compression compression,
            @Parameter(description = "R2RML mapping") @RequestParam("r2rml") MultipartFile r2rmlFile,
            @Parameter(description = "Configuration") @RequestParam("configuration") MultipartFile configurationFile,
            @Parameter(description = "OWL/RDFS ontology (optional)") @RequestParam(value = "ontology", required = false) MultipartFile ontologyFile,
            @Parameter(description = "Lenses (optional)") @RequestParam(value = "lenses", required = false) MultipartFile lensesFile,
            @Parameter(description = "DB metadata (optional)") @RequestParam(value = "dbMetadata", required = false) MultipartFile dbMetadataFile
            ) {

        // All uploads go to the manager with the configuration before the R2RML file, unlike the
        // parameter order above. Format and compression default to turtle and zip when omitted,
        // and absent optional files arrive as null.
        final JobStatus status = materializationManager.startMaterialization(
                fileBasename, projectId, format, compression, configurationFile, r2rmlFile, ontologyFile, lensesFile, dbMetadataFile);

        final HttpHeaders responseHeaders = new HttpHeaders();
        // Points at the status endpoint of this controller: for a job ID abc the header is
        // /materialization/job/abc, matching the job/{jobId} mapping below. Changing either path
        // means changing the other.
        responseHeaders.set("Location", "/materialization/job/" + status.getJobId());
        // Answers 201 with the initial job status as the body, alongside the Location header.
        return new ResponseEntity(status, responseHeaders, HttpStatus.CREATED);
    }

    @Operation(summary = "Get the status of the materialization job",
            description = "Returns the current status the materialization job.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Current status of the materialization job"),
            @ApiResponse(responseCode = "401", description = "Authentication needed", content = @Content),
            @ApiResponse(responseCode = "403", description = "Operation forbidden", content = @Content),
            @ApiResponse(responseCode = "404", description = "The materialization job was not found", content = @Content),
            @ApiResponse(responseCode = "503", description = "Service unavailable (e.g. due to an invalid or missing license)", content = @Content)
    })
    @RequestMapping(value = "job/{jobId}", method = RequestMethod.GET, produces = "application/json")
    @ResponseBody
    private MaterializationJobStatus getJobStatus(@Parameter(description = "Job ID") @PathVariable("jobId") String jobId) {
        // Only the job ID is passed here, with no user information, unlike the listing and
        // download endpoints; any lookup failure comes from the manager.
        return materializationManager.getJobStatus(jobId);
    }

    @Operation(summary = "Returns the latest materialization jobs",
            description = "Returns the latest materialization jobs the current user has access to sorted by creation time")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Current status of the materialization job"),
    })
    @RequestMapping(value = "jobs", method = RequestMethod.GET, produces = "application/json")
    @ResponseBody
    private List<MaterializationJobStatus> listJobs(@Parameter(description = "project ID (optional)") @RequestParam(value = "projectId", required = false) String projectId,
                                                    @Parameter(description = "page index (starts at 1)") @RequestParam(value = "page", defaultValue = "1") int page,
                                                    HttpServletRequest request) {
        // Page numbering starts at 1 and defaults to 1. The page, the optional project filter and
        // the user information derived from the request all go to the manager, which decides which
        // jobs are returned.
        return materializationManager.listJobStatuses(SparqlEndpointController.createUserInfo(request), page, projectId);
    }

    @Operation(summary = "Remove a materialization job (and cancel it if it is still running)")
    @ApiResponses({
            @ApiResponse(responseCode = "204", description = "Job and the generated file removed (if existing)", content = @Content),
            @ApiResponse(responseCode = "401", description = "Authentication needed", content = @Content),
            @ApiResponse(responseCode = "403", description = "Operation forbidden", content = @Content),
            @ApiResponse(responseCode = "503", description = "Service unavailable (e.g. due to an invalid or missing license)", content = @Content)
    })
    @RequestMapping(value = "job/{jobId}", method = RequestMethod.DELETE)
    private ResponseEntity<String> deleteJob(@Parameter(description = "ID of the materialization job") @PathVariable("jobId") String jobId) {
        // The response is 204 whenever deleteJob returns normally; any cancelling of a running job
        // or removal of its file is left to the manager.
        materializationManager.deleteJob(jobId);
        return new ResponseEntity<>(HttpStatus.NO_CONTENT);
    }

    @Operation(summary = "Get the materialized RDF file", description = "Returns the materialized RDF file.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "RDF file"),
            @ApiResponse(responseCode = "401", description = "Authentication needed", content = @Content),
            @ApiResponse(responseCode = "403", description = "Operation forbidden", content = @Content),
            @ApiResponse(responseCode = "404", description = "The materialized file doesn't exist", content = @Content),
            @ApiResponse(responseCode = "503", description = "Service unavailable (e.g. due to an invalid or missing license)", content = @Content)
    })
    @RequestMapping(value = "job/{jobId}/rdf-file", method = RequestMethod.GET)
    private void downloadRdfFile(
            @Parameter(description = "Job ID") @PathVariable("jobId") String jobId,
            HttpServletRequest request, HttpServletResponse response) {
        // Returns void and hands over the servlet response, so the body, headers and status of the
        // download come from the manager rather than from a return value.
        materializationManager.downloadGeneratedFile(jobId, SparqlEndpointController.createUserInfo(request), response);
    }
}
