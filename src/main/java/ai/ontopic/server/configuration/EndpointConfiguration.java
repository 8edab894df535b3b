/*
 * Holds an endpoint's settings as read from JSON: the Ontop properties passed up to
 * OntopConfiguration, plus an optional access policy, description and project ID. Authorization
 * follows a chain of optionals: the endpoint asks its AccessPolicy, which asks its
 * EndpointAccessPolicy, which matches the user's name, roles and groups against its lists. A
 * missing link anywhere in the chain authorizes the user. A present but empty policy authorizes
 * only requests whose issuer may bypass user permissions.
 */
package ai.ontopic.server.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import it.unibz.inf.ontop.dbschema.impl.json.JsonOpenObject;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *
 * Base class of the endpoint configurations.
 * Besides the Ontop properties, it holds the optional access policy,
 * description and project ID of the endpoint.
 */
public abstract class EndpointConfiguration extends OntopConfiguration
{

    private final @Nullable AccessPolicy accessPolicy;
    private final @Nullable String description;
    private final @Nullable String projectId;

    protected EndpointConfiguration(
            @Nonnull Map<String, String> properties,
            @Nullable EndpointConfiguration.AccessPolicy accessPolicy,
            @Nullable String description,
            @Nullable String projectId) {
        super (properties);
        this.accessPolicy = accessPolicy;
        this.description = description;
        this.projectId = projectId;
    }

    public Optional<AccessPolicy> getAccessPolicy() {
        return Optional.ofNullable(accessPolicy);
    }

    public Optional<String> getDescription() {
        return Optional.ofNullable(description);
    }

    /**
     * No access policy at all yields true, so an endpoint without a policy is open to every user.
     */
    public boolean authorizeUser(UserInfo userInfo) {
        return getAccessPolicy().map(p -> p.authorizeUser(userInfo)).orElse(true);
    }

    /**
     * Returns the ID of the project this endpoint belongs to, if any
     * @return the project ID this endpoint belongs to
     */
    public Optional<String> getProjectID() {
        return Optional.ofNullable(projectId);
    }

    /**
     * Access policy of an endpoint. Without an endpoint policy, every user is authorized.
     */
    public static class AccessPolicy extends JsonOpenObject
    {

        private final @Nullable EndpointAccessPolicy endpoint;

        public AccessPolicy(@JsonProperty("endpoint") @Nullable EndpointAccessPolicy endpoint) {
            this.endpoint = endpoint;
        }

        public Optional<EndpointAccessPolicy> getEndpointAccessPolicy() {
            return Optional.ofNullable(endpoint);
        }

        public boolean authorizeUser(UserInfo user)
        {
            // A policy without an "endpoint" section also yields true.
            return getEndpointAccessPolicy().map(p -> p.authorizeUser(user)).orElse(true);
        }
    }

    /**
     * Users, roles and groups of an authorization policy.
     * A missing list is treated as an empty one.
     */
    public static class AccessPolicyElement extends JsonOpenObject {
        public final ImmutableList<String> users;
        public final ImmutableList<String> roles;
        public final ImmutableList<String> groups;

        public AccessPolicyElement(
                @Nullable List<String> users,
                @Nullable List<String> roles,
                @Nullable List<String> groups)
        {
            // A null list becomes empty, so it never matches; ImmutableList.copyOf rejects null
            // elements, so a JSON list containing null fails construction.
            this.users = users == null ? ImmutableList.of() : ImmutableList.copyOf(users);
            this.roles = roles == null ? ImmutableList.of() : ImmutableList.copyOf(roles);
            this.groups = groups == null ? ImmutableList.of() : ImmutableList.copyOf(groups);
        }
    }

    public static class EndpointAccessPolicy extends AccessPolicyElement
    {
        public EndpointAccessPolicy(
                @JsonProperty("users") @Nullable List<String> users,
                @JsonProperty("roles") @Nullable List<String> roles,
                @JsonProperty("groups") @Nullable List<String> groups)
        {
            super(users, roles, groups);
        }

        public boolean authorizeUser(UserInfo info) {
            return authorizeUser(info, this.users, this.roles, this.groups);
        }

        public static boolean authorizeUser(
                @Nonnull UserInfo info,
                @Nonnull List<String> users, @Nonnull List<String> roles, @Nonnull List<String> groups)
        {
            // Checks run in order and the first match wins. Example: a user whose roles include
            // "analyst", against roles ["analyst"] and an empty users list, passes at the role
            // check.
            if(info.getUser().filter(users::contains).isPresent()) {
                return true;
            }
            if(info.getRoles().stream().anyMatch(roles::contains)) {
                return true;
            }
            if(info.getGroups().stream().anyMatch(groups::contains)) {
                return true;
            }
            // This is the last resort: an issuer allowed to bypass user permissions passes even
            // when no list matches, and with no issuer the result is false.
            if(info.getIssuer() != null && info.canIssuerBypassUserPermissions()) {
                return true;
            } else {
                return false;
            }
        }
    }
}
