/*
 * Stores and serves generated files in one S3 bucket. It uses the MinIO client for reads and
 * deletes, and the AWS CRT async client, through a short-lived transfer manager, for streamed
 * uploads. Both clients are built once in the constructor from the same access key, secret key and
 * optional endpoint, and every call shares them. Delete and stream drop the path's first character
 * to get the object key, while upload uses the path as given. Directories need no creation, and
 * isLocal reports false.
 */
package ai.ontopic.server.configuration;

import io.minio.GetObjectArgs;
import io.minio.MinioClient;
import io.minio.RemoveObjectArgs;
import io.minio.errors.MinioException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.SneakyThrows;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.async.AsyncRequestBody;
import software.amazon.awssdk.core.async.BlockingInputStreamAsyncRequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3CrtAsyncClientBuilder;
import software.amazon.awssdk.transfer.s3.S3TransferManager;
import software.amazon.awssdk.transfer.s3.model.Upload;

public class S3FileStorage implements FileStorage {

    private final String s3Bucket;
    private final MinioClient minioClient;
    private final S3AsyncClient s3AsyncClient;

    /**
     * A null endpoint sends MinIO to the public AWS S3 endpoint and leaves the CRT client on the
     * default for the region. A non-null endpoint is used by both clients. A malformed endpoint
     * fails construction with a RuntimeException that wraps the URISyntaxException.
     */
    public S3FileStorage(@Nonnull String accessKey, @Nonnull String secretKey,
                         @Nullable String endpoint, @Nonnull String bucket, @Nonnull String region) {
        this.s3Bucket = bucket;

        var minioClientBuilder = MinioClient.builder()
                .credentials(accessKey, secretKey)
                .endpoint(Objects.requireNonNullElse(endpoint, "https://s3.amazonaws.com"));
        this.minioClient = minioClientBuilder.build();

        var credentialsProvider = StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretKey));
        URI endpointUri = null;
        if (endpoint != null) {
            try {
                endpointUri = new URI(endpoint);
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
        }

        S3CrtAsyncClientBuilder clientBuilder = S3AsyncClient.crtBuilder()
                .credentialsProvider(credentialsProvider)
                .region(Region.of(region))
                .minimumPartSizeInBytes(8_388_608L); // 8 MiB part size
        if (endpointUri != null) {
            clientBuilder.endpointOverride(endpointUri);
        }
        this.s3AsyncClient = clientBuilder.build();
    } 

    @SneakyThrows
    @Override
    public void deleteGeneratedFile(String generatedFile) {
        try {
            minioClient.removeObject(RemoveObjectArgs.builder()
                    .bucket(s3Bucket)
                    .object(generatedFile.substring(1))
                    .build());
        } catch (MinioException | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void createResultDirectory(String directory) {
        // Not needed for S3
    }

    @Override
    public URI extractGeneratedFileURI(Path generatedFileRelativePath) {
        try {
            return new URI(String.format("s3://%s/%s", s3Bucket, generatedFileRelativePath.toString()));
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void persistStream(InputStream inputStream, Path targetFilePath) {
        // Create the transfer manager; closing it leaves the given client open
        try (var transferManager = S3TransferManager.builder()
                .s3Client(s3AsyncClient)
                .build()) {

            // A null content length tells the SDK the stream's size is unknown in advance.
            BlockingInputStreamAsyncRequestBody body = AsyncRequestBody.forBlockingInputStream(null);

            // The upload is started before the body is written, so the transfer manager is already
            // set up to consume the bytes that writeInputStream feeds. The key is targetFilePath's
            // string form with nothing trimmed.
            Upload upload =
                    transferManager.upload(uploadRequest ->
                            uploadRequest.requestBody(body)
                                    .putObjectRequest(putRequest ->
                                            putRequest.bucket(s3Bucket)
                                                    .key(targetFilePath.toString()))
                                    .build());

            // Write the input stream to the body
            body.writeInputStream(inputStream);

            // Wait for the transfer to complete
            upload.completionFuture().join();
        }
    }

    /**
     * Copies the object, keyed by the path minus its first character, into out. Try-with-resources
     * closes the object stream but leaves out open for the caller. Errors are wrapped as
     * IOException, as in deleteGeneratedFile.
     */
    @SneakyThrows
    @Override
    public void streamFile(String relativeGeneratedFilePath, OutputStream out) {
        try (InputStream stream = minioClient.getObject(GetObjectArgs.builder()
                .bucket(s3Bucket)
                .object(relativeGeneratedFilePath.substring(1))
                .build())) {
            stream.transferTo(out);
        } catch (MinioException | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new IOException(e);
        }
    }

    @Override
    public boolean isLocal() {
        return false;
    }
}
