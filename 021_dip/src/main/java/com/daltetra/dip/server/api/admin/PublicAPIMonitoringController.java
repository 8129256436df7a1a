/*
 * Serves one admin-only GET endpoint that returns a global usage summary as JSON. The caller is
 * authenticated and checked for admin rights inside a short read transaction. The summary is built
 * only after that transaction has closed.
 */
package com.daltetra.dip.server.api.admin;

import com.daltetra.dip.activity.GlobalUsageSummaryBuilder;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class PublicAPIMonitoringController extends PublicAPIControllerBase {

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private TransactionService transactionService;

    @AuditedCall(value={"msgType", "monitoring-global-usage"})
    @RequestMapping(value = "/publicapi/admin/monitoring/global-usage-summary", method = RequestMethod.GET)
    public void getGlobalUsageSummary(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam(required=false, defaultValue="false") boolean withPerProject
            ) throws Exception {
        // Only the authentication and the admin check run inside this read transaction. authCtx is
        // not used afterwards, because the summary builder does not take it.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        // withPerProject is false when the parameter is absent, and then the summary is built
        // without per-project detail. A fresh builder is created for each request.
        writeJSON(resp, new GlobalUsageSummaryBuilder().buildGlobalSummary(withPerProject));
    }
}
