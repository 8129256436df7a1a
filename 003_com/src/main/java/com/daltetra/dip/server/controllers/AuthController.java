/*
 * Handles the HTTP endpoints that sign users in and out: username/password, a no-login mode, SAML,
 * OpenID with optional PKCE, and SPNEGO. Each sign-in path turns a credential or an identity
 * provider's answer into a DkuUser through the authentication or SSO services, then has
 * authService create a session on the response, reporting success or failure to loginEventService.
 * The SAML, OpenID and SPNEGO paths share linkToDSSUser, which remaps the login, syncs or
 * provisions the user and applies permissions pending on the user's e-mail. OpenID needs two calls
 * in order: getOpenIDRedirectURL stores a code-verifier cookie, and openidCallback reads and
 * deletes it when PKCE is enabled.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PendingUserEmailPermissionUpdateService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.DSSUserAuthenticationService;
import com.daltetra.dip.security.auth.DkuLoginEventService;
import com.daltetra.dip.security.auth.ServerAuthenticationFailure;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.security.auth.UserAuthenticationException;
import com.daltetra.dip.security.auth.UserAuthenticationService;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.auth.UserNotFoundException;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.sso.DSSSSOService;
import com.daltetra.dip.security.sso.OpenIDErrorCode;
import com.daltetra.dip.security.sso.SSORedirectURL;
import com.daltetra.dip.security.sso.SpnegoHelper;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.lastpass.saml.AttributeSet;
import com.lastpass.saml.SAMLException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Optional;

import net.sourceforge.spnego.SpnegoHttpServletResponse;
import net.sourceforge.spnego.SpnegoPrincipal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class AuthController extends DIPInternalControllerBase {
    /**
     * Every endpoint here logs under the single "dku.auth" category, so all authentication events
     * can be filtered together.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.auth");
    // add property to increase the max login size if the default is not large enough 
    private final static String DKU_MAX_LOGIN_SIZE = "dku.max.login.size";
    // default max login size
    private final static int DEFAULT_MAX_LOGIN_SIZE = 241;
    /**
     * Owns session cookies: creates and destroys sessions, stores and deletes the PKCE
     * code-verifier cookie, and resolves the current user from a request.
     */
    @Autowired
    private UIAuthService authService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private AuditTrailService auditTrailService;
    /**
     * Entry point to the SAML, OpenID and SPNEGO helpers and to the user mapper that remaps logins
     * from identity providers.
     */
    @Autowired
    private DSSSSOService ssoAssistants;
    @Autowired
    private DSSUserAuthenticationService userAuthenticationService;
    @Autowired
    private PendingUserEmailPermissionUpdateService pendingUserEmailPermissionUpdateService;
    /**
     * Receives success, error and logout events for each login path; every failure branch below
     * reports here.
     */
    @Autowired
    private DkuLoginEventService loginEventService;

    // API endpoint for username/password auth
    @AuditInline
    @RequestMapping(value = "/api/login", method = RequestMethod.POST)
    public void login(HttpServletRequest req, HttpServletResponse resp, @RequestParam("login") String inputLogin,
            @RequestParam("password") String password) {
        // Taken before the SAAS check and property lookup, so sleepConstantTime measures the whole
        // request rather than just the credential check.
        long loginStart = System.currentTimeMillis();
        // Anything the inner catches do not handle, including the SAAS IllegalArgumentException
        // and IO errors while writing the body, ends in the outer catch with the same delay, an
        // error event and status 500.
        try {
            // SAAS Check
            assertNotSaasInstance();

            // With the default of 241, a 241-character login proceeds and a 242-character one is
            // rejected before any credential check.
            int maxLoginSize = DKUApp.getProperty(DKU_MAX_LOGIN_SIZE, DEFAULT_MAX_LOGIN_SIZE);
            // A null login skips this check and goes straight to authenticateWithPassword.
            if (inputLogin != null && inputLogin.length() > maxLoginSize) {
                logger.warnV("Rejecting too long login input (" + inputLogin.length() + " characters > limit " + maxLoginSize
                    + "). Login size can be increased using the dip property '" + DKU_MAX_LOGIN_SIZE + "'");
                // Same status and body as a wrong password, but unlike the failure branches below
                // this path neither waits nor records a login error.
                resp.setStatus(401);
                resp.getWriter().write("Authentication failed.");
                return;
            }

            logger.infoV("Start authentication of login '%s' with Login/Password method", inputLogin);
            try {
                // Returns the user on success and signals failure only through the exceptions
                // caught below.
                DkuUser dkuUser = userAuthenticationService.authenticateWithPassword(inputLogin, password);
                logger.infoV("Authentication success for login '%s'", dkuUser.getLogin());
                loginEventService.onPasswordBasedLoginSuccess(req, dkuUser);
                // The session cookie is written only after the success event, so a failing event
                // handler leaves no session and ends in the 500 branch.
                authService.createSession(resp, dkuUser.getLogin());
            } catch (UserAuthenticationException | UnauthorizedException e) {
                logger.infoV("Authentication failed for login '%s': %s", inputLogin, e.getMessage());
                // Waiting before writing the 401 makes a failed attempt take at least the target
                // time, whatever the lookup cost.
                sleepConstantTime(loginStart);
                loginEventService.onLoginError(inputLogin);
                resp.setStatus(401);
                resp.getWriter().write("Authentication failed.");
            } catch (UserAuthenticationService.UserDisabledException e) {
                logger.infoV("Authentication failed for login '%s': %s", inputLogin, e.getMessage());
                sleepConstantTime(loginStart);
                loginEventService.onLoginError(inputLogin);
                resp.setStatus(401);
                resp.getWriter().write("User is disabled");
            }
        } catch (Exception e) {
            logger.errorV(e, "Error while trying to log user '%s'", inputLogin);
            sleepConstantTime(loginStart);
            loginEventService.onLoginError(inputLogin);
            // No body is written for unexpected errors; the cause appears only in the log.
            resp.setStatus(500);
        }
    }

    // API endpoint to login in no login mode
    @AuditNotNeeded
    @RequestMapping(value = "/api/no-login-login", method = RequestMethod.POST)
    public void noLoginLogin(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        logger.infoV("Start No login login");
        // Autocommit: we never modify any data during this, but we don't have a user / org yet during this, so only unsafe reads
        GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        // The general settings decide whether no-login mode applies and whom to impersonate; this
        // call returns the user to sign in or throws, and any exception leaves the method before a
        // session exists.
        DkuUser dkuUser = userAuthenticationService.authenticateWithNoLoginAuthMethod(gs.noLoginMode, gs.noLoginImpersonate);
        loginEventService.onNoLoginLoginSuccess(dkuUser);
        authService.createSession(resp, dkuUser.getLogin());
        logger.infoV("Authentication success to user '%s'", dkuUser.getLogin());
    }

    // API to start login with SAML
    @RequestMapping(value = "/api/get-saml-redirect-url", method = RequestMethod.POST)
    public void getSAMLRedirectURL(HttpServletRequest req, HttpServletResponse resp, @RequestParam String redirectTo) throws SAMLException, IOException {
        // Writes the provider URL as JSON for the client to navigate to; redirectTo is tied to the
        // relay state and recovered by samlLogin.
        writeJSON(resp, this.ssoAssistants.saml().getRedirectURL(redirectTo));
    }

    // SAML callback
    @RequestMapping(value = "/api/saml-callback", method = RequestMethod.POST)
    public void samlLogin(HttpServletRequest req, HttpServletResponse resp) {
        logger.infoV("Start SSO SAML callback");
        // Declared outside the try so the catch can report the login once known, or "<unknown>" if
        // validation failed first.
        UserIdentity userIdentity = null;
        try {
            String authResponse = req.getParameter("SAMLResponse");
            // Consuming the relay state recovers the redirectTo target given when the redirect URL
            // was built.
            String redirectTo = this.ssoAssistants.saml().consumeRelayState(req.getParameter("RelayState"));
            // Throws when the response does not validate, which lands in the catch and redirects
            // to the error page.
            AttributeSet aset = this.ssoAssistants.saml().validateResponse(authResponse);

            logger.info("SAML response validated, Attribute Set:\n" + JSON.prettyLog(aset));

            userIdentity = this.ssoAssistants.saml().getUserIdentity(aset);

            logger.info("Extracted user identity from SSO before remapping: " + userIdentity);

            // Will throw if the user profile is disabled, in which case we fail the login altogether
            DkuUser dkuUser = linkToDSSUser(userIdentity);
            // linkToDSSUser may return null; every SSO path treats that as a failed login with 401
            // and no session.
            if (dkuUser != null) {
                logger.infoV("Authentication success for login '%s'", dkuUser.getLogin());
                loginEventService.onSSOLoginSuccess(dkuUser);
                authService.createSession(resp, dkuUser.getLogin());
                // Redirects because the provider posts this callback from the browser, which must
                // then land on the page the login started from.
                resp.setStatus(302);
                resp.setHeader("Location", redirectTo);
            } else {
                logger.infoV("Authentication failed for login '%s'", userIdentity.login);
                loginEventService.onLoginError(userIdentity.login);
                resp.setStatus(HttpStatus.UNAUTHORIZED.value());
            }
        } catch (Exception e) {
            logger.error("SAML login failed", e);
            resp.setStatus(302);
            // The error description comes from
            // getDesensitizedMessageForUserAuthenticationException rather than from the raw
            // exception message.
            resp.setHeader("Location", "/sso-error?error=SAML%20Login%20failed&errorDescription=" + UserAuthenticationService.getDesensitizedMessageForUserAuthenticationException(e));
            loginEventService.onLoginError(userIdentity != null ? userIdentity.login : "<unknown>");
        }
    }

    // API to start login with OpenID
    @RequestMapping(value = "/api/get-openid-redirect-url", method = RequestMethod.GET)
    public void getOpenIDRedirectURL(HttpServletRequest req, HttpServletResponse resp, @RequestParam String dssUrl) throws IOException, URISyntaxException {

        try {
            // Assert.notNull throws IllegalArgumentException on null, which is answered with 400
            // and no cookie.
            Assert.notNull(dssUrl, "dssUrl must not be null");
        } catch (IllegalArgumentException e) {
            logger.warn("Missing parameter", e);
            resp.setStatus(HttpStatus.BAD_REQUEST.value());
            return;
        }

        // If PKCE is set, we need to store dynamically generated code_verifier
        // Else this will be null
        Pair<SSORedirectURL, String> redirectURLAndCodeVerifier = ssoAssistants.openid().getRedirectURL(dssUrl);

        // Store the code verifier in a cookie
        authService.createPKCECodeVerifierCookie(resp, redirectURLAndCodeVerifier.second);

        // Only the redirect URL goes to the client; the code verifier travels back solely in the
        // cookie.
        writeJSON(resp, redirectURLAndCodeVerifier.first);
    }

    // Handles OpenID redirect
    @RequestMapping(value = "/api/openid-callback", method = RequestMethod.POST)
    public void openidCallback(HttpServletRequest req, HttpServletResponse resp, @RequestParam String code, @RequestParam String state, @RequestParam String dssUrl) throws Exception {
        logger.infoV("Start SSO OpenID callback");
        UserIdentity userIdentity;

        // Must match the setting in force when getOpenIDRedirectURL ran, or the cookie read here
        // will be absent.
        if (ssoAssistants.openid().isPKCEEnabled()) {
            // CodeVerifier should be stored in a cookie, previously generated in getOpenIDRedirectURL() call
            Optional<String> codeVerifier = authService.getCodeVerifierFromCookie(req);

            if (!codeVerifier.isPresent()) {
                // Thrown before any login event or session, and before the cookie is deleted.
                throw new CodedException(OpenIDErrorCode.ERR_OPENID_PKCE_CODE_VERIFIER_MISSING , "Couldn't exchange the authorization code, the PKCE code verifier is missing. Please contact your administrator.");
            }

            // Once we get the codeVerifier, we can delete the Cookie, it's only for PKCE OpenID flow
            authService.deletePKCECodeVerifierCookie(resp);

            // An internal admin context is used because no user session exists yet while the code
            // is exchanged.
            userIdentity = ssoAssistants.openid().getUserIdentity(DSSAuthCtx.internalAdminAuth(), code, state, dssUrl, codeVerifier.get());
        }
        else {
            userIdentity = ssoAssistants.openid().getUserIdentity(DSSAuthCtx.internalAdminAuth(), code, state, dssUrl, null);
        }

        logger.info("Extracted user identity from SSO before remapping: " + userIdentity);

        // Exceptions from getUserIdentity above are outside this try, so they propagate without a
        // login error event.
        try {

            // Will throw if the user profile is disabled, in which case we fail the login altogether
            DkuUser dkuUser = linkToDSSUser(userIdentity);
            if (dkuUser != null) {
                logger.infoV("Authentication success for login '%s'", dkuUser.getLogin());
                loginEventService.onSSOLoginSuccess(dkuUser);
                authService.createSession(resp, dkuUser.getLogin());
                // Answers 201 without a Location header, unlike the SAML and SPNEGO callbacks
                // which redirect.
                resp.setStatus(HttpStatus.CREATED.value());
            } else {
                logger.warnV("Authentication failed for login '%s'", userIdentity.login);
                loginEventService.onLoginError(userIdentity.login);
                resp.setStatus(HttpStatus.UNAUTHORIZED.value());
            }
        } catch (Exception e) {
            logger.warnV(e, "OpenID authentication failed for login '%s'", userIdentity.login);
            loginEventService.onLoginError(userIdentity.login);
            // The 401 is set first, then a desensitized exception is rethrown for the caller's
            // error handling.
            resp.setStatus(HttpStatus.UNAUTHORIZED.value());
            throw UserAuthenticationService.getDesensitizedExceptionForUserAuthenticationException(e);
        }
    }

    @RequestMapping("/api/spnego-login")
    public void spnegoLogin(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The wrapper lets the SPNEGO helper set negotiation headers and status on the real
        // response.
        SpnegoHttpServletResponse spnegoResponse = new SpnegoHttpServletResponse(resp);
        logger.infoV("Start SPNEGO");
        SpnegoPrincipal principal;
        try {
            principal = this.ssoAssistants.spnego().authenticate(req, spnegoResponse);
        } catch (SpnegoHelper.SPNEGOAuthenticationBadRequest e) {
            logger.info("Bad request: " + e.getMessage());
            resp.setStatus(400);
            resp.getWriter().write(e.getMessage());
            return;
        } catch (SpnegoHelper.SPNEGONegotiationPending e) {
            // Returns leaving the response as the helper set it through spnegoResponse, so the
            // client can continue the exchange.
            logger.info("SPNEGO auth loop not yet done");
            return;
        } catch (SpnegoHelper.SPNEGOAuthenticationFailure e) {
            logger.error("SPNEGO authentication failed.", e);
            resp.setStatus(500);
            return;
        }
        // The principal name becomes the login under LOCAL_NO_AUTH; the realm is only logged and
        // not part of the login.
        UserIdentity userIdentity = new UserIdentity(UserSourceType.LOCAL_NO_AUTH, principal.getName());
        logger.info("Got SPNEGO login with realm=" + principal.getRealm() + " and inputLogin=" + userIdentity.login);

        try {

            // Will throw if the user profile is disabled, in which case we fail the login altogether
            DkuUser dkuUser = linkToDSSUser(userIdentity);
            if (dkuUser != null) {
                logger.infoV("Authentication success for login '%s'", dkuUser.getLogin());
                loginEventService.onSSOLoginSuccess(dkuUser);
                authService.createSession(resp, dkuUser.getLogin());
                resp.setStatus(302);
                // SPNEGO carries no return target, so a successful login always lands on the root
                // page.
                resp.setHeader("Location", "/");
            } else {
                logger.infoV("Authentication failed for login '%s'", userIdentity.login);
                loginEventService.onLoginError(userIdentity.login);
                resp.setStatus(HttpStatus.UNAUTHORIZED.value());
            }
        } catch (Exception e) {
            loginEventService.onLoginError(userIdentity.login);
            logger.error("SPNEGO authentication failed.", e);
            resp.setStatus(500);
        }
    }

    /**
     * Throws on a SAAS instance before any session is touched; that exception propagates out of
     * logout.
     */
    @AuditedCall({"msgType", "logout"})
    @RequestMapping(value = "/api/logout", method = RequestMethod.POST)
    public void logout(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // SAAS Check
        assertNotSaasInstance();
        AuthCtx user;
        // The read transaction closes without commit, since only the current user is looked up.
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getUser(req);
            // No need to commit
        }
        // The session is destroyed even when no user was resolved, but a logout event is sent only
        // for a known user.
        authService.destroyCurrentSession(req, resp);
        if (user != null) {
            loginEventService.onLogout(user);
        }
    }

    // returns the DSS User matching the userIdentiy, and creates it if necessary
    protected DkuUser linkToDSSUser(UserIdentity userIdentity)
            throws ServerAuthenticationFailure, UserNotFoundException, UserAuthenticationService.UserDisabledException, UnauthorizedException,
            LimitsStatusComputer.LicenseLimitException {
        // Mutates the caller's identity in place, so the callers' later logging and error events
        // use the remapped login.
        userIdentity.login = this.ssoAssistants.userMapper().remapProvidedLogin(userIdentity.login);

        logger.infoV("Finding a matching DSS user for login '%s' or provision it if possible", userIdentity.login);
        // Looks the user up under the case-sensitivity rule, then syncs that user or provisions
        // one from the identity.
        DkuUser dkuUser = userAuthenticationService.syncOrProvisionFromTrustedSourceAtLoginTime(
                userIdentity,
                userAuthenticationService.getUserWithCaseSensitivenessRule(userIdentity.login));
        // if the login has been normalized either by application setting (i.e applyCaseSensitivityRules)
        // or the 'user-mapping', this login is not yet the "canonical" login
        // dkuUser.getLogin() will return this one


        try {
            // Settings are read in an unsafe auto-transaction because no account exists yet to
            // scope the read.
            GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();// We don't have the account yet
            if (GeneralSettingsService.arePermissionsByEmailEnabled(gs)) {
                // A transient User holding only login and e-mail is the matching key for pending
                // grants; its LOCAL source type is set regardless of where the login came from.
                UsersDAO.User user = new UsersDAO.User(dkuUser.getLogin(), UserSourceType.LOCAL);
                user.setEmail(dkuUser.getEmail());
                // Apply any pending permissions granted by e-mail to this user on projects and workspaces
                pendingUserEmailPermissionUpdateService.saveProjectsWithMatchingPendingPermissions(user);
                pendingUserEmailPermissionUpdateService.saveWorkspacesWithMatchingPendingPermission(user);
            }
        } catch (Exception e) {
            // Swallowed so a failure applying pending permissions never blocks an otherwise valid
            // login.
            logger.errorV(e, "Failed to check pending email permissions across projects and workspaces for user %s", dkuUser.getLogin());
        }

        return dkuUser;
    }

    /*
     * ****
     *      Helpers 
     */

    /**
     * Throws if dss is installed as saas because we cannot create session in saas mode.
     */
    private void assertNotSaasInstance() {
        // The check runs in a read transaction; the IllegalArgumentException becomes a 500 inside
        // login but propagates out of logout.
        try (Transaction t = transactionService.beginRead()) {
            if (ApplicationConfigurator.isSAASAuth()) {
                throw new IllegalArgumentException("Cannot login/logout on a SAAS instance");
            }
        }
    }


    /**
     * Slow API clients making repeated requests with an invalid authentication (bruteforce). Here we make
     * failed attempts last at least a configured target time, whatever the time the auth actually took
     * @param loginStart The epoch time in ms when the login request started
     */
    private void sleepConstantTime(long loginStart) {
        // The target defaults to 2000 ms when the parameter is not set.
        long authFailureTargetTime = ApplicationConfigurator.getParams().getLongParam("dku.security.login.authFailureTargetTime", 2000);
        long timeAlreadySpent = System.currentTimeMillis() - loginStart;
        // A negative value means the clock moved backwards, and no sleep is done. Example: target
        // 2000, 350 ms already spent, so the sleep lasts 1650 ms.
        if (timeAlreadySpent < 0 || timeAlreadySpent >= authFailureTargetTime) {
            return;
        }
        try {
            Thread.sleep(authFailureTargetTime - timeAlreadySpent);
        } catch (InterruptedException e) {
            // From login's inner catches this reaches the outer catch, which sleeps again and sets
            // 500; raised inside that outer catch it leaves login.
            throw new RuntimeException(e);
        }
    }
}
