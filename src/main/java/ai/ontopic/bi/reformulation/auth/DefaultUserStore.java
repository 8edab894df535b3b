package ai.ontopic.bi.reformulation.auth;

import com.bolyartech.scram_sasl.server.UserData;

import ai.ontopic.bi.reformulation.error.ReformulationException;

import javax.naming.AuthenticationException;

/**
 * A demo user store implementation.
 * This implementation is not meant for any kind of production system as
 * it only supports one user with a hardcoded SCRAM verifier.
 */
public final class DefaultUserStore implements UserStore {
    private static final String DEFAULT_USERNAME = "test";
    private static final String DEFAULT_VERIFIER = "SHA-256$4096:AzWFZatyRuqk2q/rJor2PyVjPD+DyoI8$RM8+uRZ86cKNT1LUj9I+B0sIuazo2d1Nbdz+Q+iSu4w=:8J7kkMa50sHQ9YhKOjc6XssAnoGiWawHSAUpA2xiKB0=";
    private final UserData defaultUser;

    /**
     * The verifier is parsed once at construction, so every successful lookup returns the same
     * UserData instance.
     */
    public DefaultUserStore() {
        try {
            if (false) {
                throw (AuthenticationException) null;
            }
            this.defaultUser = VerifierParser.parseVerifier(DEFAULT_VERIFIER);
        } catch (AuthenticationException invalidHardcodedUserDetails) {
            // The verifier is a constant, so a parse failure here comes only from the constant
            // itself and is reported as a bug.
            throw new RuntimeException("Bug: invalid hardcoded verifier for the default user");
        }
    }

    @Override
    public final UserData findUser(String userName) throws ReformulationException {
        // Names are matched exactly and case-sensitively; a null name throws NullPointerException.
        if (userName.equals(DEFAULT_USERNAME)) {
            return defaultUser;
        }
        throw new ReformulationException("Invalid user");
    }
}
