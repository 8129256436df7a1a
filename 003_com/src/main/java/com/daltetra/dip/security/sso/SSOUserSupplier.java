package com.daltetra.dip.security.sso;

import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.security.auth.UserAttributes;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.auth.UserQueryFilter;
import com.daltetra.dip.security.auth.UserSupplier;
import com.daltetra.dip.security.auth.UserSupplierSettings;

import java.util.Collection;
import java.util.List;

/**
 * Supplies the users who signed in through SSO: what the identity provider told of them at sign-in
 * is all that is known, so users are provisioned or synced at login time only. Subclasses keep
 * ssoSettings up to date.
 */
public abstract class SSOUserSupplier implements UserSupplier {
    protected SSOSettings ssoSettings;

    @Override
    public UserSupplierSettings getUserSupplierSettings() {
        return ssoSettings;
    }

    @Override
    public String getDefaultProfile() {
        return ssoSettings.getDefaultUserProfile();
    }

    @Override
    public UserAttributes getUserAttributes(UserIdentity userIdentity) {
        UserAttributes userAttributes = new UserAttributes();
        userAttributes.login = userIdentity.login;
        userAttributes.displayName = userIdentity.displayName;
        userAttributes.email = userIdentity.email;
        userAttributes.sourceGroupNames.addAll(userIdentity.groupNames);
        return userAttributes;
    }

    @Override
    public boolean canSyncOnDemand() {
        return false;
    }

    @Override
    public boolean canFetchUsers() {
        return false;
    }

    @Override
    public Collection<UserAttributes> fetchUsers(UserQueryFilter filter) {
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
