/*
 * Decides whether a caller may use a vault. A null context or vault is refused and admins always
 * pass. Any other caller passes when a permission item on the vault names their identifier or one
 * of their effective groups and has its use flag set. Effective groups are the caller's own groups
 * when the context is group-aware, plus one fixed marker group.
 */
package com.daltetra.dip.secretmanager;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class DKUVaultsPermissionService {

    public boolean hasVaultUsePrivilege(AuthCtx authCtx, DKUVaultDefinition vault) throws DKUSecurityException {
        if (authCtx == null || vault == null) {
            return false;
        }
        if (authCtx.isAdmin()) {
            return true;
        }

        String authIdentifier = authCtx.getIdentifier();
        Set<String> groups = getEffectiveGroups(authCtx);

        for (var permissionItem : vault.getPermissionItems()) {
            boolean matchesUser = permissionItem.user != null && permissionItem.user.equals(authIdentifier);
            boolean matchesGroup = permissionItem.group != null && groups.contains(permissionItem.group);
            if ((matchesUser || matchesGroup) && permissionItem.use) {
                return true;
            }
        }
        return false;
    }

    private Set<String> getEffectiveGroups(AuthCtx authCtx) throws DKUSecurityException {
        if (authCtx == null) {
            return Collections.emptySet();
        }
        LinkedHashSet<String> effectiveGroups = new LinkedHashSet<>();
        if (authCtx.isGroupsAware()) {
            effectiveGroups.addAll(authCtx.getGroups());
        }
        // Added for every non-null caller, so a permission item naming this group with use set
        // grants use to all callers.
        effectiveGroups.add("$$ALL_USERS$$");
        return effectiveGroups;
    }

}
