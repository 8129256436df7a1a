/*
 * Serves an audited admin endpoint that runs the datastory integration test and writes its
 * messages back as JSON. The caller is resolved inside a read transaction. That transaction closes
 * before the permission check runs. Only after permissionsService.checkAdmin is the integration
 * service invoked with the same auth context.
 */
package com.daltetra.dip.server.datastory;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.datastory.DatastoryIntegrationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class DatastoryIntegrationController extends DIPInternalControllerBase {
    @Autowired private TransactionService transactionService;
    @Autowired private UIAuthService authService;
    @Autowired private PermissionsService permissionsService;
    @Autowired private DatastoryIntegrationService dataStoryIntegrationService;

    @AuditedCall({"msgType", "datastory-integration-check"})
    @RequestMapping("/api/admin/datastory-integration-check")
    public void checkIntegration(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        // The read transaction spans only the user lookup, so the permission check and the
        // integration test run outside it.
        try (Transaction txn = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        permissionsService.checkAdmin(authCtx);
        InfoMessage.InfoMessages infoMessages = dataStoryIntegrationService.testDatastoryIntegration(authCtx);
        // The collected info messages become the response body through the base class JSON helper.
        writeJSON(resp, infoMessages);
    }
}
