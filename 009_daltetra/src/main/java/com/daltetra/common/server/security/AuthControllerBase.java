/*
 * Handles the login side of authentication. After a successful login it sets an HTTP-only access
 * cookie and records an audit event. A failed login gets a 401 reply, padded to a fixed duration,
 * plus its own audit event. It can also clear the access cookie and give the browser a SAML
 * redirect URL. Subclasses call samlInit with SSO settings to build the shared SAML client, and
 * the redirect endpoint depends on that client. The static helpers take the audit service and the
 * response as arguments, so they need no controller instance.
 */
package com.daltetra.common.server.security;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthServiceBase;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.util.SAMLUtils;
import com.daltetra.dip.utils.DKULogger;
import com.lastpass.saml.SAMLClient;

import java.io.IOException;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

public abstract class AuthControllerBase extends DIPInternalControllerBase {
    private static final DKULogger logger = DKULogger.getLogger("dku.auth");
    /**
     * Stays null until samlInit has run; getSAMLRedirectURL checks for null before using it.
     */
    protected SAMLClient samlClient;

    protected void samlInit(SSOSettings ssoSettings) throws Exception {
        logger.info("Initializing SAML login client");
        samlClient = SAMLUtils.buildSAMLClient(ssoSettings);
    }

    public static void setAuthCookieOnLoginSuccess(AuditTrailService auditTrailService, HttpServletResponse resp, String accessToken, String tenantId, String login) {
        Cookie c = new Cookie(UIAuthServiceBase.getAccessCookieName(), accessToken);
        c.setHttpOnly(true);
        // The Secure flag comes from DKUApp.secureCookies, which unboxes a flag set only by
        // DKUApp.setSecurityFlags, so that call must happen before any login succeeds.
        c.setSecure(DKUApp.secureCookies());
        c.setPath("/");
        resp.addCookie(c);

        auditTrailService.generic("login-success")
                .with("tenantId", tenantId)
                .with("login", login)
                .emit();
    }

    public static void handleLoginFailure(AuditTrailService auditTrailService, HttpServletResponse resp, long loginStart, String tenantId, String login) throws IOException, InterruptedException {
        // Pad failed logins up to a fixed duration so that timing does not reveal why the login failed
        long authFailureTargetTime = DKUApp.getParams().getLongParam("dku.security.login.authFailureTargetTime", 2000);
        // loginStart must be a System.currentTimeMillis timestamp taken when the attempt began.
        long timeAlreadySpent = System.currentTimeMillis() - loginStart;
        // With the default 2000 ms target, an attempt that has taken 350 ms sleeps 1650 ms, and
        // one that has taken 2500 ms does not sleep. A negative elapsed time, from the clock
        // moving back, also skips the sleep.
        if (timeAlreadySpent >= 0 && timeAlreadySpent < authFailureTargetTime) {
            Thread.sleep(authFailureTargetTime - timeAlreadySpent);
        }
        resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        resp.getWriter().write("Wrong login/password");

        auditTrailService.generic("login-failure")
                .with("tenantId", tenantId)
                .with("login", login)
                .emit();
    }

    public static void deleteAuthCookie(HttpServletResponse resp) {
        // The name and the "/" path must match the cookie set in setAuthCookieOnLoginSuccess, or
        // the browser keeps the old cookie. A max age of 0 tells it to discard the cookie.
        Cookie c = new Cookie(UIAuthServiceBase.getAccessCookieName(), "");
        c.setPath("/");
        c.setMaxAge(0);
        c.setHttpOnly(true);
        resp.addCookie(c);
    }

    public static class SAMLRedirectURL {
        public String url;
    }

    @RequestMapping(value = "/api/get-saml-redirect-url", method = RequestMethod.POST)
    public void getSAMLRedirectURL(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // If samlInit has not run, the response gets no body at all.
        if (samlClient != null) {
            SAMLRedirectURL ru = new SAMLRedirectURL();
            ru.url = SAMLUtils.getAuthnRequestRedirectURL(samlClient).toString();
            writeJSON(resp, ru);
        }
    }
}
