/*
 * Spring's front servlet with its own answer for requests that no handler maps: it logs the URI
 * and replies 404 through DIPInternalControllerBase.sendErrorExplicit, with type "NotFound" and a
 * message naming the URI.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.utils.DKULogger;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.jspecify.annotations.NonNull;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

public class DKUDispatcherServlet extends DispatcherServlet {

    private static final long serialVersionUID = 1L;

    private static final DKULogger logger = DKULogger.getLogger("dku.dispatcher");

    public DKUDispatcherServlet() {
        super();
    }

    /**
     * For a web application context that is built in code and passed in, rather than created by
     * the servlet.
     */
    public DKUDispatcherServlet(WebApplicationContext webApplicationContext) {
        super(webApplicationContext);
    }

    @Override
    protected void noHandlerFound(HttpServletRequest req, @NonNull HttpServletResponse resp) throws Exception {
        logger.error("Not Found (404): '" + req.getRequestURI() + "'");
        DIPInternalControllerBase.sendErrorExplicit(HttpServletResponse.SC_NOT_FOUND, "NotFound", "Not Found: " + req.getRequestURI(), resp);
    }
}
