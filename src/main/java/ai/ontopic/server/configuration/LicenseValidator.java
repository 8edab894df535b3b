/*
 * Gates each HTTP request on a valid license and caches the verdict so the license is not checked
 * on every request. preHandle first reads the cache without locking, then under the lock reads it
 * again and, if it is still expired, runs checkLicense. That picks the check by license type: a
 * signed license file verified against a public key, or the product code fetched from the cloud
 * instance metadata service. A success is cached for one day and a failure for the configured
 * duration, during which each request gets a 503 with the stored message. The cache fields are
 * written only inside the lock.
 */
package ai.ontopic.server.configuration;

import ai.ontopic.bi.reformulation.core.PublicKeyHolder;
import ai.ontopic.bi.reformulation.error.BaseReformulationException;

import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax0.license3j.io.IOFormat;
import javax0.license3j.io.LicenseReader;

import lombok.SneakyThrows;

import org.springframework.web.servlet.HandlerInterceptor;

public class LicenseValidator implements HandlerInterceptor
{
    private static final String LATEST_METADATA_PRODUCT_CODE = "http://169.254.169.254/latest/meta-data/product-code";
    private static final String PRODUCT_ID = "<aws-product-code>";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits easily in an int.
     */
    private static final int SUCCESS_DURATION = 24 * 60 * 60 * 1000;

    private final String licenseFileString;
    private final String licenseType;
    /**
     * In case of failure to validate the license, we cache the latest return value for this amount of time
     * so we don't spammer the content of the license / the AWS service
     */
    private final int failureDuration;

    /**
     * Null means no check has run yet, so checkCache treats it like an expired entry and the first
     * request triggers a check.
     */
    @Nullable
    private Long checkExpiration;
    /**
     * Meaningful only while checkExpiration is still in the future.
     */
    private boolean isValid;
    @Nullable
    private String errorMessage;


    public LicenseValidator(String licenseFileString, String licenseType, int failureDuration)
    {
        this.licenseFileString = licenseFileString;
        this.licenseType = licenseType;
        this.failureDuration = failureDuration;
    }

    @Override
    @SuppressWarnings("SynchronizeOnNonFinalField")
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
    {
        // We first make the check outside of the lock because avoid waiting for the lock if we have valid data
        {
            Boolean res;
            if ((res = checkCache(response)) != null) {
                return res;
            }
        }

        synchronized(this) {
            // Second check because of concurrency
            Boolean res;
            // Another thread may have refreshed the cache while this one waited for the lock;
            // reading it again avoids a second license check.
            if ((res = checkCache(response)) == null) {
                try {
                    checkLicense();
                    return true;
                } catch(BaseReformulationException e) {
                    errorMessage = e.getMessage();
                    isValid = false;
                    // Example: with failureDuration 60000, the next minute of requests is refused
                    // from the cache without reading the file or calling the service again.
                    checkExpiration = System.currentTimeMillis() + failureDuration;
                    reportError(response);
                    return false;
                }
            }
            return res;
        }
    }

    /**
     * Three outcomes: true for a fresh valid entry, false (with the error already written) for a
     * fresh failure, and null when there is no entry or it has expired, which tells the caller to
     * check again.
     */
    private Boolean checkCache(HttpServletResponse response)
    {
        if (checkExpiration != null && (System.currentTimeMillis() < checkExpiration)) {
            if (isValid) {
                return true;
            } else {
                reportError(response);
                return false;
            }
        }
        return null;
    }

    private void reportError(HttpServletResponse response)
    {
        response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        // Closing the writer commits the 503 response, and the false returned by the callers then
        // keeps the request from reaching a controller.
        try (PrintWriter writer = response.getWriter()) {
           writer.println(errorMessage);
        } catch (IOException e) {
            // Can do nothing about it here
        }
    }

    private void checkLicense() throws BaseReformulationException
    {
        // Lower-casing makes the type case-insensitive, so "AWS" and "aws" both select the cloud
        // check; an unknown type throws and is cached as a failure like any other.
        switch(licenseType.toLowerCase()) {
            case "ontopic":
                checkOntopicLicense();
                break;
            case "aws":
                checkAwsLicense();
                break;
            default:
                throw new BaseReformulationException("Invalid license (unsupported type: " + licenseType + ")");
        }
        // Reached only when the chosen check threw nothing.
        isValid = true;
        checkExpiration = System.currentTimeMillis() + SUCCESS_DURATION;
    }

    private void checkAwsLicense() throws BaseReformulationException
    {
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(LATEST_METADATA_PRODUCT_CODE))
                    .GET()
                    .build();
            HttpClient client = HttpClient.newHttpClient();
            // A status other than 200 fails with the body appended, and the body must equal
            // PRODUCT_ID exactly, without trimming.
            HttpResponse<String> res = client.send(request, HttpResponse.BodyHandlers.ofString());
            final int code = res.statusCode();
            if(code != 200) {
                throw new BaseReformulationException("Error retrieving AWS license" + res.body());
            }

            final String code2 = res.body();
            if(!code2.equals(PRODUCT_ID)) {
                throw new BaseReformulationException("Invalid AWS product code");
            }
        } catch(Exception e) {
            // Every exception, including those thrown just above and any I/O or interrupt, is
            // rewrapped with only its message kept.
            throw new BaseReformulationException(e.getMessage());
        }
    }

    @SneakyThrows
    private void checkOntopicLicense()
    {
        // An empty path is the default of the "license" property, so with type ontopic and no
        // license configured, every request is refused.
        if(licenseFileString.isEmpty()) {
            throw new BaseReformulationException("Missing license");
        }
        final File licenseFile = new File(licenseFileString);
        if(!licenseFile.exists()) {
            throw new BaseReformulationException("Missing license");
        }
        try (final var licenseReader = new LicenseReader(licenseFile)) {
            final var lic = licenseReader.read(IOFormat.STRING);
            // Verifies the license signature against the embedded public key.
            if (!lic.isOK(PublicKeyHolder.publicKey)) {
                throw new BaseReformulationException("Invalid license");
            }
            final var expiryFeature = lic.get("expiryDate");
            // A license without an expiryDate feature never expires.
            if (expiryFeature != null && lic.isExpired()) {
                throw new BaseReformulationException("License expired");
            }
        } catch (Exception e) {
            // Read and parse errors of the file also reach the caller as "Invalid license".
            throw new BaseReformulationException("Invalid license");
        }
   }
}
