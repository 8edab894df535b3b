/*
 * Holds a caller's identity, read from request headers or given directly: user, roles, groups,
 * issuer and a bypass flag. It also turns a failed access check into a 401 or 403. Each roles or
 * groups header may carry several comma-separated values. A caller counts as anonymous only when
 * user, roles and groups are all absent.
 */
package ai.ontopic.server.configuration;

import ai.ontopic.server.exceptions.Http401Exception;
import ai.ontopic.server.exceptions.Http403Exception;

import com.google.common.collect.ImmutableList;

import it.unibz.inf.ontop.utils.ImmutableCollectors;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Enumeration;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserInfo {
    private static final Logger LOGGER = LoggerFactory.getLogger(UserInfo.class);

    private final @Nullable String user;
    private final @Nonnull ImmutableList<String> roles;
    private final @Nonnull ImmutableList<String> groups;
    private final @Nullable String issuer;
    private final boolean canIssuerBypassUserPermissions;

    public UserInfo(HttpServletRequest req) {
        this.user = req.getHeader("X-User");
        this.groups = extractStringFromHeaderEnumeration(req.getHeaders("X-groups"));
        this.roles = extractStringFromHeaderEnumeration(req.getHeaders("X-roles"));
        this.issuer = req.getHeader("X-Issuer");
        // A missing header gives false. parseBoolean returns true only for "true" in any letter
        // case, so "yes" or "1" also give false.
        this.canIssuerBypassUserPermissions = Optional.ofNullable(req.getHeader("X-Allow-User-Bypass"))
                .map(Boolean::parseBoolean).orElse(Boolean.FALSE);
    }

    /**
     * Issuer and the bypass flag play no part here, and a single role is enough to make the caller
     * non-anonymous.
     */
    public boolean isAnonymous() {
        if (user != null || !roles.isEmpty() || !groups.isEmpty()) {
            return false;
        }
        return true;
    } 

    /**
     * Each header occurrence is split on commas without trimming. For example, values "a,b" and
     * "c" give [a, b, c], and "a, b" keeps the space in " b". With no such header the list is
     * empty.
     */
    private static ImmutableList<String> extractStringFromHeaderEnumeration(Enumeration<String> headers) {
        // Split comma separated headers on ',' and collect to list
        return StreamSupport
                .stream(Spliterators.spliteratorUnknownSize(headers.asIterator(), Spliterator.ORDERED), false)
                .flatMap(value -> Stream.of(value.split(",")))
                .collect(ImmutableCollectors.toList());
    }

    /**
     * Builds an identity without a request, so issuer stays null and bypass is off.
     */
    public UserInfo(String user, ImmutableList<String> roles, ImmutableList<String> groups) {
        this.user = user;
        this.roles = roles;
        this.groups = groups;

        this.issuer = null;
        this.canIssuerBypassUserPermissions = false;
    }

    public Optional<String> getUser() {
        return Optional.ofNullable(user);
    }

    public ImmutableList<String> getRoles() {
        return roles;
    }

    public ImmutableList<String> getGroups() {
        return groups;
    }

    /**
     * Roles come first, then groups, and only the first of any duplicate is kept: roles [admin]
     * and groups [admin, dev] give [admin, dev].
     */
    public ImmutableList<String> getRolesOrGroups() {
        return Stream.concat(roles.stream(), groups.stream())
                .distinct()
                .collect(ImmutableCollectors.toList());
    }

    public @Nullable String getIssuer() {
        return issuer;
    }

    public boolean canIssuerBypassUserPermissions() {
        return canIssuerBypassUserPermissions;
    }

    @Override
    public String toString() {
        return "{" +
                "user='" + user + '\'' +
                ", roles=" + roles +
                ", groups=" + groups +
                ", issuer=" + issuer +
                ", canIssuerBypassUserPermissions=" + canIssuerBypassUserPermissions +
                '}';
    }

    /**
     * Always throws: 401 for an anonymous caller, and 403 otherwise, after logging the identity.
     */
    @SneakyThrows
    public void throwAccessRejected() {
        if (this.isAnonymous()) {
            throw new Http401Exception();
        } else {
            // otherwise, we respond with 403.
            // it includes the cases where the user is logged in but does not have the necessary rights
            LOGGER.info("Access forbidden for user: {}", this);
            throw new Http403Exception();
        }
    }
}
