package ai.ontopic.bi.reformulation.auth;

import com.bolyartech.scram_sasl.server.UserData;

import ai.ontopic.bi.reformulation.error.ReformulationException;

import javax.naming.AuthenticationException;

/**
 * A demo user store implementation.
 * This implementation is not meant for any kind of production system as
 * it only supports one user, whose name and SCRAM verifier come from the settings.
 */
public final class DefaultUserStore implements UserStore {
    private final String defaultUsername;
    private final UserData defaultUser;

    /**
     * The verifier is parsed once at construction, so every successful lookup returns the same
     * UserData instance.
     */
    public DefaultUserStore(String defaultUsername, String defaultVerifier) {
        this.defaultUsername = defaultUsername;
        try {
            this.defaultUser = VerifierParser.parseVerifier(defaultVerifier);
        } catch (AuthenticationException invalidUserDetails) {
            // The verifier is a setting, so a parse failure stops the start.
            throw new RuntimeException("Invalid verifier for the default user");
        }
    }

    @Override
    public final UserData findUser(String userName) throws ReformulationException {
        // Names are matched exactly and case-sensitively; a null name throws NullPointerException.
        if (userName.equals(defaultUsername)) {
            return defaultUser;
        }
        throw new ReformulationException("Invalid user");
    }
}
