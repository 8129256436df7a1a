/*
 * Answers a GET with a pretty-printed JSON dump of DSSMetrics.registry(), the same registry
 * ProcessingQueue marks its meters on. Access is checked against the settings ProcessingQueue
 * holds at the time, so after a reconfiguration later calls follow the new rules.
 */
package com.daltetra.dip.eventserver;

import com.codahale.metrics.json.MetricsModule;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;

public class StatsServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Autowired private ProcessingQueue processingQueue;

    public StatsServlet() {
        // Created with new in EventServerMain, so it autowires itself from the already refreshed
        // Spring context.
        SpringUtils.getInstance().autowire(this);
    }

    @SuppressWarnings({ "static-access" })
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        try {
            // Only DKUSecurityException is turned into a 401 with an empty body; other exceptions
            // from this check are not caught here.
            processingQueue.getSettings().checkStatsCallAuth(req);
        } catch (DKUSecurityException e) {
            logger.error("Authentication failed", e);
            resp.setStatus(401);
            return;
        }

        logger.info("HTTP: requesting metrics dump");
        // A new mapper is built per request. Rates are reported per second, durations in
        // milliseconds, and histogram samples are left out.
        ObjectMapper om = new ObjectMapper().registerModule(new MetricsModule(TimeUnit.SECONDS, TimeUnit.MILLISECONDS, false));
        resp.setContentType("application/json");
        om.writerWithDefaultPrettyPrinter().writeValue(resp.getOutputStream(), DSSMetrics.registry());
    }

    private static DKULogger logger = DKULogger.getLogger("dku.eventserver.api");
}
