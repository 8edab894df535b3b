/*
 * Runs a materialization job whose result goes to an S3 bucket served by a local s3rver process.
 * The test then checks the object is in the bucket and that the download is a zip holding Turtle
 * with the three rows. The static block picks the port and endpoint before the Spring property
 * suppliers need them. @BeforeAll then starts s3rver on that port with the bucket configured and
 * waits for the port, and @AfterAll stops the process.
 */
package ai.ontopic.server.materialization;

import ai.ontopic.server.TestPorts;

import com.fasterxml.jackson.databind.JsonNode;

import io.minio.MinioClient;
import io.minio.StatObjectArgs;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.file.Path;
import java.util.zip.ZipInputStream;

import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs with S3 storage, against s3rver (npm) on a free local port: .ci/run installs it with
 * {@code npm install --prefix target/s3rver s3rver}. The endpoint is an IP address, for which the
 * AWS client addresses the bucket in the path (with localhost it asks for bucket.localhost).
 */
class MaterializationS3Test extends MaterializationTestBase {

    /**
     * Relative to the working directory, where the install command puts the executable.
     */
    private static final Path S3RVER = Path.of("target/s3rver/node_modules/.bin/s3rver");
    private static final String BUCKET = "mat-bucket";
    /**
     * Assigned in the static block; a failure there becomes an ExceptionInInitializerError, so the
     * class cannot load without a port.
     */
    private static final int PORT;
    private static final String ENDPOINT;
    private static Process s3rver;

    static {
        // s3rver stores the AWS client's default upload encoding (chunks with a checksum trailer)
        // as it comes: checksums only where an operation requires them.
        System.setProperty("aws.requestChecksumCalculation", "when_required");
        // The property is set as soon as the class loads, ahead of every test in it.
        try {
            PORT = TestPorts.freePort();
            ENDPOINT = "http://127.0.0.1:" + PORT;
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) {
        commonSettings(registry);
        // s3rver is given the same fixed key pair that MinioClient uses below to look up the
        // object.
        registry.add("s3-access-key-id", () -> "S3RVER");
        registry.add("s3-access-key-secret", () -> "S3RVER");
        registry.add("s3-endpoint-url", () -> ENDPOINT);
        registry.add("s3-bucket", () -> BUCKET);
        registry.add("s3-region", () -> "us-east-1");
    }

    @BeforeAll
    static void startS3rver() throws Exception {
        // Fails early with the install command when the executable is missing.
        assertTrue(S3RVER.toFile().exists(), "s3rver missing: npm install --prefix target/s3rver s3rver");
        // Data is kept under DIR/s3 and the bucket is configured at startup; inheritIO sends
        // s3rver's output to the test's console.
        s3rver = new ProcessBuilder(S3RVER.toString(), "-d", DIR.resolve("s3").toString(), "-p", String.valueOf(PORT),
                "--configure-bucket", BUCKET, "--silent").inheritIO().start();
        // Jobs must not start before s3rver listens on the chosen port.
        TestPorts.awaitPort("127.0.0.1", PORT);
    }

    @AfterAll
    static void stopS3rver() {
        // Null when startS3rver failed before the process started.
        if (s3rver != null) {
            s3rver.destroy();
        }
    }

    @Test
    void leavesTheZippedTurtleFileInTheBucket() throws Exception {
        // Format and compression are left out; the assertions below expect a zip holding a .ttl
        // entry.
        String jobId = start(resource("mapping.ttl"), null, null);

        JsonNode status = waitForEnd(jobId);
        assertEquals("done", status.get("state").asText(), status.toString());
        URI generated = URI.create(status.get("generatedFile").asText());
        // The generated URI must name the configured bucket as the host of an s3 URI.
        assertEquals("s3://" + BUCKET, generated.getScheme() + "://" + generated.getHost());
        // statObject throws when the object is missing. The key is the URI path without its
        // leading slash.
        MinioClient.builder().endpoint(ENDPOINT).credentials("S3RVER", "S3RVER").build()
                .statObject(StatObjectArgs.builder().bucket(BUCKET).object(generated.getPath().substring(1)).build());

        // The first zip entry must be the Turtle file, and the graph is parsed straight from that
        // entry.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(download(jobId)))) {
            assertTrue(zip.getNextEntry().getName().endsWith(".ttl"));
            assertRowsGraph(Rio.parse(zip, "", RDFFormat.TURTLE));
        }
    }
}
