/*
 * Handles a POST that reapplies the event-server settings currently stored by GeneralSettingsDAO
 * to the ProcessingQueue, which restarts its handler threads. The request body is not read. The
 * shared-secret check runs first. A configuration failure is logged and turned into an error
 * response.
 */
package com.daltetra.dip.eventserver;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.eventserver.dssmodel.EventServerSettings;
import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.utils.DKULogger;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class ConfigurationServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Autowired private ProcessingQueue processingQueue;
    @Autowired private SharedSecretAuthService authService;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;

    public ConfigurationServlet() {
        // The servlet is created with new in EventServerMain rather than by Spring, so it fills
        // its @Autowired fields itself; the Spring context must already be refreshed when this
        // runs.
        SpringUtils.getInstance().autowire(this);
    }

    @SuppressWarnings({ "static-access" })
    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        // The reconfiguration below runs only if this call returns normally.
        authService.failIfNoSharedSecret(req);

        EventServerSettings ess = generalSettingsDAO.getUnsafeAutoTXN().eventServerSettings;

        try {
            // configure is synchronized and joins the old handler threads, so this request blocks
            // until every running handler has seen the stop flag, which takes up to about 2 s per
            // idle handler.
            processingQueue.configure(ess);
        } catch (Exception e) {
            logger.error("API call '" + req.getRequestURI() + "' failed", e);
            try {
                // If building the error response fails too, that second failure is only logged.
                DIPInternalControllerBase.sendError(e, req, resp);
            } catch (Exception e2) {
                logger.error("Additional exception while sending error", e2);
            }
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.eventserver.configuration");
}
