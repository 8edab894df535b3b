package ai.ontopic.bi.reformulation.core;

/**
 * The key bytes sit in a public, non-final static field, so any code can reassign them.
 */
public final class PublicKeyHolder {

    // Placeholder for the encoded RSA public key
    public static byte[] publicKey = new byte[0];
}
