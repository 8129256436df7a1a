/*
 * Handles sign-in and sign-out over POST. login refuses SaaS instances and overlong logins, then
 * checks the user's password and disabled flag in one read transaction. A failure answers 401 with
 * a message, and a success hands the response to UIAuthService.createSession. Rejected credentials
 * and any exception are padded by sleepConstantTime, so they take about the same time whichever
 * check failed. logout ends the current session through the same service.
 */
package com.daltetra.gh.server.controllers;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.security.auth.UIAuthService;
import com.daltetra.gh.server.services.UsersService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Govern's sign-in with a login and password of its users store, and sign-out. A successful
 * sign-in sets the session cookies of UIAuthService.
 */
@Controller
public class AuthController extends DIPInternalControllerBase {
    private final static DKULogger logger = DKULogger.getLogger("dku.auth");
    private final static String DKU_MAX_LOGIN_SIZE = "dku.max.login.size";
    /**
     * Fallback upper bound on the login length, passed to DKUApp.getProperty with the
     * dku.max.login.size key.
     */
    private final static int DEFAULT_MAX_LOGIN_SIZE = 241;
    @Autowired
    private UIAuthService authService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private UsersService usersService;

    @AuditInline
    @RequestMapping(value = "/api/login", method = RequestMethod.POST)
    public void login(HttpServletRequest req, HttpServletResponse resp, @RequestParam("login") String inputLogin,
            @RequestParam("password") String password) {
        long loginStart = System.currentTimeMillis();
        try {
            // Its IllegalArgumentException is caught below, so on a SaaS instance this route
            // answers 500 after the padding delay.
            assertNotSaasInstance();
            // The limit is read on each request; with the default 241, a 300-character login gets
            // 401 before any user lookup or logging.
            if (inputLogin.length() > DKUApp.getProperty(DKU_MAX_LOGIN_SIZE, DEFAULT_MAX_LOGIN_SIZE)) {
                resp.setStatus(401);
                resp.getWriter().write("Authentication failed.");
                return;
            }
            logger.infoV("Start authentication of login '%s' with Login/Password method", inputLogin);
            String failure;
            try (Transaction t = transactionService.beginRead()) {
                // The disabled flag is only consulted once the password matches, so a wrong
                // password always yields the generic message, and "User is disabled" appears only
                // with correct credentials.
                failure = !usersService.checkPassword(inputLogin, password) ? "Authentication failed."
                        : usersService.isDisabled(inputLogin) ? "User is disabled" : null;
            }
            if (failure != null) {
                logger.infoV("Authentication failed for login '%s': %s", inputLogin, failure);
                // The padding comes before the status and body are written, so the whole response
                // is delayed.
                sleepConstantTime(loginStart);
                resp.setStatus(401);
                resp.getWriter().write(failure);
                return;
            }
            logger.infoV("Authentication success for login '%s'", inputLogin);
            // Reached only when both checks passed; the session cookies are set on this response.
            authService.createSession(resp, inputLogin);
        } catch (Exception e) {
            logger.errorV(e, "Error while trying to log user '%s'", inputLogin);
            // Errors are padded like rejected credentials; the response carries status 500 and no
            // body is written here.
            sleepConstantTime(loginStart);
            resp.setStatus(500);
        }
    }

    @AuditedCall({"msgType", "logout"})
    @RequestMapping(value = "/api/logout", method = RequestMethod.POST)
    public void logout(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        assertNotSaasInstance();
        authService.destroyCurrentSession(req, resp);
    }

    private void assertNotSaasInstance() {
        if (ApplicationConfigurator.isSAASAuth()) {
            throw new IllegalArgumentException("Cannot login/logout on a SAAS instance");
        }
    }

    /**
     * Failed attempts last at least dku.security.login.authFailureTargetTime ms (2000 by default),
     * whatever the time the check took.
     */
    private void sleepConstantTime(long loginStart) {
        long authFailureTargetTime = ApplicationConfigurator.getParams().getLongParam("dku.security.login.authFailureTargetTime", 2000);
        long timeAlreadySpent = System.currentTimeMillis() - loginStart;
        // A negative elapsed time, as when the system clock moves back, or one already at or past
        // the target means no wait; for example, a check of 350 ms with the 2000 ms default sleeps
        // 1650 ms.
        if (timeAlreadySpent < 0 || timeAlreadySpent >= authFailureTargetTime) {
            return;
        }
        try {
            Thread.sleep(authFailureTargetTime - timeAlreadySpent);
        } catch (InterruptedException e) {
            // When thrown from the rejection path it reaches login's catch, which answers 500;
            // when thrown from inside that catch, it leaves login.
            throw new RuntimeException(e);
        }
    }
}
