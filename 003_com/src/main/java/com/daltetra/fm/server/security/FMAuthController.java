/*
 * Handles browser login and logout: password login for local users, the SAML and OpenID single
 * sign-on callbacks, and the endpoints that return SSO redirect URLs. Both SSO callbacks end in
 * ssoLoginSuccess. That method, like the password path, looks the user up in the tenant, creates a
 * session inside a read-write transaction, commits it, and only then sets the auth cookie through
 * the base class helpers. Failures are handled in three ways: the base class failure handler for
 * password login, a propagated exception for OpenID, and a redirect to the SSO error page for
 * SAML.
 */
package com.daltetra.fm.server.security;

import com.daltetra.common.server.security.AuthControllerBase;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.sso.OpenIDErrorCode;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.model.db.FMUser;
import com.daltetra.fm.model.db.FMUserSession;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.security.sso.FMSSOService;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.lastpass.saml.AttributeSet;
import com.lastpass.saml.SAMLException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class FMAuthController extends AuthControllerBase {
    @Autowired
    private FMUIAuthService authService;
    @Autowired
    private DatabaseAccessService dbService;
    @Autowired
    private FMUsersService usersService;
    @Autowired
    private AuditTrailService auditTrailService;
    @Autowired
    private FMSSOService fmssoService;

    private final static DKULogger logger = DKULogger.getLogger("dku.auth");



    /**
     * Unknown users and users whose source type is not LOCAL both end in the same failure handling
     * as a wrong password, so the response does not reveal which case occurred. The failure
     * handler also receives loginStart.
     */
    @AuditInline
    @RequestMapping(value = "/api/ui/login", method = RequestMethod.POST)
    public void login(HttpServletRequest req, HttpServletResponse resp, @RequestParam String tenantId, @RequestParam String login, @RequestParam String password) throws Exception {
        boolean success = false;
        long loginStart = System.currentTimeMillis();
        // In single-tenant mode the tenantId sent by the client is replaced by the fixed tenant
        // "main".
        if (FMApp.getFMSettingsUnsafe().tenancy == FMSettings.FMTenancy.MONOTENANT) {
            tenantId = "main";
        }
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            FMUser user = usersService.getUserOrNull(tenantId, login);
            if (user == null) {
                logger.debug("Local user not found tenant=" + tenantId + " email=" + login);
                success = false;
            } else if (user.getSourceType() != FMUser.UserSourceType.LOCAL) {
                logger.debugV("User  '%s' is not allowed to login directly. Source type='%s'", login, user.getSourceType());
                success = false;
            } else {
                logger.debug("Found local user " + user.getEmailAddress());
                success = user.verifyPassword(password);
                logger.debug("Local pwd check success=" + success);
            }

            logger.debugV("Login for tenant=%s login=%s success=%s userLogin=%s", tenantId, login, success, login);
            // The session is persisted and committed before the cookie is written, so the cookie
            // carries a token that is already stored. On failure commit is never called, and
            // try-with-resources closes the transaction.
            if (success) {
                FMUserSession session = authService.addSession(user);
                rwt.commit();
                setAuthCookieOnLoginSuccess(auditTrailService, resp, session.getAccessToken(), tenantId, login);
            } else {
                handleLoginFailure(auditTrailService, resp, loginStart, tenantId, login);
            }
        }
    }

    /**
     * This is the shared end of both SSO flows, and it handles single-tenant mode only. In any
     * other mode it throws before any lookup. The provider's login is first remapped by the SSO
     * user mapper, and the remapped value is what gets looked up, put in the cookie and returned.
     * The user must already exist, because an unknown login raises a coded SSO error. Unlike
     * password login, the user's source type is not checked here.
     */
    private String ssoLoginSuccess(HttpServletResponse resp, String ssoProvidedLogin) throws IOException, InterruptedException {
        long loginStart = System.currentTimeMillis();
        String tenantId = "";
        if (FMApp.getFMSettingsUnsafe().tenancy == FMSettings.FMTenancy.MONOTENANT) {
            tenantId = "main";
        } else {
            throw new IllegalStateException("SSO not supported for multi-tenants");
        }

        ssoProvidedLogin = fmssoService.userMapper().remapProvidedLogin(ssoProvidedLogin);
        logger.debugV("Login for tenant=%s login=%s userLogin=%s", tenantId, ssoProvidedLogin, ssoProvidedLogin);

        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            FMUser user = usersService.getUserOrNull(tenantId, ssoProvidedLogin);
            if (user == null) {
                logger.debug("Local user not found tenant=" + tenantId + " email=" + ssoProvidedLogin);
                throw new CodedRuntimeException(OpenIDErrorCode.ERR_OPENID_SSO_UNKNOWN_USER, "Unknown user '" + ssoProvidedLogin + "'");
            }
            logger.debug("Found local user " + user.getEmailAddress());

            FMUserSession session = authService.addSession(user);
            rwt.commit();
            setAuthCookieOnLoginSuccess(auditTrailService, resp, session.getAccessToken(), tenantId, ssoProvidedLogin);
        }
        return ssoProvidedLogin;
    }


    /**
     * If the request has no access cookie, nothing is removed but the cookie is still deleted. An
     * access cookie that matches no session throws before deleteAuthCookie, so that cookie stays
     * in place.
     */
    @AuditedCall({"msgType", "logout"})
    @RequestMapping(value = "/api/ui/logout", method = RequestMethod.POST)
    public void logout(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            authService.destroyCurrentSession(req);
            rwt.commit();
        }
        deleteAuthCookie(resp);
    }

    @RequestMapping(value = "/api/ui/get-saml-redirect-url", method = RequestMethod.POST)
    public void getSAMLRedirectURL(HttpServletRequest req, HttpServletResponse resp) throws SAMLException, IOException{
        // The SAML service builds the redirect URL with a null argument, and the result is written
        // as JSON.
        writeJSON(resp, fmssoService.saml().getRedirectURL(null));
    }

    @RequestMapping(value = "/api/saml-callback", method = RequestMethod.POST)
    public void samlLogin(HttpServletRequest req, HttpServletResponse resp) throws Exception{
        // Any exception from response validation, identity extraction or the login itself is
        // caught here and turned into a redirect, not an error status.
        try {
            String authResponse = req.getParameter("SAMLResponse");
            AttributeSet aset = fmssoService.saml().validateResponse(authResponse);
            logger.info("SAML response validated, Attribute Set:\n" + JSON.pretty(aset));

            String samlLogin = fmssoService.saml().getUserIdentity(aset).login;
            logger.info("Got SAML login for " + samlLogin);
            String validatedLogin = ssoLoginSuccess(resp, samlLogin);

            // ssoLoginSuccess returns the remapped login, so on success the browser is sent to the
            // root page with a 302.
            if(validatedLogin != null) {
                resp.setStatus(302);
                resp.setHeader("Location", "/");
            }
        } catch (Exception e) {
            // We need to redirect
            logger.error("SAML login failed", e);
            resp.setStatus(302);
            // String.valueOf turns a null exception message into the text "null" before encoding.
            // URLEncoder turns spaces into plus signs, so "Unknown user 'x y'" arrives as
            // Unknown+user+%27x+y%27.
            resp.setHeader("Location", "/sso/error?error=SAML%20Login%20failed&errorDescription=" + URLEncoder.encode(String.valueOf(e.getMessage()), StandardCharsets.UTF_8));
            // The audit event records only the login type, not the user or the error.
            auditTrailService.generic("login-failure")
                .with("type", "saml")
                .emit();
        }
    }

    @RequestMapping(value = "/api/ui/get-openid-redirect-url", method = RequestMethod.GET)
    public void getOpenIDRedirectURL(HttpServletRequest req, HttpServletResponse resp, @RequestParam String dssUrl) throws IOException, URISyntaxException{
        if (dssUrl == null) {
            logger.warn("Missing parameter dssUrl");
            resp.setStatus(HttpStatus.BAD_REQUEST.value());
            return;
        }
        // The OpenID service builds the provider redirect from dssUrl, and the callback below also
        // expects a dssUrl parameter.
        writeJSON(resp, fmssoService.openid().getRedirectURL(dssUrl));
    }

    @RequestMapping(value = "/api/ui/openid-callback", method = RequestMethod.POST)
    public void openidCallback(HttpServletRequest req, HttpServletResponse resp,
                               @RequestParam String code, @RequestParam String state, @RequestParam String dssUrl) throws Exception {

        // The OpenID service exchanges the code and state for the login claim. Its errors
        // propagate as exceptions, unlike the SAML callback, which redirects. Apart from the
        // cookie set inside ssoLoginSuccess, nothing is written to the response.
        String openidLogin = fmssoService.openid().getLogin(code, state, dssUrl);
        logger.info("We will use the following claim value for the login (before potential remapping): " + openidLogin);
        ssoLoginSuccess(resp, openidLogin);
    }
}
