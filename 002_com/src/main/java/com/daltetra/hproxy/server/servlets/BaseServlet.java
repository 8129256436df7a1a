/*
 * Base class for the proxy's servlets. service refuses requests without the matching shared-secret
 * header with 403, passes the rest to the subclass's serviceCall, and logs how long the call took.
 * Subclasses use the helpers to read required parameters, write JSON results and report failures
 * as JSON with status 500.
 */
package com.daltetra.hproxy.server.servlets;

import com.daltetra.hproxy.model.JsonifiableError;
import com.daltetra.hproxy.server.Context;
import com.google.gson.Gson;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class BaseServlet extends HttpServlet {
    private static final long serialVersionUID = 343705949025493678L;

    private static Logger logger = Logger.getLogger(BaseServlet.class);

    private Gson gson = new Gson();
    private Context ctx;
    
    protected BaseServlet(Context ctx) {
        this.ctx = ctx;
    }

    protected void writeJSON(HttpServletResponse resp, Object o) throws IOException {
        resp.setContentType("application/json; charset=UTF-8");
        resp.getWriter().write(new Gson().toJson(o));
    }

    /**
     * Logs at info level and answers 500 with the throwable wrapped in a JsonifiableError and
     * serialized by Gson.
     */
    protected void sendError(HttpServletResponse resp, Throwable error) throws IOException {
        logger.info("Call failed", error);
        resp.setStatus(500);
        resp.setContentType("application/json");
        resp.getWriter().write(new Gson().toJson(new JsonifiableError(error)));
    }

    protected abstract void serviceCall(HttpServletRequest req, HttpServletResponse resp) throws IOException;

    /**
     * Final so that every subclass goes through the secret check. A blank header is refused even
     * when the configured key is blank, and serviceCall never runs for a refused request.
     */
    protected final void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String secretKey = this.ctx.getSecretKey();
        String receivedSecretKey = req.getHeader("X-DKU-IPythonSharedSecret");
        if (StringUtils.isBlank(receivedSecretKey) || !StringUtils.equals(secretKey, receivedSecretKey)) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        
        String path = req.getPathInfo();
        // The timing is logged in finally, so it appears even when serviceCall throws.
        long startTime = System.currentTimeMillis();
        logger.debug("Received command : " + path);
        try {
            serviceCall(req, resp);
        } finally {
            long endTime = System.currentTimeMillis();
            logger.debug("Command " + path + " processed in " + (endTime-startTime) + "ms");
        }
    }

    /**
     * Returns the raw value, so an empty value comes back as is. An absent parameter throws a
     * RuntimeException that names it.
     */
    protected String getParameter(HttpServletRequest req, String name) {
	    String val = req.getParameter(name);
        if (val != null) {
            return val;
        } else {
            throw new RuntimeException("Missing parameter \"" + name + "\"");
        }
	}
    
    /**
     * Parses the parameter's JSON into type, for example a query object into ValidationQuery. An
     * absent parameter throws as in the untyped variant, and malformed JSON fails inside Gson.
     */
    protected <T> T getParameter(HttpServletRequest req, String name, Class<T> type) {
	    String val = req.getParameter(name);
        if (val != null) {
            return gson.fromJson(req.getParameter(name), type);
        } else {
            throw new RuntimeException("Missing parameter \"" + name + "\"");
        }
	}
    
	protected Context getContext() {
		return ctx;
	}
}
