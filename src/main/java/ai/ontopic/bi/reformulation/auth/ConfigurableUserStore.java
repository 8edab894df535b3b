package ai.ontopic.bi.reformulation.auth;

import ai.ontopic.bi.reformulation.error.ReformulationException;

import com.google.common.collect.ImmutableList;

import java.util.Map;

/**
 * UserStore that can be defined through config values.
 */
public interface ConfigurableUserStore extends UserStore {
    /**
     * Calls to this method are expected to configure this UserStore.
     * @param config the configuration. See each implementation for what it expects.
     */
    void configure(Map<String, String> config) throws ReformulationException;

    /**
     * @return the authentication mechanisms supported by this UserStore.
     */
    ImmutableList<String> getSupportedMechanisms();

    /**
     * @return the names of the users this UserStore holds.
     */
    ImmutableList<String> getUsers();
}
