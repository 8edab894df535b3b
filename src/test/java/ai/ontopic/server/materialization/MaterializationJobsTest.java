/*
 * Runs materialization jobs whose results go to a local results folder, using the helpers of
 * MaterializationTestBase: start posts a job, waitForEnd polls it until it ends, and download
 * fetches its file. One test follows a gzipped N-Triples job to the parsed graph. The other checks
 * that a bad mapping is reported, that jobs are listed newest first, and that deleting a job
 * removes its generated file.
 */
package ai.ontopic.server.materialization;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;
import org.junit.jupiter.api.Test;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** Jobs with local file storage. */
class MaterializationJobsTest extends MaterializationTestBase {

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) {
        commonSettings(registry);
        // Results are written under DIR/results, so the generated file is a local path that the
        // test can check before and after deletion.
        registry.add("materialization-result-dir", () -> DIR.resolve("results").toString());
    }

    @Test
    void materializesTheMappedRowsIntoAGzippedNTriplesFile() throws Exception {
        String jobId = start(resource("mapping.ttl"), "ntriples", "gzip");

        JsonNode status = waitForEnd(jobId);
        assertEquals("done", status.get("state").asText(), status.toString());
        // The name carries the format extension and then the compression extension, so ntriples
        // with gzip ends in .nt.gz.
        assertTrue(status.get("generatedFile").asText().endsWith(".nt.gz"));
        byte[] file = download(jobId);
        // The download is still compressed; it is gunzipped here before parsing, and
        // assertRowsGraph expects the six triples of the three rows.
        assertRowsGraph(Rio.parse(new GZIPInputStream(new ByteArrayInputStream(file)), "", RDFFormat.NTRIPLES));
    }

    @Test
    void listsJobsNewestFirstDeletesThemAndReportsAWrongMapping() throws Exception {
        String done = start(resource("mapping.ttl"), "turtle", "none");
        JsonNode doneStatus = waitForEnd(done);
        // Renaming the table in the mapping points it at a table that does not exist. The null
        // format and compression leave those parameters out of the request.
        String failed = start(resource("mapping.ttl").replace("mat_person", "mat_missing"), null, null);

        JsonNode failedStatus = waitForEnd(failed);
        assertEquals("failed", failedStatus.get("state").asText());
        // The error message must name the missing table, with the whole status shown if it does
        // not.
        assertTrue(failedStatus.get("errorMessage").asText().contains("mat_missing"), failedStatus.toString());

        JsonNode jobs = new ObjectMapper().readTree(mvc.perform(get("/materialization/jobs").param("page", "1"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
        // The failed job was started after the done one, so newest first puts it at index 0 and
        // the done job at index 1.
        assertEquals(failed, jobs.get(0).get("jobId").asText());
        assertEquals(done, jobs.get(1).get("jobId").asText());

        // generatedFile is a URI, here a local file one, which is turned into a Path to check on
        // disk.
        Path file = Path.of(URI.create(doneStatus.get("generatedFile").asText()));
        assertTrue(Files.exists(file));
        mvc.perform(delete("/materialization/job/" + done)).andExpect(status().isNoContent());
        mvc.perform(get("/materialization/job/" + done)).andExpect(status().isNotFound());
        // Deleting the job must also delete its generated file.
        assertFalse(Files.exists(file));
    }
}
