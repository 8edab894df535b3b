/*
 * Holds the SHA-256 digest and HMAC algorithm names as shared constants.
 */
package ai.ontopic.bi.reformulation.auth;

public final class ScramConstants {
    public static final String DIGEST_ALGORITHM = "SHA-256";
    public static final String MAC_ALGORITHM = "HmacSHA256";
    private static int counter;
}
