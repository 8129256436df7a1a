/*
 * Authenticates users through the PAM service named in pamSettings and supplies those users to
 * provisioning. authenticate checks the service name, then that the user exists on the system, and
 * only then asks PAMService to verify the password; the Unix groups it returns become the
 * identity's groups. getUserAttributes passes those groups on and adds the default group from the
 * settings. Both settings views read pamSettings on each call. Fetch and sync capabilities are all
 * off.
 */
package com.daltetra.dip.security.pam;

import com.daltetra.dip.security.auth.GroupProfile;
import com.daltetra.dip.security.auth.ServerAuthenticationFailure;
import com.daltetra.dip.security.auth.UserAttributes;
import com.daltetra.dip.security.auth.UserAuthenticationException;
import com.daltetra.dip.security.auth.UserAuthenticatorSettings;
import com.daltetra.dip.security.auth.UserCredentialsAuthenticator;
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

import org.apache.commons.lang.StringUtils;
import org.jvnet.libpam.PAMException;

/**
 * Checks passwords against the PAM service of the settings, and provisions the users it accepts
 * with the default profile and group of the settings. Subclasses keep pamSettings up to date.
 */
public abstract class PamCredentialsAuthenticator implements UserCredentialsAuthenticator, UserSupplier {
    protected final PAMService pamService;
    /**
     * Must be assigned by a subclass before any method runs; every method here reads it.
     */
    protected PAMSettings pamSettings;

    protected PamCredentialsAuthenticator(PAMService pamService) {
        this.pamService = pamService;
    }

    @Override
    public UserAuthenticatorSettings getAuthenticatorSettings() {
        return new UserAuthenticatorSettings() {
            @Override public UserSourceType getUserSourceType() { return UserSourceType.PAM; }
            @Override public boolean isEnabled() { return pamSettings.enabled; }
            // Enablement and authentication share the single enabled flag, so enabling PAM also
            // turns on password checks through it.
            @Override public boolean isAuthenticationEnabled() { return pamSettings.enabled; }
            @Override public Integer getOrder() { return UserSourceType.PAM.getDefaultOrder(); }
            // PAM puts no group restriction on who may log in.
            @Override public Set<String> getAuthorizedGroups() { return Set.of(); }
        };
    }

    @Override
    public UserSupplierSettings getUserSupplierSettings() {
        return new UserSupplierSettings() {
            @Override public boolean isEnabled() { return pamSettings.enabled; }
            // Whether accepted users are created at their first login comes from
            // autoProvisionUsers.
            @Override public boolean isUsersAutoProvisioningAtLoginTimeEnabled() { return pamSettings.autoProvisionUsers; }
            @Override public boolean isUsersAutoSyncAtLoginTimeEnabled() { return false; }
            @Override public boolean isOnDemandUsersSyncEnabled() { return false; }
            @Override public boolean isOnDemandUsersProvisioningEnabled() { return false; }
            @Override public String getDefaultUserProfile() { return getDefaultProfile(); }
            @Override public Integer getOrder() { return UserSourceType.PAM.getDefaultOrder(); }
            @Override public UserSourceType getUserSourceType() { return UserSourceType.PAM; }
            @Override public List<GroupProfile> getProfileMappings() { return List.of(); }
            @Override public Set<String> getAuthorizedGroups() { return Set.of(); }
            @Override public List<UserRemappingRule> getUserRemappingRules() { return List.of(); }
        };
    }

    @Override
    public String getDefaultProfile() {
        return pamSettings.defaultUserProfile;
    }

    /**
     * A user unknown to the system is UserNotFoundException; a password that PAM refuses is
     * UserAuthenticationException.
     */
    @Override
    public UserIdentity authenticate(String login, String password) throws UserAuthenticationException, UserNotFoundException, ServerAuthenticationFailure {
        // Checked before contacting the system, so a missing service name is reported as a
        // server-side failure and not blamed on the user.
        if (StringUtils.isBlank(pamSettings.serviceName)) {
            throw new ServerAuthenticationFailure("No PAM service name set");
        }
        // Existence is checked before PAM runs, because any failure from PAMService.authenticate
        // is reported below as a refused password. Without this check, an unknown user could not
        // be told apart from a wrong password.
        if (!pamService.userExists(login)) {
            throw new UserNotFoundException("User '" + login + "' unknown to the system");
        }
        try {
            // The login is kept as given; PAM returns no canonical name, display name or email.
            UserIdentity identity = new UserIdentity(UserSourceType.PAM, login);
            // The identity is returned only if PAM accepts the password; its groups are the Unix
            // groups PAM returns.
            identity.groupNames.addAll(pamService.authenticate(pamSettings.serviceName, login, password));
            return identity;
        } catch (PAMException e) {
            // Every PAMException becomes UserAuthenticationException, with PAM's message appended.
            throw new UserAuthenticationException("PAM authentication failed for user '" + login + "': " + e.getMessage(), e);
        }
    }

    /**
     * PAM tells nothing of a user beyond its existence and, at login, its Unix groups: the user
     * also gets the default group of the settings.
     */
    @Override
    public UserAttributes getUserAttributes(UserIdentity userIdentity) throws UserNotFoundException {
        // The user must still exist on the system when attributes are read, even after a
        // successful login.
        if (!pamService.userExists(userIdentity.login)) {
            throw new UserNotFoundException("User '" + userIdentity.login + "' unknown to the system");
        }
        UserAttributes attributes = new UserAttributes();
        attributes.login = userIdentity.login;
        // Uses the groups already carried by the identity. For an identity that did not come from
        // a PAM login, this set may be empty.
        attributes.sourceGroupNames.addAll(userIdentity.groupNames);
        // The default group goes into dkuGroupNames, not sourceGroupNames, and a blank default
        // group adds nothing.
        if (StringUtils.isNotBlank(pamSettings.defaultGroup)) {
            attributes.dkuGroupNames.add(pamSettings.defaultGroup);
        }
        return attributes;
    }

    @Override
    public boolean canSyncOnDemand() {
        // Users cannot be synced, listed or have their groups listed through PAM here, so the
        // fetch methods return immutable empty lists.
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
