/*
 * Serves the alert endpoints for search, detail, history, close and acknowledge, each calling
 * failIfNotAgentManagement first. Each then opens a short read transaction only to resolve the
 * caller's auth context. For single alerts, the same transaction also loads the alert and checks
 * read or write permission through the controller support bean. The transaction closes before the
 * real work runs, so getDetails, getHistory, close and acknowledge receive an alert object loaded
 * earlier.
 */
package com.daltetra.dip.server.api.mira;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.mira.alerting.AlertLifecycleActor;
import com.daltetra.dip.mira.alerting.AlertOccurrenceWithObservationStatus;
import com.daltetra.dip.mira.alerting.MiraAlertsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.MiraAlertsControllerSupport;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@PartOfPublicAPI
public class PublicAPIMiraAlertsController extends PublicAPIControllerBase {
    @Autowired
    private MetaAuthService authService;

    @Autowired
    private MiraAlertsService alertsService;

    @Autowired
    private MiraAlertsControllerSupport controllerSupport;

    @Autowired
    private TransactionService transactionService;

    @AuditedCall({
            "msgType", "agent-management-alerts-list"
    })
    @RequestMapping(value = "/publicapi/agent-management/alerts/search", method = RequestMethod.POST)
    @ResponseBody
    public MiraAlertsService.AlertSearchResponse searchAlerts(
            HttpServletRequest req,
            @RequestBody MiraAlertsService.AlertSearchRequest request
    ) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        // Only the auth lookup needs the transaction. The search itself runs after the transaction
        // closes, using the resolved context.
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        return controllerSupport.searchAlerts(authCtx, request);
    }

    @AuditedCall({
            "msgType", "agent-management-alert-get",
            "alertId", "${alertId}"
    })
    @RequestMapping(value = "/publicapi/agent-management/alerts/{alertId}", method = RequestMethod.GET)
    @ResponseBody
    public MiraAlertsService.AlertDetails getAlert(
            HttpServletRequest req,
            @PathVariable String alertId
    ) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AlertOccurrenceWithObservationStatus alert;
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // The alert is loaded and read permission is checked in the same transaction, so a
            // caller without access fails before any details are built.
            alert = alertsService.getAlertWithObservationStatus(alertId);
            controllerSupport.checkAlertReadPermission(authCtx, alert);
        }
        return alertsService.getDetails(alert);
    }

    @AuditedCall({
            "msgType", "agent-management-alert-history-get",
            "alertId", "${alertId}"
    })
    @RequestMapping(value = "/publicapi/agent-management/alerts/{alertId}/history", method = RequestMethod.GET)
    @ResponseBody
    public MiraAlertsService.AlertHistoryResponse getAlertHistory(
            HttpServletRequest req,
            @PathVariable String alertId,
            @RequestParam(required = false) Integer limit
    ) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AlertOccurrenceWithObservationStatus alert;
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            alert = alertsService.getAlertWithObservationStatus(alertId);
            controllerSupport.checkAlertReadPermission(authCtx, alert);
        }
        // limit is optional and reaches getHistory as null when the parameter is absent.
        return alertsService.getHistory(alert, limit);
    }

    @AuditedCall({
            "msgType", "agent-management-alert-close",
            "alertId", "${alertId}"
    })
    @RequestMapping(value = "/publicapi/agent-management/alerts/{alertId}/actions/close", method = RequestMethod.POST)
    @ResponseBody
    public MiraAlertsService.AlertDetails closeAlert(
            HttpServletRequest req,
            @PathVariable String alertId
    ) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AlertLifecycleActor actor;
        AlertOccurrenceWithObservationStatus alert;
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // The actor is built from the same auth context that passes the permission check
            // below, so the requester who was checked is the one passed to close.
            actor = AlertLifecycleActor.authenticatedRequester(authCtx);
            alert = alertsService.getAlertWithObservationStatus(alertId);
            // Closing requires write permission rather than read permission. The state change
            // itself runs after the read transaction ends.
            controllerSupport.checkAlertWritePermission(authCtx, alert);
        }
        return alertsService.close(alert, actor);
    }

    @AuditedCall({
            "msgType", "agent-management-alert-set-acknowledged",
            "alertId", "${alertId}"
    })
    @RequestMapping(value = "/publicapi/agent-management/alerts/{alertId}/actions/acknowledge", method = RequestMethod.POST)
    @ResponseBody
    public MiraAlertsService.AlertDetails acknowledgeAlert(
            HttpServletRequest req,
            @PathVariable String alertId
    ) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AlertLifecycleActor actor;
        AlertOccurrenceWithObservationStatus alert;
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // Follows the same sequence as close: the actor comes from the requester, write
            // permission is checked on the loaded alert, and acknowledge runs outside the
            // transaction.
            actor = AlertLifecycleActor.authenticatedRequester(authCtx);
            alert = alertsService.getAlertWithObservationStatus(alertId);
            controllerSupport.checkAlertWritePermission(authCtx, alert);
        }
        return alertsService.acknowledge(alert, actor);
    }
}
