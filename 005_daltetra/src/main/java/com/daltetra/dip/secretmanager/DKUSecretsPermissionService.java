/*
 * Decides whether a caller may use, read or modify a secret, based on the secret's permission
 * items. getSecretAccessDecision and hasSecretPrivilegeForPrincipal both funnel into
 * aggregatePrincipalPermissions. That method adds the implicit $$ALL_USERS$$ group, OR-combines
 * the flags of every item matching the caller's identifier or groups, and grants admin to DSS
 * administrators. The combined flags are then checked against the requested level with the same
 * ladder as DKUSecretPermissionItem: admin covers write, write covers read and read covers use.
 * The service keeps no state between calls.
 */
package com.daltetra.dip.secretmanager;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nullable;

import org.springframework.stereotype.Service;

@Service
public class DKUSecretsPermissionService {

    /**
     * Placeholder matchedPrincipal values, used when no permission item could be matched.
     */
    private static final String MATCHED_PRINCIPAL_INTERNAL_DSS_USAGE = "<internal-dss-usage>";
    private static final String MATCHED_PRINCIPAL_NO_AUTH_CTX = "<no-auth-ctx>";
    private static final String MATCHED_PRINCIPAL_NO_MATCH = "<no-matching-principal>";

    /**
     * UNKNOWN is reported only when no access context was given.
     */
    public enum RequestedPermission {
        UNKNOWN("unknown"),
        USE("use"),
        READ("read"),
        WRITE("write");

        private final String label;

