/*
 * Turns any exception that escapes a Spring controller into an HTTP error response, and gives
 * subclasses argument checks that raise DSSIllegalArgumentException. The Throwable handler passes
 * the exception to callFailed. callFailed logs it with the request URI and then calls sendError.
 * sendError picks a status code and a body from the exception's type. An exception thrown while
 * the error itself is being written is only logged.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.exceptions.DSSIllegalArgumentException;
import com.daltetra.dip.exceptions.ICodedException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.io.CustomPythonKernelException;
import com.daltetra.dip.security.auth.NotLoggedInException;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.TypeMismatchException;
import org.springframework.core.convert.ConversionFailedException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.ModelAndView;

public abstract class DIPInternalControllerBase extends DKUControllerBase {
	
    /**
     * Handles every Throwable from subclass handler methods. callFailed writes the response
     * directly, so no view is returned.
     */
    @ExceptionHandler(value = Throwable.class)
    public ModelAndView resolveException(HttpServletRequest req, HttpServletResponse resp, Throwable e){
    	callFailed(e, req, resp);
    	return null;
    }
    
    public static void sendError(Throwable e, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Spring reports a failed parameter conversion as a TypeMismatchException wrapping a
        // ConversionFailedException. Going down two levels of cause reaches the exception thrown
        // by the converter itself, so the type checks below see that exception instead.
        if(e instanceof TypeMismatchException && e.getCause() instanceof ConversionFailedException) {
            e = e.getCause().getCause();
        }
        // The first matching instanceof wins, so the order of the branches decides the status.
        // Authentication failures map to 401 and send no stack.
        if (e instanceof NotAuthenticatedException) {
        	sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_UNAUTHORIZED, resp);
        } else if(e instanceof NotLoggedInException) {
        	sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_UNAUTHORIZED, resp);
        } else if (e instanceof SecurityException) {
        	sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_FORBIDDEN, resp);
        } else if (e instanceof UnauthorizedException) {
            sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_FORBIDDEN, resp);
        } else if (e instanceof IllegalArgumentException) {
        	sendErrorFromThrowableWithStack(e, HttpServletResponse.SC_BAD_REQUEST, resp);
        } else if (e instanceof NotFoundException) {
        	sendErrorFromThrowableWithStack(e, HttpServletResponse.SC_NOT_FOUND, resp);
        } else if(e instanceof APIError.APIErrorException) {
            // An APIErrorException already carries its APIError. That error is logged and written
            // back unchanged as JSON with status 500.
            logger.info("REFLECTED ERROR: " + ((APIError.APIErrorException)e).error);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.setContentType("application/json");
            writeJsonToOutputStream(resp, ((APIError.APIErrorException)e).error);
        } else if (e instanceof ApplicativeException) {
            // Applicative errors are sent as 400 JSON, with the title, code and payload copied
            // from the exception into the APIError.
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.setContentType("application/json");
            APIError ae = new APIError("ApplicativeException", e.getMessage());
            ae.title = ((ApplicativeException)e).getTitle();
            ae.code = ((ApplicativeException)e).code;
            ae.payload = ((ApplicativeException)e).payload;
            writeJsonToOutputStream(resp, ae);
        } else if (e instanceof ICodedException) {
            // Coded exceptions and Python kernel failures become 500 JSON. The stack is included
            // unless DKUApp.hideErrorStacks() is true, and unicizeStack runs before writing. A
            // kernel failure also carries its log tail as the payload.
            APIError apiErr = new APIError(e, !DKUApp.hideErrorStacks());
            apiErr.unicizeStack();
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.setContentType("application/json");
            writeJsonToOutputStream(resp, apiErr);
        } else if (e instanceof CustomPythonKernelException) {
            APIError apiErr = new APIError(e, !DKUApp.hideErrorStacks());
            apiErr.payload = ((CustomPythonKernelException)e).logTail;
            apiErr.unicizeStack();
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.setContentType("application/json");
            writeJsonToOutputStream(resp, apiErr);
        } else {
            logger.info("Err for " + req.getRequestURI());
            // A request to the login API path gets a 500 with no stack. Every other unmatched
            // exception gets a 500 with its stack.
            if ("/dip/api/login".equals(req.getRequestURI())) {
            	sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resp);
            } else {
            	sendErrorFromThrowableWithStack(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resp);
            }
        }
    }

    /**
     * Logs at error level before sending. Catching Exception around sendError keeps a failure
     * while writing the response from leaving the exception handler.
     */
    public static void callFailed(Throwable e, HttpServletRequest req, HttpServletResponse resp) {
        logger.error("API call '" + req.getRequestURI() + "' failed", e);
        try  {
            sendError(e, req, resp);
        } catch(Exception e2) {
            logger.error("Additional exception while sending error", e2);
        }
    }



    /**
     * Verify argument and throw DSSIllegalArgumentException if check fails 
     */
    protected void checkArgument(boolean expression, String message, Object... arguments) {
        // The message is a String.format pattern, formatted only when the check fails. For
        // example, checkArgument(n > 0, "bad count %d", n) with n = 0 throws with the message "bad
        // count 0".
        if (!expression)
            throw new DSSIllegalArgumentException(String.format(message, arguments));
    }

    /**
     * Check not null in argument and throw DSSIllegalArgumentException if check fails
     */
    protected void checkNotNull(Object o, String message, Object... arguments){
        checkArgument(o != null, message, arguments);
    }
    
    /**
     * Check argument is not Empty and throw DSSIllegalArgumentException if check fails
     */
    protected void checkNotEmpty(String str, String message, Object... arguments){
        // Empty means null or of length zero.
        checkArgument(StringUtils.isNotEmpty(str), message, arguments);
    }

    /**
     * Check argument is not Blank and throw DSSIllegalArgumentException if check fails
     */
    protected void checkNotBlank(String str, String message, Object... arguments){
        // Blank also covers whitespace-only strings, so "  " passes checkNotEmpty but fails
        // checkNotBlank.
        checkArgument(StringUtils.isNotBlank(str), message, arguments);
    }

    private static Logger logger = Logger.getLogger("dip.controllers");
}
