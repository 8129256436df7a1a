/*
 * Decides whether an authentication context may use an integration channel by scanning the
 * channel's permission items. hasIntegrationChannelPrivilege picks a rule from the context's auth
 * source. checkIntegrationChannelPrivilege turns a false answer into an UnauthorizedException, and
 * checkIntegrationChannelUse fixes the privilege to USE.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.integrations.IntegrationChannel;
import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class IntegrationChannelPermissionsService {
    /**
     * Each item is one grant to a user or a group. canUse starts false; withCanUse sets it on the
     * same instance and returns it, so the call can be chained after the constructor.
     */
    public static class IntegrationChannelPermissionItem {
        public @Nullable String group;
        public @Nullable String user;
        public boolean canUse;

        private IntegrationChannelPermissionItem() {
        }

        public IntegrationChannelPermissionItem(String user, String group) {
            this.user = user;
            this.group = group;
        }
        public IntegrationChannelPermissionItem withCanUse() {
            this.canUse = true;
            return this;
        }
        /**
         * USE is the only privilege, so the switch returns for it; a privilege added to the enum
         * without a case here would fall through to the throw.
         */
        public boolean includes(IntegrationChannelPrivilegeType privilege) {
            switch (privilege){
                case USE:
                    return canUse;
            }
            throw new IncompatibleClassChangeError();
        }
    }

    public enum IntegrationChannelPrivilegeType {
        USE
    }

    public boolean hasIntegrationChannelPrivilege(AuthCtx authCtx, IntegrationChannel channel, IntegrationChannelPrivilegeType privilege) throws DKUSecurityException {
        Preconditions.checkNotNull(authCtx);

        switch (authCtx.getAuthSource()) {
        case GLOBAL_API_KEY_WITH_GROUPS:
            // fall
        case PERSONAL_API_KEY: 
            // fall
        case USER_FROM_UI: {
            if(authCtx.isAdmin()) return true;

            String login = authCtx.getAssociatedDSSUser();
            Set<String> groups = authCtx.getGroups();

            // All three sources in this branch are groups-aware, so getGroups does not throw for
            // that reason. An item matches if it grants the privilege and names this login, one of
            // the user's groups, or $$ALL_USERS$$. For example, a USE item for group analysts
            // matches any member of analysts, while an empty permissions list gives false.
            return channel.permissions.stream()
                    .filter(Objects::nonNull)
                    .anyMatch(pi -> pi.includes(privilege) && (login != null && login.equals(pi.user) || groups.contains(pi.group) || "$$ALL_USERS$$".equals(pi.group)));
        }
        case CONFIGURABLE_API_KEY_PROJECT:
            // fall
        case CONFIGURABLE_API_KEY_GLOBAL: {
            // admins, or items granted to all users
            if (authCtx.isAdmin()) return true;
            // API keys without groups match only items granted to $$ALL_USERS$$; items naming a
            // user or group are ignored.
            return channel.permissions.stream()
                    .filter(Objects::nonNull)
                    .anyMatch(pi -> pi.includes(privilege) && "$$ALL_USERS$$".equals(pi.group));
        }
        case NONE:
            // This throws an Error rather than a DKUSecurityException, so callers that catch only
            // the latter will not stop it.
            throw new Error("cannot check permissions on a NONE context");
        }
        throw new IncompatibleClassChangeError();
    }

    public void checkIntegrationChannelPrivilege(AuthCtx authCtx, IntegrationChannel channel, IntegrationChannelPrivilegeType privilege) throws DKUSecurityException {
        if (!hasIntegrationChannelPrivilege(authCtx, channel, privilege)) {
            throw new UnauthorizedException("Usage of integration channel forbidden: " + channel.id, "integration-channel-use-denied");
        }
    }

    /**
     * Fails if the context may not use the channel
     */
    public void checkIntegrationChannelUse(AuthCtx authCtx, IntegrationChannel channel) throws DKUSecurityException {
        checkIntegrationChannelPrivilege(authCtx, channel, IntegrationChannelPrivilegeType.USE);
    }
}