        RequestedPermission(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * INTERNAL_DSS_USAGE appears only for internal-usage contexts, which skip the permission items
     * entirely.
     */
    public enum GrantedPermission {
        NONE("none"),
        INTERNAL_DSS_USAGE("internalDssUsage"),
        USE("use"),
        READ("read"),
        WRITE("write"),
        ADMIN("admin");

        private final String label;

        GrantedPermission(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public record SecretAccessDecision(
            boolean allowed,
            RequestedPermission requestedPermission,
            GrantedPermission grantedPermission,
            String matchedPrincipal,
            String user
    ) { }

    /**
     * Checks run in a fixed order. Internal usage is allowed outright, then a caller with an
     * AuthCtx is matched against the items. Anything else, including a null context, is denied
     * with the no-auth-ctx marker.
     */
    public SecretAccessDecision getSecretAccessDecision(DKUSecretAccessCtx dkuSecretAccessCtx, DKUSecret secret) throws DKUSecurityException {
        final RequestedPermission requestedPermission = getRequestedPermission(dkuSecretAccessCtx);
        if (dkuSecretAccessCtx != null && dkuSecretAccessCtx.internalUsage()) {
            return new SecretAccessDecision(
                    true,
                    requestedPermission,
                    GrantedPermission.INTERNAL_DSS_USAGE,
                    MATCHED_PRINCIPAL_INTERNAL_DSS_USAGE,
                    null
            );
        }
        if (dkuSecretAccessCtx != null && dkuSecretAccessCtx.authCtx() != null) {
            final String authIdentifier = dkuSecretAccessCtx.authCtx().getIdentifier();
            final Set<String> groups = getDeclaredGroups(dkuSecretAccessCtx.authCtx());
            final boolean isDssAdmin = dkuSecretAccessCtx.authCtx().isAdmin();
            final AggregatedPermission aggregatedPermission = aggregatePrincipalPermissions(secret, authIdentifier, groups, isDssAdmin);
            // No match means that neither a permission item nor DSS admin status applied, so the
            // request is denied before any level check.
            if (!aggregatedPermission.hasMatch()) {
                return new SecretAccessDecision(
                        false,
                        requestedPermission,
                        GrantedPermission.NONE,
                        MATCHED_PRINCIPAL_NO_MATCH,
                        authIdentifier
                );
            }
            // Example: a caller in group g1, facing a single item that grants g1 read, is allowed
            // for VISIBLE and denied for WRITE, with granted permission READ and matched principal
            // group:g1.
            final boolean allowed = switch (dkuSecretAccessCtx.accessType()) {
                case HIDDEN -> aggregatedPermission.canAccessHidden();
                case VISIBLE -> aggregatedPermission.canReadVisible();
                case WRITE -> aggregatedPermission.canAccessWrite();
            };
            return new SecretAccessDecision(
                    allowed,
                    requestedPermission,
                    describeGrantedPermission(aggregatedPermission),
                    aggregatedPermission.matchedPrincipal(),
                    authIdentifier
            );
        }
        return new SecretAccessDecision(
                false,
                requestedPermission,
                GrantedPermission.NONE,
                MATCHED_PRINCIPAL_NO_AUTH_CTX,
                null
        );
    }

    /**
     * A null AuthCtx is denied without looking at the secret.
     */
    public boolean hasSecretPrivilege(AuthCtx authCtx, DKUSecret secret, DKUSecretPrivilegeType privilege) throws DKUSecurityException {
        if (authCtx == null) return false;
        return hasSecretPrivilegeForPrincipal(secret, authCtx.getIdentifier(), getDeclaredGroups(authCtx), authCtx.isAdmin(), privilege);
    }

    public boolean hasSecretPrivilegeForPrincipal(
            DKUSecret secret,
            @Nullable String authIdentifier,
            Set<String> groups,
            boolean isDssAdmin,
            DKUSecretPrivilegeType privilege
    ) {
        final AggregatedPermission aggregatedPermission = aggregatePrincipalPermissions(secret, authIdentifier, groups, isDssAdmin);
        if (!aggregatedPermission.hasMatch()) {
            return false;
        }
        return switch (privilege) {
            case ACCESS -> aggregatedPermission.canAccessHidden();
            case READ -> aggregatedPermission.canReadVisible();
            case WRITE -> aggregatedPermission.canAccessWrite();
            // ADMIN needs the admin flag itself, from a matching item or from DSS admin status.
            // The default branch cannot be reached with the four current privilege types.
            case ADMIN -> aggregatedPermission.admin();
            default -> false;
        };
    }

    /**
     * Groups are used only when the AuthCtx is groups-aware; otherwise only the identifier and
     * $$ALL_USERS$$ can match.
     */
    private Set<String> getDeclaredGroups(AuthCtx authCtx) throws DKUSecurityException {
        if (authCtx == null) return Collections.emptySet();
        return authCtx.isGroupsAware() ? authCtx.getGroups() : Collections.emptySet();
    }

    private AggregatedPermission aggregatePrincipalPermissions(DKUSecret secret, @Nullable String authIdentifier, Set<String> groups, boolean isDssAdmin) {
        // A copy is made so the caller's set is never modified, and a null set counts as empty.
        // Adding $$ALL_USERS$$ lets items granted to that group match every caller, even one with
        // a null identifier.
        final Set<String> effectiveGroups = new LinkedHashSet<>(groups == null ? Collections.emptySet() : groups);
        effectiveGroups.add("$$ALL_USERS$$");
        return aggregateMatchingPermissions(secret, authIdentifier, effectiveGroups, isDssAdmin);
    }

    private AggregatedPermission aggregateMatchingPermissions(DKUSecret secret, @Nullable String authIdentifier, Set<String> groups, boolean isDssAdmin) {
        boolean use = false;
        boolean read = false;
        boolean write = false;
        boolean admin = false;
        final Set<String> matchedPrincipals = new LinkedHashSet<>();
        // DSS admins get the admin flag without any permission item, and their label keeps the
        // match non-empty.
        if (isDssAdmin) {
            admin = true;
            matchedPrincipals.add(authIdentifier != null ? "dss-admin:" + authIdentifier : "dss-admin");
        }
        for (DKUSecretPermissionItem permissionItem : secret.getPermissionItems()) {
            if (!isMatchingPrincipal(permissionItem, authIdentifier, groups)) {
                continue;
            }
            use |= permissionItem.use;
            read |= permissionItem.read;
            write |= permissionItem.write;
            admin |= permissionItem.admin;
            // An item naming both a user and a group is labelled by its user. The LinkedHashSet
            // drops repeated labels and keeps them in first-seen order.
            matchedPrincipals.add(permissionItem.user != null
                    ? "user:" + permissionItem.user
                    : "group:" + permissionItem.group);
        }
        // Example: admin bob, also matched by an $$ALL_USERS$$ item, yields
        // dss-admin:bob,group:$$ALL_USERS$$; when nothing matches, the result is an empty string.
        return new AggregatedPermission(use, read, write, admin, String.join(",", matchedPrincipals));
    }

    private boolean isMatchingPrincipal(
            DKUSecretPermissionItem permissionItem,
            @Nullable String authIdentifier,
            Set<String> groups
    ) {
        // User names are compared with exact, case-sensitive equality, and an item with neither
        // user nor group can never match.
        final boolean matchesUser = permissionItem.user != null && permissionItem.user.equals(authIdentifier);
        final boolean matchesGroup = permissionItem.group != null && groups.contains(permissionItem.group);
        return matchesUser || matchesGroup;
    }

    private RequestedPermission getRequestedPermission(DKUSecretAccessCtx dkuSecretAccessCtx) {
        if (dkuSecretAccessCtx == null) {
            return RequestedPermission.UNKNOWN;
        }
        return switch (dkuSecretAccessCtx.accessType()) {
            case HIDDEN -> RequestedPermission.USE;
            case VISIBLE -> RequestedPermission.READ;
            case WRITE -> RequestedPermission.WRITE;
        };
    }

    /**
     * Reports only the highest flag, so an item with use and write shows as WRITE.
     */
    private GrantedPermission describeGrantedPermission(AggregatedPermission permission) {
        if (permission.admin()) {
            return GrantedPermission.ADMIN;
        }
        if (permission.write()) {
            return GrantedPermission.WRITE;
        }
        if (permission.read()) {
            return GrantedPermission.READ;
        }
        if (permission.use()) {
            return GrantedPermission.USE;
        }
        return GrantedPermission.NONE;
    }

    private record AggregatedPermission(
            boolean use,
            boolean read,
            boolean write,
            boolean admin,
            String matchedPrincipal
    ) {
        /**
         * The matched-principal string doubles as the match flag: it is empty exactly when nothing
         * matched.
         */
        private boolean hasMatch() {
            return !matchedPrincipal.isEmpty();
        }

        private boolean canAccessHidden() {
            return use || read || write || admin;
        }

        private boolean canReadVisible() {
            return read || write || admin;
        }

        private boolean canAccessWrite() {
            return write || admin;
        }
    }
}
