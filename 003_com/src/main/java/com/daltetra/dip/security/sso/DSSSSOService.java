/*
 * Builds and holds the single-sign-on protocol helper that the current general settings call for,
 * and rebuilds it whenever a "general-settings-changed" event is published. After each refresh at
 * most one of the SAML, OpenID and SPNEGO helpers is non-null. The accessors throw
 * IllegalStateException when the requested helper is absent, so callers reach a helper only for
 * the configured protocol. A failure while building a helper is logged rather than thrown, which
 * leaves every helper null so that SSO requests fail through the accessors while the rest of the
 * service keeps running.
 */
package com.daltetra.dip.security.sso;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.jwt.JwtVerificationService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DSSSSOService {

    private static final DKULogger logger = DKULogger.getLogger("dku.auth.sso");
    private JwtVerificationService jwtVerificationService;
    private PasswordEncryptionService passwordEncryptionService;

    private GeneralSettingsDAO.GeneralSettings generalSettings;
    /**
     * Volatile so that a refresh running on the event thread publishes new helpers to request
     * threads without locking; each field is replaced by reference during a refresh.
     */
    private volatile SpnegoHelper spnegoHelper;
    private volatile SAMLHelper samlHelper;
    private volatile OpenIDHelper openIDHelper;
    /**
     * Assigned at the start of a refresh when SSO is enabled, before the protocol helper is built.
     */
    private UserMapper userMapper;

    @Autowired
    public DSSSSOService(GeneralSettingsDAO gsDAO, PubSubService pubSub, JwtVerificationService jwtVerificationService,
                         PasswordEncryptionService passwordEncryptionService) throws IOException {
        this.jwtVerificationService = jwtVerificationService;
        this.passwordEncryptionService = passwordEncryptionService;
        // Settings are loaded and the helpers built during construction, so the accessors work as
        // soon as the bean exists; an IOException here fails bean creation.
        this.generalSettings = gsDAO.getUnsafeAutoTXN();
        refreshClients(generalSettings);

        // Reloads from the DAO instead of reading the event payload; an IOException is logged and
        // the previous helpers stay in place.
        pubSub.subscribe("general-settings-changed", evt -> {
            try {
                generalSettings = gsDAO.getUnsafeAutoTXN();
                refreshClients(generalSettings);
            } catch (IOException e) {
                logger.error("Could not reload modified general settings", e);
            }
        });
    }

    @VisibleForTesting
    public void refreshClients(GeneralSettingsDAO.GeneralSettings gs) {
        // New helpers are built into locals and assigned only at the end, so request threads never
        // see a half-built helper, and a disabled or failed configuration clears all three.
        SAMLHelper newSamlHelper = null;
        OpenIDHelper newOpenIDHelper = null;
        SpnegoHelper newSpnegoHelper = null;
        try {
            if (gs.ssoSettings.enabled) {
                userMapper = new UserMapper(gs.ssoSettings);
                switch (gs.ssoSettings.protocol) {
                    case SAML:
                        logger.info("Initializing SAML login client");
                        newSamlHelper = new SAMLHelper(DSSAuthCtx.internalAdminAuth(), gs.ssoSettings, passwordEncryptionService);
                        break;
                    case OPENID:
                        logger.info("Initializing OpenID login client");
                        newOpenIDHelper = new OpenIDHelper(gs.ssoSettings, jwtVerificationService, passwordEncryptionService, gs.proxySettings);
                        break;
                    case SPNEGO:
                        // SPNEGO takes its login configuration from the login.conf file in the
                        // privtmp area.
                        newSpnegoHelper = new SpnegoHelper(gs.ssoSettings, ApplicationConfigurator.getFile("privtmp", "login.conf"));
                        break;
                }
            }
        } catch (Exception e) {
            logger.error("SSO protocol " + generalSettings.ssoSettings.protocol
                    + " mis-configured. Go to /login/ to login without SSO and fix the SSO settings", e);
        }
        // These are three separate volatile writes, so a reader between them can briefly see the
        // old helper of one protocol beside the new helper of another.
        samlHelper = newSamlHelper;
        openIDHelper = newOpenIDHelper;
        spnegoHelper = newSpnegoHelper;
    }

    /**
     * A null helper means SSO is disabled, another protocol is selected, or building this helper
     * failed.
     */
    public OpenIDHelper openid() {
        if (openIDHelper == null) {
            throw new IllegalStateException("OpenID should be setup correctly at this point. " +
                    "Please verify your SSO settings and logs.");
        }
        return openIDHelper;
    }

    public SAMLHelper saml() {
        if (samlHelper == null) {
            throw new IllegalStateException("SAML should be setup correctly at this point. " +
                    "Please verify your SSO settings and logs.");
        }
        return samlHelper;
    }

    public SpnegoHelper spnego() {
        if (spnegoHelper == null) {
            throw new IllegalStateException("SPNEGO should be setup correctly at this point. " +
                    "Please verify your SSO settings and logs.");
        }
        return spnegoHelper;
    }

    /**
     * Throws only until the first refresh with SSO enabled; later refreshes replace the mapper but
     * never set it back to null.
     */
    public UserMapper userMapper() {
        if (userMapper == null) {
            throw new IllegalStateException("User mapping should be setup correctly at this point. " +
                    "Please verify your SSO settings and logs.");
        }
        return userMapper;
    }
}
