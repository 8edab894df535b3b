package ai.ontopic.bi.reformulation.auth;

import com.bolyartech.scram_sasl.server.UserData;

import ai.ontopic.bi.reformulation.error.ReformulationException;

/**
 * Supplies each user's SCRAM salt, iteration count and keys for authentication.
 */
public interface UserStore {

    /**
     * Looks up the SCRAM data of a user.
     *
     * @param userName the name of the user
     */
    UserData findUser(String userName) throws ReformulationException;

}
