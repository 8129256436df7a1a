package com.daltetra.dip.security.auth;

import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.util.LdapUtils;
import com.lastpass.saml.AttributeSet;

import java.util.List;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.ldap.client.api.LdapConnection;

/**
 * Base interface to allow external entities to customise the login process
 *
 */
public interface LoginProcessExtensionHook {
    /**
     * Provides the LDAP application attributes to retrieve when querying for users
     * @return the user attributes
     * @throws Exception in case anything happened
     */
    public List<String> getAdditionalLDAPUserFields() throws Exception;

    /**
     * Enriches the LDAP user with additional information
     * @param connection the current LDAP connection
     * @param entry the current LDAP entry for the user, with all attributes
     * @param ldapUser some fields that comply with DSS conventions ; the implemented method *must* populate this item in good faith
     * @throws Exception in case anything happened
     */
    public void enrichLdapUser(LdapConnection connection, Entry entry, LdapUtils.LdapUser ldapUser) throws Exception;

    /**
     * Fetches additional informations about a user. This is called when creating the initial DSS User
     * @param user a User POJO to update as needed. User can be modified "in place"
     * @param ldapUser the LDAPUser information for this user
     * @throws Exception in case anything happened
     */
    public void enrichDSSUserFromLdapUserForCreation(UsersDAO.User user, LdapUtils.LdapUser ldapUser) throws Exception;

    /**
     * Update additional informations about a user. This is called when updating the DSS User
     * @param user a User POJO to update as needed. User can be modified "in place"
     * @param ldapUser the LDAPUser information for this user
     * @return true if the user needs to be saved, otherwise false
     * @throws Exception in case anything happened
     */
    public boolean enrichDSSUserFromLdapUserForUpdate(UsersDAO.User user, LdapUtils.LdapUser ldapUser) throws Exception;
    
    /**
     * Called after a password login succeeds, with the login that was authenticated. It may throw
     * any exception.
     */
    public void onPasswordBasedLoginSuccess(HttpServletRequest req, String login) throws Exception;

    /**
     * Called after an SSO login succeeds. It receives the SAML attributes and the login resolved
     * from them, and it may throw any exception.
     */
    public void onSSOLoginSuccess(HttpServletRequest req, AttributeSet userAttrs, String userLogin) throws Exception;
}
