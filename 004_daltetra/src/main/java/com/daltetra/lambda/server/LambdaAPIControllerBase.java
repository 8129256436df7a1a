/*
 * Base Spring controller that turns handler results and failures into JSON HTTP replies. Success
 * paths go through writeJSON, which sets the version headers and then either writes the body or
 * answers 204 when there is nothing to send. The helpers require and getRequestBodyAs throw
 * MalformedRequestException on bad input. The catch-all resolveException handler logs that
 * exception and hands it to sendError, which maps it to 400. Other exception types map to 401,
 * 403, 404, 405, 503 or 500.
 */
package com.daltetra.lambda.server;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.auth.NotLoggedInException;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.endpoints.EndpointUnavailableException;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.ModelAndView;

/**
 * Base controller for APIs. All exceptions are caught in resolveException
 * and send back to user
 */
public class LambdaAPIControllerBase extends DKUControllerBase {

	protected void writeSimpleOK(HttpServletResponse resp) throws IOException {
        JsonObject obj = new JsonObject();
        obj.addProperty("ok", true);
        writeJSON(resp, obj);
    }


    /**
     * Read once when the class loads; every reply written through writeJSON carries it in the
     * DSS-Version header.
     */
    final static String dssVersion = ApplicationConfigurator.getDSSVersion().product_version;

    public static void setHeader(HttpServletResponse resp) {
    	resp.setHeader("DSS-Version", dssVersion);
    	resp.setHeader("DSS-APINode-API-Version", "1");
    }

    private final static boolean PRETTY_RESULTS = false;

    public static void writeJSON(HttpServletResponse resp, Object data) throws IOException {
        setHeader(resp);
        // A null result means no body: the reply gets only the headers and status 204.
        if (data == null) {
            resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } else {
            DIPInternalControllerBase.writeJSON(resp, data);
        }
    }

    /**
     * Lets a handler write require(id != null, "missing id") and have a failed check answered with
     * 400 by sendError.
     */
    protected void require(boolean test, String msg) {
        if (!test) {
            throw new MalformedRequestException(msg);
        }
    }

    protected <T> T getRequestBodyAs(HttpServletRequest req, Class<T> clazz) throws IOException {
    	T t = JSON.parse(req.getInputStream(), clazz);
    	// A body that JSON.parse cannot turn into an object comes back null and is reported as a
    	// malformed request rather than handed to the caller.
    	if (t == null ) {
    		throw new MalformedRequestException("Could not parse a " + clazz.getSimpleName() + " from request body");
    	}
    	return t;
    }

	/**
	 * Catches any Throwable raised by handlers in this controller hierarchy and logs it with the
	 * request URI before replying. A second failure while writing the error, for example on a
	 * response already committed, is only logged, so the handler itself never throws.
	 */
	@ExceptionHandler(Throwable.class)
    public ModelAndView resolveException(HttpServletRequest req, HttpServletResponse resp, Throwable e) {
        logger.error("API call '" + req.getRequestURI() +"' failed", e);
        try {
            sendError(e, resp);
        } catch (Exception e2) {
            logger.error("Additional exception while sending error", e2);
        }
        // No view is rendered; the reply has already been written to resp.
        return null;
    }

    /**
     * Branches are tested in order and the first match wins, so an exception that is an instance
     * of several listed types gets the earlier status. Two branches build the body here instead of
     * delegating. APIErrorException sends its carried error as JSON with status 500.
     * ApplicativeException copies its message, title, code and payload into an APIError and sends
     * it with 400.
     */
    private void sendError(Throwable e, HttpServletResponse resp) throws IOException {
        if (e instanceof NotLoggedInException) {
            sendErrorFromThrowableNoStack(e, 401, resp);
        } else if (e instanceof NotAuthenticatedException) {
            sendErrorFromThrowableNoStack(e, 401, resp);
        } else if (e instanceof SecurityException) {
            sendErrorFromThrowableNoStack(e, 403, resp);
        } else if (e instanceof UnauthorizedException) {
            sendErrorFromThrowableNoStack(e, 403, resp);
        } else if (e instanceof MalformedRequestException) {
            sendErrorFromThrowableNoStack(e, 400, resp);
        } else if (e instanceof MissingServletRequestParameterException) {
            sendErrorFromThrowableNoStack(e, 400, resp);
        } else if (e instanceof HttpRequestMethodNotSupportedException) {
            sendErrorFromThrowableNoStack(e, 405, resp);
        } else if (e instanceof IllegalArgumentException) {
            sendErrorFromThrowableNoStack(e, 400, resp);
        } else if (e instanceof NotFoundException) {
            sendErrorFromThrowableNoStack(e, 404, resp);
        } else if (e instanceof EndpointUnavailableException) {
            sendErrorFromThrowableNoStack(e, 503, resp);
        } else if (e instanceof APIError.APIErrorException) {
            resp.setStatus(500);
            resp.setContentType("application/json");
            resp.getWriter().write(new Gson().toJson(((APIError.APIErrorException) e).error));
        } else if (e instanceof ApplicativeException) {
            resp.setStatus(400);
            resp.setContentType("application/json");

            APIError ae = new APIError("ApplicativeException", e.getMessage());
            ae.title = ((ApplicativeException) e).getTitle();
            ae.code = ((ApplicativeException) e).code;
            ae.payload = ((ApplicativeException) e).payload;
            resp.getWriter().write(JSON.json(ae));
        } else {
            // Anything not matched above, such as a plain NullPointerException, is reported as
            // 500.
            sendErrorFromThrowableNoStack(e, 500, resp);
        }
    }


    /**
     * Instance-level wrapper that only delegates to the static writeJSON.
     */
    protected void writeJSON2(HttpServletResponse resp, Object obj) throws IOException {
        writeJSON(resp, obj);
    }

    static DKULogger logger = DKULogger.getLogger("dku.lambda.api");
}
