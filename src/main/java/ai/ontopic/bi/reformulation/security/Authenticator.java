/*
 * Holds the server-side TLS context and an optional CA certificate path. The constructor loads the
 * keystore file, initialises key managers from it and builds the Netty server context once. The
 * getters return both values unchanged.
 */
package ai.ontopic.bi.reformulation.security;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.File;
import java.security.KeyStore;

import javax.annotation.Nullable;
import javax.net.ssl.KeyManagerFactory;

import lombok.SneakyThrows;

/**
 * TLS settings of the wire server: the server context built from a keystore (PKCS12 or JKS) and
 * the path of the CA certificate that clients can download to verify the server.
 */
public final class Authenticator {

    private final SslContext sslContext;
    private final @Nullable String caCertificate;

    /**
     * The keystore is read at once, so a wrong path or password stops the start. A null key
     * password falls back to the keystore password.
     */
    @SneakyThrows
    public Authenticator(String keyStore, @Nullable String keyStorePassword, @Nullable String keyPassword,
                         @Nullable String caCertificate) {
        // A null store password stays null and is passed as such to KeyStore.getInstance.
        final char[] storePassword = keyStorePassword == null ? null : keyStorePassword.toCharArray();
        // KeyStore.getInstance with a File works out the keystore type from the file itself, so
        // the same call opens both PKCS12 and JKS stores.
        final KeyStore store = KeyStore.getInstance(new File(keyStore), storePassword);
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // When no key password is given, the store password is reused, so it must then also unlock
        // the private keys.
        keyManagers.init(store, keyPassword == null ? storePassword : keyPassword.toCharArray());
        // Built from the key managers alone, so the context keeps Netty's default protocol, cipher
        // and trust settings.
        this.sslContext = SslContextBuilder.forServer(keyManagers).build();
        this.caCertificate = caCertificate;
    }

    public SslContext getSslContext() {
        return sslContext;
    }

    public @Nullable String getCaCertificate() {
        return caCertificate;
    }
}
