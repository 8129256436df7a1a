/*
 * Authenticates users and reads their attributes from an LDAP directory. Each call opens one
 * connection through connect(), which first checks the license and then asks LDAPConnectionFactory
 * to bind with the current ldapSettings; try-with-resources closes the connection on every path.
 * Both settings views read ldapSettings on each call, and parse the comma-separated authorized
 * groups into a set. The order is always the LDAP default rank. On-demand sync and bulk fetch of
 * users or groups are all reported as unavailable.
 */
package com.daltetra.dip.security.ldap;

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
import com.daltetra.dip.server.services.licensing.DkuLicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.util.LdapUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Checks passwords against an LDAP directory and supplies the users it knows, with their display
 * name, email and groups. Subclasses keep ldapSettings up to date. Nothing is asked of the
 * directory unless the license allows LDAP.
 */
public abstract class LdapCredentialsAuthenticatorAndSupplier implements UserCredentialsAuthenticator, UserSupplier {
    protected final LDAPConnectionFactory ldapConnectionFactory;
    protected final DkuLicenseEnforcementService licenseEnforcementService;
    /**
     * Must be assigned by a subclass before any method runs. This class only reads it; the factory
     * copies it before connecting.
     */
    protected LdapSettings ldapSettings;

    protected LdapCredentialsAuthenticatorAndSupplier(LDAPConnectionFactory ldapConnectionFactory, DkuLicenseEnforcementService licenseEnforcementService) {
        this.ldapConnectionFactory = ldapConnectionFactory;
        this.licenseEnforcementService = licenseEnforcementService;
    }

    /**
     * The comma-separated authorized groups of the settings, trimmed; empty when any group may
     * log in.
     */
    private Set<String> authorizedGroups() {
        // When groups are disabled, a filled-in authorizedGroups string is ignored and no group
        // restriction applies.
        if (!ldapSettings.enableGroups || StringUtils.isBlank(ldapSettings.authorizedGroups)) {
            return Set.of();
        }
        // Example: " admins, ,devs " splits into " admins", " " and "devs ". Trimming gives
        // "admins", "" and "devs", and the blank entry is dropped, so the result is {admins,
        // devs}. Duplicates collapse into one, and the set has no order.
        return Arrays.stream(ldapSettings.authorizedGroups.split(",")).map(String::trim)
                .filter(StringUtils::isNotBlank).collect(Collectors.toSet());
    }

    @Override
    public UserAuthenticatorSettings getAuthenticatorSettings() {
        return new UserAuthenticatorSettings() {
            @Override public UserSourceType getUserSourceType() { return UserSourceType.LDAP; }
            @Override public boolean isEnabled() { return ldapSettings.enabled; }
            // Two separate flags: the source can be enabled while password checking through it is
            // off.
            @Override public boolean isAuthenticationEnabled() { return ldapSettings.authenticationEnabled; }
            // No order setting exists, so LDAP always ranks 20.
            @Override public Integer getOrder() { return UserSourceType.LDAP.getDefaultOrder(); }
            @Override public Set<String> getAuthorizedGroups() { return authorizedGroups(); }
        };
    }

    @Override
    public UserSupplierSettings getUserSupplierSettings() {
        return new UserSupplierSettings() {
            @Override public boolean isEnabled() { return ldapSettings.enabled; }
            // Whether unknown users are created at their first login comes from autoImportUsers.
            @Override public boolean isUsersAutoProvisioningAtLoginTimeEnabled() { return ldapSettings.autoImportUsers; }
            @Override public boolean isUsersAutoSyncAtLoginTimeEnabled() { return false; }
            @Override public boolean isOnDemandUsersSyncEnabled() { return false; }
            @Override public boolean isOnDemandUsersProvisioningEnabled() { return false; }
            @Override public String getDefaultUserProfile() { return getDefaultProfile(); }
            @Override public Integer getOrder() { return UserSourceType.LDAP.getDefaultOrder(); }
            @Override public UserSourceType getUserSourceType() { return UserSourceType.LDAP; }
            @Override public List<GroupProfile> getProfileMappings() {
                // Copies each LDAP group-to-profile pair into the auth GroupProfile type, keeping
                // list order. A new list is built on each call.
                return ldapSettings.groupProfiles.stream().map(gp -> {
                    GroupProfile ret = new GroupProfile();
                    ret.group = gp.group;
                    ret.profile = gp.profile;
                    return ret;
                }).collect(Collectors.toList());
            }
            @Override public Set<String> getAuthorizedGroups() { return authorizedGroups(); }
            @Override public List<UserRemappingRule> getUserRemappingRules() { return List.of(); }
        };
    }

