/*
 * Loads an optional login-process extension hook once at bean startup and forwards LDAP and login
 * events to it. loadHook reads a configured class name, instantiates that class reflectively and
 * autowires it into the shared loadedHook field. Every other method checks that field first and
 * falls back to a neutral result when no hook is set: an empty list, false, or nothing at all. The
 * LDAP methods wrap any hook exception in an IOException that keeps the cause, while the
 * login-success methods let hook exceptions pass through unchanged.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.security.auth.LoginProcessExtensionHook;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.LdapUtils;
import com.daltetra.dip.utils.DKULogger;
import com.lastpass.saml.AttributeSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.ldap.client.api.LdapConnection;
import org.springframework.stereotype.Service;

@Service
public class LoginProcessExtensionHookService {
    /**
     * Stays null when no hook class is configured, and every delegating method tests it before
     * calling the hook.
     */
    private LoginProcessExtensionHook loadedHook;

    @PostConstruct
    public void loadHook() throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        String hookClazz = ApplicationConfigurator.getParams().getParam("dku.security.hooks.loginProcessExtensionHook");
        if (StringUtils.isNotBlank(hookClazz)) {
            logger.info("Loading login process extension hook:" + hookClazz);
            Class<?> clazz = Class.forName(hookClazz);
            // newInstance requires the hook class to have an accessible no-argument constructor.
            loadedHook = (LoginProcessExtensionHook) clazz.newInstance();

            // Autowire
            SpringUtils.getInstance().autowire(loadedHook);

            logger.info("Loaded login process extension hook: "+ loadedHook);
        }

    }

    public List<String> getAdditionalLDAPUserFields() throws IOException {
        // Returns a new mutable list rather than null, so callers can iterate over it or add to it
        // without checking.
        if (loadedHook == null) return new ArrayList<>();
        try {
            return loadedHook.getAdditionalLDAPUserFields();
        } catch (Exception e) {
            throw new IOException("Getting additional LDAP fields failed", e);
        }
    }

    /**
     * Lets the hook modify the LDAP user that was already computed from the cursor entry; when no
     * hook is loaded, the user is left unchanged.
     */
    public void enrichLdapUser(LdapConnection connection, Entry cursorEntry, LdapUtils.LdapUser alreadyComputedLdapUser) throws IOException {
        if (loadedHook != null) {
            logger.info("Enriching LDAP user " + alreadyComputedLdapUser.username);
            try {
                loadedHook.enrichLdapUser(connection, cursorEntry, alreadyComputedLdapUser);
            } catch (Exception e) {
                throw new IOException("Enriching LDAP user failed", e);
            }
        }
    }

    public void enrichDSSUserFromLdapUserForCreation(UsersDAO.User dssUser, LdapUtils.LdapUser ldapUser) throws IOException {
        if (loadedHook != null) {
            logger.info("Enriching DSSUser from LDAPUser (creation) " + ldapUser.username);
            try {
                loadedHook.enrichDSSUserFromLdapUserForCreation(dssUser, ldapUser);
            } catch (Exception e) {
                throw new IOException("Enriching DSSUser failed", e);
            }
        }
    }

    /**
     * The boolean comes from the hook and is false when none is loaded; the name suggests it
     * reports whether the DSS user was changed, but this class only passes the value through.
     */
    public boolean enrichDSSUserFromLdapUserForUpdate(UsersDAO.User dssUser, LdapUtils.LdapUser ldapUser) throws IOException {
        if (loadedHook == null) {
            return false;
        } else {
            logger.info("Enriching DSSUser from LDAPUser (update) " + ldapUser.username);
            try {
                return loadedHook.enrichDSSUserFromLdapUserForUpdate(dssUser, ldapUser);
            } catch (Exception e) {
                throw new IOException("Enriching DSSUser failed", e);
            }
        }
    }

    /**
     * Unlike the LDAP methods, hook exceptions here are not wrapped, so they reach the login code
     * as thrown.
     */
    public void onPasswordBasedLoginSuccess(HttpServletRequest req, String login) throws Exception {
        if (loadedHook != null) {
            loadedHook.onPasswordBasedLoginSuccess(req, login);
        }
    }

    public void onSSOLoginSuccess(HttpServletRequest req, AttributeSet samlAttrs, String login) throws Exception {
        if(loadedHook != null){
            loadedHook.onSSOLoginSuccess(req, samlAttrs, login);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.auth.hooks");
}
