/*
 * Builds the SSO clients from the SSO settings in settings.json and keeps them in fields handed
 * out by the accessors. applySettings first clears all three fields, so disabled SSO leaves every
 * field unset. At most one of the SAML and OpenID clients is built, together with the user mapper.
 * Each accessor throws IllegalStateException instead of returning null when its field is unset.
 */
package com.daltetra.fm.security.sso;

import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.security.jwt.JwtVerificationService;
import com.daltetra.dip.security.sso.OpenIDHelper;
import com.daltetra.dip.security.sso.SAMLHelper;
import com.daltetra.dip.security.sso.UserMapper;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The single sign-on clients of the fleet manager, built from the SSO settings of its
 * settings.json, again whenever those are saved.
 */
@Service
public class FMSSOService {
    @Autowired private PasswordEncryptionService passwordEncryptionService;
    @Autowired private JwtVerificationService jwtVerificationService;

    private SAMLHelper samlHelper;
    private OpenIDHelper openIDHelper;
    private UserMapper userMapper;

    @PostConstruct
    public void applySettings() {
        // Reads the settings file on every call rather than caching it, so running again after a
        // save picks up the new values.
        FMSettings settings = FMApp.getFMSettingsUnsafe();
        SSOSettings ssoSettings = settings.ssoSettings;
        // Reset before the enabled check, so turning SSO off and running again drops clients built
        // earlier.
        samlHelper = null;
        openIDHelper = null;
        userMapper = null;
        if (!ssoSettings.enabled) {
            return;
        }
        // A misconfigured protocol leaves its client unset; the login form still works
        try {
            // Built before the protocol switch. If the SAML or OpenID client then fails, the user
            // mapper stays set while the protocol client stays null.
            userMapper = new UserMapper(ssoSettings);
            switch (ssoSettings.protocol) {
                case SAML:
                    samlHelper = new SAMLHelper(ssoSettings, passwordEncryptionService);
                    break;
                case OPENID:
                    openIDHelper = new OpenIDHelper(ssoSettings, jwtVerificationService, passwordEncryptionService, settings.proxySettings);
                    break;
                default:
                    // Any other protocol lands in the catch below and is only logged, just like a
                    // client that failed to build.
                    throw new IllegalArgumentException("SSO protocol not supported by the fleet manager: " + ssoSettings.protocol);
            }
        } catch (Exception e) {
            // The error is swallowed, so bean creation and startup continue with the unset
            // clients.
            logger.error("SSO protocol " + ssoSettings.protocol + " mis-configured", e);
        }
    }

    public SAMLHelper saml() {
        if (samlHelper == null) {
            throw new IllegalStateException("SAML is not set up, check the SSO settings and the logs");
        }
        return samlHelper;
    }

    public OpenIDHelper openid() {
        if (openIDHelper == null) {
            throw new IllegalStateException("OpenID is not set up, check the SSO settings and the logs");
        }
        return openIDHelper;
    }

    /**
     * Set whenever SSO is enabled and the mapper was built, even if the protocol client failed
     * afterwards.
     */
    public UserMapper userMapper() {
        if (userMapper == null) {
            throw new IllegalStateException("SSO is not enabled, check the SSO settings");
        }
        return userMapper;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.fm.sso");
}
