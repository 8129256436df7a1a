/*
 * Exposes two admin-only monitoring endpoints: one builds a global usage summary and writes it
 * out, the other accepts a pushed activity payload and hands it to
 * ApiEndpointActivityMonitoringService. Both resolve the caller and check admin rights inside a
 * read transaction, then do their work after that transaction is closed.
 */
package com.daltetra.dip.server.api.admin;

import com.daltetra.dip.activity.GlobalUsageSummaryBuilder;
import com.daltetra.dip.deployer.apideployer.monitoring.ApiEndpointActivityMonitoringService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.common.base.Preconditions;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPIMonitoringController extends PublicAPIControllerBase {

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ApiEndpointActivityMonitoringService apiEndpointActivityMonitoringService;

    /**
     * withPerProject defaults to false when the parameter is absent and is passed unchanged to
     * buildGlobalSummary.
     */
    @AuditedCall({"msgType", "monitoring-global-usage"})
    @RequestMapping(value = "/publicapi/admin/monitoring/global-usage-summary", method = RequestMethod.GET)
    public void getGlobalUsageSummary(HttpServletRequest req, HttpServletResponse resp,
    	@RequestParam(required = false, defaultValue = "false") boolean withPerProject) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        // A failure while building or writing the summary is logged as a warning and then
        // rethrown, so the caller still sees the error.
        try {
            writeJSON(resp, new GlobalUsageSummaryBuilder().buildGlobalSummary(authCtx, withPerProject));
        } catch (Exception e) {
            logger.warn("Failed to build global report", e);
            throw e;
        }
    }

    /**
     * Takes the payload as a request parameter from an admin caller and stores it; the handler
     * itself returns nothing.
     */
    @AuditedCall({"msgType", "monitoring-activity-metrics"})
    @RequestMapping(value = "/publicapi/admin/monitoring/activity-metrics", method = RequestMethod.POST)
    @ResponseBody
    public void receiveActivity(
            HttpServletRequest req,
            @RequestParam String graphitePayload
            ) throws DKUSecurityException {
    	// A null payload fails here with NullPointerException, before the caller is looked up.
    	Preconditions.checkNotNull(graphitePayload);

    	AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(user);
        }

        // Saving runs after the read transaction has closed, under the admin AuthCtx resolved
        // above.
        apiEndpointActivityMonitoringService.saveGraphitePayloadFromPush_NT(user, graphitePayload);
    }
}
