/*
 * Extends Spring's DispatcherServlet so that each context refresh logs the time since backend
 * startup, requests with no matching handler get an explicit 404 error body, and nested servlet
 * exceptions from dispatch are logged and written out as error responses.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.DSSBackendMain;
import com.daltetra.dip.utils.DKULogger;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.util.NestedServletException;

public class DKUDispatcherServlet extends DispatcherServlet {
    private static final long serialVersionUID = 1L;
    
    public DKUDispatcherServlet() {
        
    }
    
    public DKUDispatcherServlet(WebApplicationContext webApplicationContext) {
        super(webApplicationContext);
    }
    
    @Override
    protected void onRefresh(ApplicationContext context) {
        // The parent refresh runs first, so the startup time is logged only after the servlet's
        // strategies are initialized; for example, a refresh finishing 4200 ms after the recorded
        // startup logs startup_time=4200.
        super.onRefresh(context);
        long now = System.currentTimeMillis();
        logger.info("DKUDispatcherServlet refreshed - startup_time=" + (now - DSSBackendMain.BACKEND_STARTUP_TIME));
    }
    
    @Override
    public void noHandlerFound(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        logger.error("Not Found (404): '" + req.getRequestURI() + "'");
        // The error is written straight to the response with the NotFound code and the request URI
        // in the message.
        DIPInternalControllerBase.sendErrorExplicit(HttpServletResponse.SC_NOT_FOUND, "NotFound", "Not Found: " + req.getRequestURI(), resp);
    }
   
    @Override
    protected void doDispatch(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            super.doDispatch(request, response);
        } catch (NestedServletException e) {
            logger.error("Caught ERROR", e);
            DIPInternalControllerBase.sendError(e, request, response);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.dispatcher");
}
