/*
 * Holds the SSO helpers built from the general settings and hands them to callers. At startup,
 * postConstruct loads the settings and calls refreshClients. It then subscribes to the
 * general-settings-changed topic, so each change event reloads the settings and rebuilds the
 * helpers. refreshClients clears all four helper fields and recreates only the user mapper plus
 * the one helper for the configured protocol. The accessors share that method's monitor and throw
 * IllegalStateException instead of returning an absent helper.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.jwt.JwtVerificationService;
import com.daltetra.dip.security.sso.OpenIDHelper;
import com.daltetra.dip.security.sso.SAMLHelper;
import com.daltetra.dip.security.sso.SpnegoHelper;
import com.daltetra.dip.security.sso.UserMapper;
import com.daltetra.dip.server.notifications.backend.GeneralSettingsChangedEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DSSSSOService {
    private static final DKULogger logger = DKULogger.getLogger("dku.auth.sso");

    @Autowired private GeneralSettingsDAO gsDAO;
    @Autowired private PubSubService pubSub;
    @Autowired private JwtVerificationService jwtVerificationService;
    @Autowired private PasswordEncryptionService symetricCryptoService;

    /**
     * Last settings snapshot loaded from the DAO, replaced on each change event.
     */
    private GeneralSettingsDAO.GeneralSettings generalSettings;

    private SpnegoHelper spnegoHelper;
    private SAMLHelper samlHelper;
    private OpenIDHelper openIDHelper;

    private UserMapper userMapper;

    @PostConstruct
    public void postConstruct() throws IOException {
        generalSettings = gsDAO.getUnsafeAutoTXN();
        refreshClients(generalSettings);

        // Settings are reloaded from the DAO rather than taken from the event. If the reload
        // throws, refreshClients is skipped, the error is logged and the previous helpers stay in
        // place.
        pubSub.subscribe("general-settings-changed", (GeneralSettingsChangedEvent evt) -> {
            try {
                generalSettings = gsDAO.getUnsafeAutoTXN();
                refreshClients(generalSettings);
            } catch (IOException e) {
                logger.error("Could not reload modified general settings", e);
            }
        });
    }

    private synchronized void refreshClients(GeneralSettingsDAO.GeneralSettings gs) {
        try {
            // Clearing first means that a disabled SSO, or a constructor that throws below, leaves
            // the matching accessors throwing instead of serving helpers from the old settings.
            samlHelper = null;
            openIDHelper = null;
            spnegoHelper = null;
            userMapper = null;
            if (gs.ssoSettings.enabled) {
                userMapper = new UserMapper(gs.ssoSettings);

                // Only one protocol helper is built. For example, with protocol OPENID the
                // openid() and userMapper() accessors succeed while saml() and spnego() throw.
                switch (gs.ssoSettings.protocol) {
                    case SAML:
                        logger.info("Initializing SAML login client");
                        samlHelper = new SAMLHelper(gs.ssoSettings, symetricCryptoService);
                        break;
                    case OPENID:
                        logger.info("Initializing OpenID login client");
                        openIDHelper = new OpenIDHelper(gs.ssoSettings, jwtVerificationService, symetricCryptoService, gs.proxySettings);
                        break;
                    case SPNEGO:
                        spnegoHelper = new SpnegoHelper(gs.ssoSettings, ApplicationConfigurator.getFile("privtmp", "login.conf"));
                    break;
                }
            }
        } catch (Exception e) {
            // Errors are logged, not rethrown, so startup and event handling go on. If a helper
            // constructor fails, userMapper stays set while that protocol's helper stays null.
            logger.error("SSO protocol " + this.generalSettings.ssoSettings.protocol + " mis-configured. Go to /login/ to login without SSO and fix the SSO settings", e);
        }
    }

    /**
     * Each accessor is synchronized with refreshClients, so it reads the fields only between
     * rebuilds. It throws when SSO is disabled, set to another protocol, or failed to initialize.
     */
    public synchronized OpenIDHelper openid() {
        if (openIDHelper == null) {
            throw new IllegalStateException("OpenID should be setup correctly at this point. Please verify your SSO settings and logs.");
        }
        return openIDHelper;
    }

    public synchronized SAMLHelper saml() {
        if (samlHelper == null) {
            throw new IllegalStateException("SAML should be setup correctly at this point. Please verify your SSO settings and logs.");
        }
        return samlHelper;
    }

    public synchronized SpnegoHelper spnego() {
        if (spnegoHelper == null) {
            throw new IllegalStateException("SPNEGO should be setup correctly at this point. Please verify your SSO settings and logs.");
        }
        return spnegoHelper;
    }

    public synchronized UserMapper userMapper() {
        if (userMapper == null) {
            throw new IllegalStateException("User mapping should be setup correctly at this point. Please verify your SSO settings and logs.");
        }
        return userMapper;
    }

}
