/*
 * Provides shared behaviour for API node controllers. It writes JSON responses carrying version
 * headers, rejects bad requests with MalformedRequestException, and turns any exception from a
 * handler method into an HTTP status and error body through a Spring exception handler. In
 * sendError the first matching instanceof branch wins, so the order of branches decides the status
 * whenever an exception fits more than one type.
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

public class LambdaAPIControllerBase extends DKUControllerBase {

    /**
     * Writes the body {"ok": true}.
     */
    protected void writeSimpleOK(HttpServletResponse resp) throws IOException {
        JsonObject obj = new JsonObject();
        obj.addProperty("ok", true);
        writeJSON(resp, obj);
    }

    /**
     * Read once when the class loads and reused for every response.
     */
    static final String dssVersion = ApplicationConfigurator.getDSSVersion().product_version;

    private static final boolean PRETTY_RESULTS = false;

    public static void setHeader(HttpServletResponse resp) {
        resp.setHeader("DSS-Version", dssVersion);
        resp.setHeader("DSS-APINode-API-Version", "1");
    }

    /**
     * A null payload becomes 204 with no body, but the version headers are still set.
     */
    public static void writeJSON(HttpServletResponse resp, Object data) throws IOException {
        setHeader(resp);
        if (data == null) {
            resp.setStatus(204);
        } else {
            DIPInternalControllerBase.writeJSON(resp, data);                
        }
    }

    protected void require(boolean test, String msg) {
        // The exception handler below maps this to 400.
        if (!test) throw new MalformedRequestException(msg);
    }


    protected <T> T getRequestBodyAs(HttpServletRequest req, Class<T> clazz) throws IOException {
        T t = JSON.parse(req.getInputStream(), clazz);
        // A body that parses to null is reported as 400, naming the expected class.
        if (t == null) throw new MalformedRequestException("Could not parse a " + clazz.getSimpleName() + " from request body");
        return t;
    }

    @ExceptionHandler(Throwable.class)
    public ModelAndView resolveException(HttpServletRequest req, HttpServletResponse resp, Throwable e) {
        logger.error("API call '" + req.getRequestURI() + "' failed", e);
        try {
            sendError(e, resp);
        } catch (Exception e2) {
            // Covers cases where the error itself cannot be written, which are only logged.
            logger.error("Additional exception while sending error", e2);
        }
        return null;
    }
    
    
    private void sendError(Throwable e, HttpServletResponse resp) throws IOException {
        // Mapping: not logged in or not authenticated gives 401; security or unauthorized gives
        // 403; malformed body, missing parameter or IllegalArgumentException gives 400; wrong
        // method gives 405; not found gives 404; an unavailable endpoint gives 503.
        if(e instanceof NotLoggedInException || e instanceof NotAuthenticatedException) {
            sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_UNAUTHORIZED, resp);            
        }
        else if(e instanceof SecurityException || e instanceof UnauthorizedException) {
            sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_FORBIDDEN, resp);
        }
        else if(e instanceof MalformedRequestException) {
            sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_BAD_REQUEST, resp);
        }
        else if(e instanceof MissingServletRequestParameterException) {
            sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_BAD_REQUEST, resp);
        }
        else if(e instanceof HttpRequestMethodNotSupportedException) {
            sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_METHOD_NOT_ALLOWED, resp);
        }
        else if(e instanceof IllegalArgumentException) {
            sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_BAD_REQUEST, resp);
        }
        else if(e instanceof NotFoundException) {
            sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_NOT_FOUND, resp);
        }
        else if(e instanceof EndpointUnavailableException) {
            sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_SERVICE_UNAVAILABLE, resp);
        }
        else if(e instanceof APIError.APIErrorException) {
            // Writes the exception's own APIError object as the JSON body, with status 500.
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.setContentType("application/json");
            resp.getWriter().write(new Gson().toJson(((APIError.APIErrorException) e).error));
        }
        else if (e instanceof ApplicativeException) {
            // Business errors come back as 400 with the exception's title, code and payload copied
            // into the APIError.
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.setContentType("application/json");
            APIError ae = new APIError("ApplicativeException", e.getMessage());
            ae.title = ((ApplicativeException) e).getTitle();
            ae.code = ((ApplicativeException) e).code;
            ae.payload = ((ApplicativeException) e).payload;

            resp.getWriter().write(JSON.json(ae));
        }
        else {
            // Any other Throwable becomes 500.
            sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resp);
        }
    }
    
    protected void writeJSON2(HttpServletResponse resp, Object obj)
            throws IOException {
        // Gives the same result as writeJSON.
        writeJSON(resp, obj);
    }

    static DKULogger logger = DKULogger.getLogger("dku.lambda.api");
}
