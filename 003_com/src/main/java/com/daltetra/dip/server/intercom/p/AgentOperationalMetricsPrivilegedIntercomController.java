/*
 * Accepts agent operational metrics events posted by other nodes as a JSON string parameter,
 * checks the shared secret, decodes the event and hands it to the metrics service for storage.
 * Only POST requests map to this endpoint, and nothing is written to the response.
 */
package com.daltetra.dip.server.intercom.p;

import com.daltetra.dip.llm.operationalmetrics.AgentOperationalMetricsEvent;
import com.daltetra.dip.llm.operationalmetrics.AgentOperationalMetricsService;
import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Entry point for receiving agent operational metrics events from other nodes, and persisting them.
 */
@Controller
public class AgentOperationalMetricsPrivilegedIntercomController extends DIPInternalControllerBase {

    @Autowired private AgentOperationalMetricsService agentOperationalMetricsService;
    @Autowired private SharedSecretAuthService authService;

    @AuditNotNeeded
    @RequestMapping(value = "/api/pintercom/agent-operational-metrics/publish", method = RequestMethod.POST)
    public void publish(HttpServletRequest req, HttpServletResponse resp, @RequestParam String event) throws Exception {
        authService.failIfNoSharedSecret(req);
        // The event arrives as JSON text in the event form parameter and is decoded into its class
        // here.
        AgentOperationalMetricsEvent metricsEvent = (AgentOperationalMetricsEvent) JSON.parse(event, AgentOperationalMetricsEvent.class);
        // The trace check skips building the message string when trace logging is off.
        if (logger.isTraceEnabled()) logger.trace("Received a wrapped agent operational metrics event: " + metricsEvent);
        // A null parse result is ignored rather than persisted, and the caller still gets a normal
        // reply.
        if (metricsEvent != null) {
            agentOperationalMetricsService.persist(metricsEvent);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.intercom.llm.agentOperationalMetrics");
}
