/*
 * Exposes instance-wide unified-monitoring listings of monitored project deployments and API
 * endpoints, plus activity metrics for endpoints. Each handler opens a read transaction only to
 * resolve the caller's auth context from the request, closes it, then passes that context to
 * UnifiedMonitoringDeployerService together with the request options. The two list endpoints
 * return their result through @ResponseBody. The two metrics endpoints are POSTs that take
 * endpoint identifiers in the body and write the service result to the response themselves.
 */
package com.daltetra.dip.server.api.unifiedmonitoring;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.unifiedmonitoring.UnifiedMonitoringDeployerService;
import com.daltetra.dip.unifiedmonitoring.apiendpoint.AbstractMonitoredApiEndpoint;
import com.daltetra.dip.unifiedmonitoring.payloads.EndpointIdentifier;
import com.daltetra.dip.unifiedmonitoring.project.AbstractMonitoredProjectDeployment;

import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * These paths are not under a project key, and no privilege check is made in these handlers; the
 * resolved auth context is what they pass on to the service.
 */
@Controller
@RequestMapping({"/publicapi/unified-monitoring/deployer"})
public class PublicAPIUnifiedMonitoringDeployerController extends PublicAPIControllerBase {
    @Autowired
    TransactionService transactionService;
    @Autowired
    MetaAuthService authService;
    @Autowired
    UnifiedMonitoringDeployerService unifiedMonitoringDeployerService;

    @AuditedCall({"msgType", "unified-monitoring-projects-list"})
    @RequestMapping(value = {"/projects"}, method = {RequestMethod.GET})
    @ResponseBody
    public List<AbstractMonitoredProjectDeployment> listMonitoredProjectDeployments(HttpServletRequest req) throws Exception {
        AuthCtx user;
        // The transaction is held only while the auth context is read; the listing runs after it
        // closes.
        try (Transaction t = this.transactionService.beginRead()) {
            user = this.authService.getTicketOrKey(req);
        }
        return this.unifiedMonitoringDeployerService.listMonitoredProjectDeployments(user);
    }

    @AuditedCall({"msgType", "unified-monitoring-api-endpoints-list"})
    @RequestMapping(value = {"/api-endpoints"}, method = {RequestMethod.GET})
    @ResponseBody
    public List<AbstractMonitoredApiEndpoint> listMonitoredApiEndpoints(HttpServletRequest req, @RequestParam(required = false, defaultValue = "true") boolean removeDuplicatedExternalEndpoints) throws Exception {
        AuthCtx user;
        try (Transaction t = this.transactionService.beginRead()) {
            user = this.authService.getTicketOrKey(req);
        }
        return this.unifiedMonitoringDeployerService.listMonitoredApiEndpoints(user, removeDuplicatedExternalEndpoints);
    }

    // Mapped as POST so an optional list of EndpointIdentifier can be sent as the request body;
    // without a body, endpointsToFilterOn is null and is passed to the service as such.
    @AuditedCall({"msgType", "unified-monitoring-api-endpoints-with-activity-metrics-list"})
    @RequestMapping(value = {"/api-endpoints-with-activity-metrics"}, method = {RequestMethod.POST})
    public void listMonitoredApiEndpointsWithActivityMetrics(HttpServletRequest req, HttpServletResponse resp, @RequestBody(required = false) List<EndpointIdentifier> endpointsToFilterOn, @RequestParam(required = false, defaultValue = "true") boolean removeDuplicatedExternalEndpoints) throws Exception {
        AuthCtx user;
        try (Transaction t = this.transactionService.beginRead()) {
            user = this.authService.getTicketOrKey(req);
        }
        // Written through writeJSONWithNoNaNAndNull on the response rather than returned via
        // @ResponseBody, which is why the method is void.
        writeJSONWithNoNaNAndNull(resp, this.unifiedMonitoringDeployerService.listMonitoredApiEndpointWithActivityMetrics(user, endpointsToFilterOn, removeDuplicatedExternalEndpoints));
    }

    @AuditedCall({"msgType", "unified-monitoring-api-endpoint-activity-metrics-get"})
    @RequestMapping(value = {"/activity-metrics"}, method = {RequestMethod.POST})
    public void getActivityMetrics(HttpServletRequest req, HttpServletResponse resp, @RequestBody EndpointIdentifier endpointIdentifier) throws Exception {
        AuthCtx user;
        try (Transaction t = this.transactionService.beginRead()) {
            user = this.authService.getTicketOrKey(req);
        }

        // The result of getActivityMetrics_Check is written through the same response helper as
        // the list variant.
        writeJSONWithNoNaNAndNull(resp, this.unifiedMonitoringDeployerService.getActivityMetrics_Check(user, endpointIdentifier));
    }
}
