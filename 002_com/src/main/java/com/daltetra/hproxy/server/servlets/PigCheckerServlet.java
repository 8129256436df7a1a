/*
 * Serves Pig script validation. /check takes the raw query parameter, runs the Pig Checker, which
 * borrows and returns a pooled loader on each call, and writes its ValidationResult as JSON.
 */
package com.daltetra.hproxy.server.servlets;

import com.daltetra.hproxy.server.Context;
import com.daltetra.hproxy.server.pig.checker.Checker;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.log4j.Logger;

public class PigCheckerServlet extends BaseServlet {
    private static final long serialVersionUID = -3145161833034655675L;
    private static Logger logger = Logger.getLogger(PigCheckerServlet.class);

    public PigCheckerServlet(Context ctx) {
        super(ctx);
    }

    @Override
    public void serviceCall(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        String path = req.getPathInfo();
        logger.info("Received command : " + path);
        try {
            switch (path) {
            case "/check":
                handleCheck(req, resp);
                break;
            // Unknown paths answer 500 through sendError rather than 404.
            default:
                sendError(resp, new Exception("Unknown command"));
                break;
            }
        } catch (Throwable e) {
            // Missing parameters and failures rethrown by Checker.check end up here and become a
            // 500 JSON error.
            sendError(resp, e);
        }
    }

    private void handleCheck(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        String query = getParameter(req, "query");
        writeJSON(resp, new Checker(getContext()).check(query));
    }
}
