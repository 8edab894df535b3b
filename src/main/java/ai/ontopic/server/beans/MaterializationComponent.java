/*
 * Builds the MaterializationManager bean only when the "enable-materialization" property is
 * present and not false, and chooses where results go: S3 when an access key ID is configured, a
 * local directory otherwise. The S3 settings are checked together before any storage is created,
 * so a partial S3 configuration stops startup rather than failing at the first upload.
 */
package ai.ontopic.server.beans;

import ai.ontopic.server.configuration.FileStorage;
import ai.ontopic.server.configuration.LocalFileStorage;
import ai.ontopic.server.configuration.S3FileStorage;
import ai.ontopic.server.manager.MaterializationManager;
import ai.ontopic.server.models.MaterializationJobRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public class MaterializationComponent
{
    @Autowired
    private MaterializationJobRepository materializationJobRepository;

    @Bean
    @ConditionalOnProperty("enable-materialization")
    public MaterializationManager setupMaterializationManager(@Value("${materialization-configuration-dir:materialization-configuration}") String materializationConfigDir,
                                                              @Value("${materialization-result-dir:}") String resultsDir,
                                                              @Value("${jdbc-dir:${ai.ontopic.server.jdbc.dir}}") String jdbcDir,
                                                              @Value("${s3-access-key-id:#{null}}") String s3AccessKeyId,
                                                              @Value("${s3-access-key-secret:#{null}}") String s3AccessKeySecret,
                                                              @Value("${s3-endpoint-url:#{null}}") String s3EndPointUrl,
                                                              @Value("${s3-bucket:#{null}}") String s3Bucket,
                                                              @Value("${s3-region:#{null}}") String s3Region
    ){

        // The access key ID is what selects S3, so once it is given, region, secret and bucket all
        // become mandatory; the endpoint URL may stay null.
        if (s3AccessKeyId != null && s3Region == null){
            throw new RuntimeException("S3 Region required");
        }

        if (s3AccessKeyId != null && s3AccessKeySecret == null){
            throw new RuntimeException("S3 access key secret required");
        }

        if (s3AccessKeyId != null && s3Bucket == null){
            throw new RuntimeException("S3 bucket required");
        }

        // Example: a key ID with region, secret and bucket gives S3FileStorage; with no key ID you
        // get LocalFileStorage rooted at resultsDir, even if the other S3 properties are set.
        FileStorage fileStorage = s3AccessKeyId != null
                ? new S3FileStorage(s3AccessKeyId, s3AccessKeySecret, s3EndPointUrl, s3Bucket, s3Region)
                : new LocalFileStorage(resultsDir);

        // resultsDir is passed along with the storage; with local storage both point at the same
        // directory, and the repository comes from the autowired field.
        return new MaterializationManager(materializationConfigDir, resultsDir, jdbcDir, fileStorage, materializationJobRepository);
    }
}
