/*
 * Turns one stored SCRAM verifier string into the library's UserData by matching it against a
 * single pattern and copying out its parts; the leading algorithm part must be present but its
 * value is not kept.
 */
package ai.ontopic.bi.reformulation.auth;

import com.bolyartech.scram_sasl.server.UserData;

import java.util.regex.Pattern;

import javax.naming.AuthenticationException;

import lombok.SneakyThrows;
import lombok.val;

public final class VerifierParser {

    /**
     * Parses a verifier of the form {@code algorithm$iterations:salt$storedKey:serverKey}.
     */
    @SneakyThrows
    public static UserData parseVerifier(String verifier) throws AuthenticationException {
        // Five groups: algorithm, iteration count, salt, stored key, server key; the last three
        // accept word characters plus + / = \ and $.
        final Pattern pattern = Pattern.compile("([\\w|-]+)\\$([\\d]+):([\\w|+|\\\\|/|=|\\$]+)\\$([\\w|+|\\\\|/|=|\\$]+):([\\w|+|\\\\|/|=|\\$]+)");
        val matcher = pattern.matcher(verifier);
        if (matcher.matches()) {
            val iterationsGroup = 2;
            val salt = 3;
            val storedKey = 4;
            val serverKey = 5;

            val iterationsStr = matcher.group(iterationsGroup);
            val saltStr = matcher.group(salt);
            val storedKeyStr = matcher.group(storedKey);
            val serverKeyStr = matcher.group(serverKey);
            // A digit run too long for an int throws NumberFormatException, not
            // AuthenticationException.
            val iterations = Integer.parseInt(iterationsStr);
            // UserData takes the server key before the stored key, the reverse of the verifier's
            // order; e.g. x$4096:s$A:B gives salt s, 4096 iterations, storedKey A and serverKey B.
            return new UserData(saltStr, iterations, serverKeyStr, storedKeyStr);
        } else {
            throw new AuthenticationException("Verifier is not in the correct format.");
        }
    }
}
