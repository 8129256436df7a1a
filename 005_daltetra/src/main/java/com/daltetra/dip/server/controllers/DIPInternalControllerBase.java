/*
 * Base for internal controllers. Its catch-all handler logs each exception a handler throws and
 * maps it to an HTTP status and body; the static sendError and callFailed let code outside a
 * controller reuse the same mapping. A revoked session also forces logout: two headers are set and
 * the auth cookies are expired. The check helpers throw DSSIllegalArgumentException with a
 * formatted message.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DSSIllegalArgumentException;
import com.daltetra.dip.exceptions.ICodedException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.io.CustomPythonKernelException;
import com.daltetra.dip.security.auth.NotLoggedInException;
import com.daltetra.dip.security.auth.SessionRevokedException;
import com.daltetra.dip.security.auth.UIAuthServiceBase;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.intellij.lang.annotations.PrintFormat;
import org.springframework.beans.TypeMismatchException;
import org.springframework.core.convert.ConversionFailedException;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.ModelAndView;

public abstract class DIPInternalControllerBase extends DKUControllerBase {

    /**
     * Tells the client that its session ended; the second header gives the revocation reason's
     * enum name.
     */
    private static final String FORCED_LOGOUT_HEADER = "X-DKU-Forced-Logout";
    private static final String FORCED_LOGOUT_REASON_HEADER = "X-DKU-Forced-Logout-Reason";

    @ExceptionHandler(Throwable.class)
    public ModelAndView resolveException(HttpServletRequest req, HttpServletResponse resp, Throwable e) {
        callFailed(e, req, resp);
        return null;
    }

    /**
     * The first matching type wins, so an exception that also extends a type tested earlier gets
     * that earlier branch's status.
     */
    public static void sendError(Throwable e, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // A committed response can no longer take a status or body, so the method only logs the
        // error and stops.
        if (resp.isCommitted()) {
            logger.error("Response already committed, cannot send error", e);
            resp.sendError(-1);
            return;
        }
        resetResponseButKeepHeaders(resp);

        // When Spring fails to convert a request value, the converter's own exception sits two
        // causes down. Unwrapping it means that, for example, an IllegalArgumentException raised
        // during conversion yields 400 instead of 500.
        if (e instanceof TypeMismatchException && e.getCause() instanceof ConversionFailedException) {
            e = e.getCause().getCause();
        }

        // Sets the forced-logout headers and expires the auth cookies before answering 401.
        if (e instanceof SessionRevokedException) {
            SessionRevokedException sessionRevokedException = (SessionRevokedException) e;
            resp.setHeader(FORCED_LOGOUT_HEADER, "1");
            resp.setHeader(FORCED_LOGOUT_REASON_HEADER, sessionRevokedException.getReason().name());
            expireAuthCookies(resp);
            sendErrorFromThrowableNoStack(e, 401, resp);
        } else if (e instanceof NotAuthenticatedException) {
            sendErrorFromThrowableNoStack(e, 401, resp);
        } else if (e instanceof NotLoggedInException) {
            sendErrorFromThrowableNoStack(e, 401, resp);
        } else if (e instanceof SecurityException) {
            sendErrorFromThrowableNoStack(e, 403, resp);
        } else if (e instanceof UnauthorizedException) {
            sendErrorFromThrowableNoStack(e, 403, resp);
        } else if (e instanceof DKUSecurityException) {
            sendErrorFromThrowableNoStack(e, 403, resp);
        } else if (e instanceof IllegalArgumentException) {
            sendErrorFromThrowableWithStack(e, 400, resp);
        } else if (e instanceof NotFoundException) {
            sendErrorFromThrowableWithStack(e, 404, resp);
        } else if (e instanceof APIError.APIErrorException) {
            // Logged at info level, then sent unchanged with 500.
            APIError.APIErrorException apiErrorException = (APIError.APIErrorException) e;
            logger.info("REFLECTED ERROR: " + apiErrorException.error);
            resp.setStatus(500);
            resp.setContentType("application/json");
            writeJsonToOutputStream(resp, apiErrorException.error);
        } else if (e instanceof ApplicativeException) {
            ApplicativeException ae2 = (ApplicativeException) e;
            resp.setStatus(400);
            resp.setContentType("application/json");
            APIError ae = new APIError("ApplicativeException", e.getMessage());
            ae.title = ae2.getTitle();
            ae.code = ae2.code;
            ae.payload = ae2.payload;
            writeJsonToOutputStream(resp, ae);
        } else if (e instanceof ICodedException) {
            // The status comes from the message code and defaults to 500 when there is no code,
            // e.g. a code mapped to 404 answers 404. The stack is sent unless stacks are hidden
            // globally or the code maps to 422.
            ICodedException ce = (ICodedException) e;
            InfoMessage.MessageCode code = ce.getCode();
            // No stack for unprocessable-content errors
            boolean storeStack = !DKUApp.hideErrorStacks() &&
                    (code == null || code.getHttpStatus() != HttpStatus.UNPROCESSABLE_ENTITY);

            APIError apiErr = new APIError(e, storeStack, storeStack, !DKUApp.hideLogTails());

            apiErr.unicizeStack();
            resp.setStatus((code == null ? HttpStatus.INTERNAL_SERVER_ERROR : code.getHttpStatus()).value());
            resp.setContentType("application/json");
            writeJsonToOutputStream(resp, apiErr);
        } else if (e instanceof CustomPythonKernelException) {
            // Sends the kernel's log tail as the payload, with 500.
            CustomPythonKernelException ce = (CustomPythonKernelException) e;
            APIError apiErr = new APIError(e, !DKUApp.hideErrorStacks(), !DKUApp.hideErrorStacks(), !DKUApp.hideLogTails());
            apiErr.payload = ce.logTail;

            apiErr.unicizeStack();
            resp.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
            resp.setContentType("application/json");
            writeJsonToOutputStream(resp, apiErr);
        } else {
            // A 500 for the login URI never includes a stack; any other unmatched failure does.
            logger.info("Err for " + req.getRequestURI());
            if ("/dip/api/login".equals(req.getRequestURI()))
                sendErrorFromThrowableNoStack(e, 500, resp);
            else
                sendErrorFromThrowableWithStack(e, 500, resp);
        }
    }

    /**
     * Logs the full stack only when exceptionStackIsWorthPrintingInLogs says so, then writes the
     * error; an exception while writing is logged and dropped, so this method never throws.
     */
    public static void callFailed(Throwable e, HttpServletRequest req, HttpServletResponse resp) {
        if(exceptionStackIsWorthPrintingInLogs(e)) {
            logger.error("API call '" + req.getRequestURI() + "' failed", e);
        } else {
            logger.error("API call '" + req.getRequestURI() + "' failed: " + ExceptionUtils.getMessageWithCauses(e));
        }
        try {
            sendError(e, req, resp);
        } catch (Exception e2) {
            logger.error("Additional exception while sending error", e2);
        }
    }

    private static void expireAuthCookies(HttpServletResponse resp) {
        expireCookie(resp, UIAuthServiceBase.getAccessCookieName());
        expireCookie(resp, UIAuthServiceBase.getIdentityCookieName());
    }

    /**
     * An empty value with max age 0 tells the browser to delete the cookie; the name and path,
     * here "/", must match those the cookie was set with.
     */
    private static void expireCookie(HttpServletResponse resp, String name) {
        Cookie cookie = new Cookie(name, "");
        cookie.setPath("/");
        cookie.setMaxAge(0);
        cookie.setHttpOnly(true);
        resp.addCookie(cookie);
    }

        /**
         * Ensures the truth of an expression involving one or more parameters to the calling method.
         *
         * @param expression a boolean expression
         * @param message the exception message
         * @param arguments the variadic arguments of the message
         * @throws {@link DSSIllegalArgumentException} if {@code expression} is false
         */
    protected void checkArgument(boolean expression, @PrintFormat String message, Object... arguments) {
        if (!expression) {
            throw new DSSIllegalArgumentException(String.format(message, arguments));
        }
    }

    protected void checkNotNull(Object o, @PrintFormat String message, Object... arguments) {
        checkArgument(o != null, message, arguments);
    }

    /**
     * Fails on null or the empty string, but whitespace such as "  " passes; checkNotBlank rejects
     * it.
     */
    protected void checkNotEmpty(String str, @PrintFormat String message, Object... arguments) {
        checkArgument(StringUtils.isNotEmpty(str), message, arguments);
    }

    protected void checkNotBlank(String str, @PrintFormat String message, Object... arguments) {
        checkArgument(StringUtils.isNotBlank(str), message, arguments);
    }

    /**
     * Static so that the static sendError and callFailed can use it.
     */
    protected static DKULogger logger = DKULogger.getLogger("dip.controllers");
}
