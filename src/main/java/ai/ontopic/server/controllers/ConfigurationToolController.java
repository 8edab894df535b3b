/*
 * Exposes one multipart POST endpoint that takes an R2RML mapping and a configuration file, plus
 * optional ontology, SPARQL rules, lenses and DB metadata uploads, and returns the string produced
 * by SqlEndpointManager.extractShortName. The controller keeps no state beyond the injected
 * manager and checks none of the uploads itself. Parsing, short-name generation and any
 * Http400Exception all come from the manager.
 */
package ai.ontopic.server.controllers;

import ai.ontopic.server.exceptions.Http400Exception;
import ai.ontopic.server.manager.SqlEndpointManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@Tag(name = "Configuration tools")
@RequestMapping(path = "/configuration-tools/")
public class ConfigurationToolController {

    /**
     * Injected once through the constructor and shared by every request, since the controller only
     * delegates to it.
     */
    private final SqlEndpointManager sqlEndpointManager;

    @Autowired
    public ConfigurationToolController(SqlEndpointManager sqlEndpointManager) {
        this.sqlEndpointManager = sqlEndpointManager;
    }

    /**
     * The returned String is sent unchanged as the response body under application/json, so the
     * manager's result is what the client receives as JSON.
     */
    @Operation(summary = "Generate short names for properties and classes",
            requestBody = @RequestBody(description = "Configuration files (R2RML mapping, lenses, ontology, JSON configuration, etc.)",
                    content = @Content(schema = @Schema)))
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "SQL endpoint updated or created (synchronous mode)"),
            @ApiResponse(responseCode = "202",
                    description = "Request accepted (asynchronous mode). SQL database creation or update under progress."),
            @ApiResponse(responseCode = "400", description = "Invalid request", content = @Content),
            @ApiResponse(responseCode = "401", description = "Authentication needed", content = @Content),
            @ApiResponse(responseCode = "403", description = "Operation forbidden", content = @Content),
            @ApiResponse(responseCode = "503", description = "Service unavailable (e.g. due to an invalid or missing license)", content = @Content)
    })
    @RequestMapping(value = "short-names", method = RequestMethod.POST, consumes = "multipart/form-data", produces = "application/json")
    private String generateShortNames(@Parameter(description = "R2RML mapping") @RequestParam("r2rml") MultipartFile r2rmlFile,
                                      @Parameter(description = "Configuration") @RequestParam("configuration") MultipartFile configurationFile,
                                      @Parameter(description = "OWL/RDFS ontology (optional)") @RequestParam(value = "ontology", required = false) MultipartFile ontologyFile,
                                      @Parameter(description = "SPARQL rules (optional)") @RequestParam(value = "sparqlRules", required = false) MultipartFile sparqlRulesFile,
                                      @Parameter(description = "Lenses (optional)") @RequestParam(value = "lenses", required = false) MultipartFile lensesFile,
                                      @Parameter(description = "DB metadata (optional)") @RequestParam(value = "dbMetadata", required = false) MultipartFile dbMetadataFile
    ) throws Http400Exception {
        // The manager takes the uploads in a different order than the request declares them:
        // configuration first, then R2RML, ontology, lenses, DB metadata and finally SPARQL rules.
        // Reordering either side needs the other to follow. Optional parts the client leaves out
        // arrive here as null.
        return sqlEndpointManager.extractShortName(configurationFile, r2rmlFile, ontologyFile, lensesFile , dbMetadataFile, sparqlRulesFile);
    }
}