    @Override
    public String getDefaultProfile() {
        return ldapSettings.defaultUserProfile;
    }

    /**
     * An unknown login is UserNotFoundException and a wrong password UserAuthenticationException.
     * A refused license, invalid settings or an unreachable server are ServerAuthenticationFailure.
     */
    @Override
    public UserIdentity authenticate(String login, String password) throws UserAuthenticationException, UserNotFoundException, ServerAuthenticationFailure {
        try (LdapUtils.Connection connection = connect()) {
            // This lookup without a password runs first, so an unknown login can be reported apart
            // from a wrong password. Both lookups use the same bound connection.
            if (connection.lookupUser(login) == null) {
                throw new UserNotFoundException("User '" + login + "' not found in LDAP");
            }
            // The code treats a null result as a refused password, since the user was found just
            // above.
            LdapUtils.LdapUser user = connection.lookupUser(login, password);
            if (user == null) {
                throw new UserAuthenticationException("Invalid LDAP password for user '" + login + "'");
            }
            // The identity takes the username returned by the directory, not the login argument.
            UserIdentity identity = new UserIdentity(UserSourceType.LDAP, user.username);
            identity.displayName = user.displayName;
            identity.email = user.email;
            identity.groupNames.addAll(user.groups);
            return identity;
        } catch (IOException e) {
            throw new ServerAuthenticationFailure("LDAP authentication failed: " + e.getMessage(), e);
        }
    }

    @Override
    public UserAttributes getUserAttributes(UserIdentity userIdentity) throws UserNotFoundException, ServerAuthenticationFailure {
        try (LdapUtils.Connection connection = connect()) {
            // No password is checked here; the user is only looked up by the login of the
            // identity.
            LdapUtils.LdapUser user = connection.lookupUser(userIdentity.login);
            if (user == null) {
                throw new UserNotFoundException("User '" + userIdentity.login + "' not found in LDAP");
            }
            UserAttributes attributes = new UserAttributes();
            attributes.login = user.username;
            attributes.displayName = user.displayName;
            attributes.email = user.email;
            // Directory groups go into sourceGroupNames as they are; this class does not map them
            // to profiles.
            attributes.sourceGroupNames.addAll(user.groups);
            return attributes;
        } catch (IOException e) {
            throw new ServerAuthenticationFailure("LDAP lookup failed: " + e.getMessage(), e);
        }
    }

    private LdapUtils.Connection connect() throws ServerAuthenticationFailure, IOException {
        try {
            // The license check comes before any connection, so nothing is opened when LDAP is not
            // allowed.
            licenseEnforcementService.checkLdapAllowed();
            return ldapConnectionFactory.connect(ldapSettings);
        } catch (LimitsStatusComputer.LicenseLimitException | IllegalArgumentException e) {
            // A license refusal and invalid settings (IllegalArgumentException from the factory)
            // become ServerAuthenticationFailure. IOException passes through to the callers, which
            // wrap it themselves.
            throw new ServerAuthenticationFailure(e.getMessage(), e);
        }
    }

    @Override
    public boolean canSyncOnDemand() {
        return false;
    }

    @Override
    public boolean canFetchUsers() {
        // Users cannot be listed from LDAP here, so fetchUsers ignores its filter and returns an
        // immutable empty list.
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
