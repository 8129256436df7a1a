/*
 * Supplies Azure AD users under a fixed behaviour: a user lookup always throws
 * UserNotFoundException, and each capability check returns false while the matching fetch returns
 * an empty list. The settings view reads azureADSettings on each call, so a later replacement of
 * that field shows up without asking for a new view. From the settings, only the enabled flag and
 * auto-provisioning at login are taken; every other setting is a constant.
 */
package com.daltetra.dip.security.azure;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.auth.GroupProfile;
import com.daltetra.dip.security.auth.UserAttributes;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.auth.UserNotFoundException;
import com.daltetra.dip.security.auth.UserQueryFilter;
import com.daltetra.dip.security.auth.UserRemappingRule;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.auth.UserSupplier;
import com.daltetra.dip.security.auth.UserSupplierSettings;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Supplies users from an Azure AD directory. Stand-in for the directory service (a sign-in
 * service, not rebuilt here): the Azure AD settings of this version carry no directory to query,
 * so no user or group is ever found there, and users come from the other sources.
 */
public abstract class AzureADUserSupplier implements UserSupplier {
    protected final PasswordEncryptionService passwordEncryptionService;
    /**
     * Not set by the constructor. A subclass must assign it before the settings view is queried,
     * because isEnabled dereferences it.
     */
    protected AzureADSettings azureADSettings;

    protected AzureADUserSupplier(PasswordEncryptionService passwordEncryptionService) {
        this.passwordEncryptionService = passwordEncryptionService;
    }

    /**
     * The proxy through which the directory would be reached.
     */
    public abstract ProxySettings getProxySetting();

    /**
     * Called after azureADSettings changed. Nothing is cached from them.
     */
    protected void onRefreshSettings() {
    }

    @Override
    public UserSupplierSettings getUserSupplierSettings() {
        // A new anonymous view is built on each call. It holds no copy, so its getters read
        // azureADSettings when they are called.
        return new UserSupplierSettings() {
            @Override public boolean isEnabled() { return azureADSettings.isEnabled(); }
            @Override public boolean isUsersAutoProvisioningAtLoginTimeEnabled() { return azureADSettings.autoProvisionUsersAtLoginTime; }
            @Override public boolean isUsersAutoSyncAtLoginTimeEnabled() { return false; }
            @Override public boolean isOnDemandUsersSyncEnabled() { return false; }
            @Override public boolean isOnDemandUsersProvisioningEnabled() { return false; }
            // Delegates to getDefaultProfile, which returns null in this class, so Azure AD gives
            // no default profile unless a subclass overrides it.
            @Override public String getDefaultUserProfile() { return getDefaultProfile(); }
            // A null order means the settings give none, so the default rank of AZURE_AD (40) from
            // UserSourceType applies.
            @Override public Integer getOrder() { return null; }
            @Override public UserSourceType getUserSourceType() { return UserSourceType.AZURE_AD; }
            @Override public List<GroupProfile> getProfileMappings() { return List.of(); }
            // Per UserSupplierSettings, an empty set puts no group restriction on users from this
            // source.
            @Override public Set<String> getAuthorizedGroups() { return Set.of(); }
            @Override public List<UserRemappingRule> getUserRemappingRules() { return List.of(); }
        };
    }

    @Override
    public String getDefaultProfile() {
        return null;
    }

    @Override
    public UserAttributes getUserAttributes(UserIdentity userIdentity) throws UserNotFoundException {
        throw new UserNotFoundException("User " + userIdentity.login + " not found in Azure AD: no directory is configured");
    }

    @Override
    public boolean canSyncOnDemand() {
        // Sync, user fetch and group fetch are all reported as unavailable, matching the empty
        // results of the fetch methods below.
        return false;
    }

    @Override
    public boolean canFetchUsers() {
        return false;
    }

    @Override
    public Collection<UserAttributes> fetchUsers(UserQueryFilter filter) {
        // Returns an immutable empty list, whatever the filter.
        return List.of();
    }

    @Override
    public boolean canFetchGroups() {
        return false;
    }

    @Override
    public Collection<String> fetchGroups() {
        return List.of();
    }
}
