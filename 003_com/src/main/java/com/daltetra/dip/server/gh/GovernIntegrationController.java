/*
 * Exposes three admin-only HTTP endpoints: one tests the governance integration, one runs a sync
 * that can be narrowed to a project, and one runs a deployer sync. Each endpoint resolves the
 * calling user inside a short read transaction and closes that transaction. It then checks admin
 * rights and delegates to the integration service. The test endpoint writes the returned info
 * messages to the response as JSON. The two sync endpoints return a future response as the body,
 * and on any exception they emit an audit failure entry before rethrowing.
 */
package com.daltetra.dip.server.gh;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.gh.GovernIntegrationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class GovernIntegrationController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private PermissionsService permissionsService;

    @Autowired
    private GovernIntegrationService governIntegrationService;

    @Autowired
    private AuditTrailService auditTrailService;

    @AuditedCall({"msgType", "govern-integration-test"})
    @RequestMapping(value = "/api/admin/govern-integration-test")
    public void test(HttpServletRequest req, HttpServletResponse resp) throws Exception {

        // Declared outside the try-with-resources so the user survives it; the read transaction
        // only covers user lookup, and the admin check and integration test run after it is
        // closed.
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        permissionsService.checkAdmin(authCtx);
        InfoMessage.InfoMessages infoMessages = governIntegrationService.testGovernIntegration();
        // The messages are serialized straight into the servlet response rather than returned,
        // which is why this method is void and has no @ResponseBody.
        writeJSON(resp, infoMessages);
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/govern-integration-sync", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<GovernIntegrationService.GovernSyncReport> sync(
        HttpServletRequest req,
        @RequestParam(required = false) String projectKey
    ) throws Exception {
        // The outer try also wraps user lookup and the admin check, so an unauthenticated or
        // non-admin caller is recorded as a "govern-integration-sync" audit failure too, and the
        // original exception still propagates.
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }

            permissionsService.checkAdmin(authCtx);

            // projectKey is optional and passed through unchanged, so a request without it reaches
            // the service with null; the same audit message type is handed along as a string.
            return governIntegrationService.checkConcurrentAndFullSync(authCtx, "govern-integration-sync", projectKey);
        } catch (Exception ex) {
            auditTrailService.failure("govern-integration-sync", ex).emit();
            throw ex;
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/govern-integration-deployer-sync", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<GovernIntegrationService.GovernDeployerSyncReport> syncDeployer(
        HttpServletRequest req
    ) throws Exception {
        // Same shape as sync: any failure, including in authentication, is audited under
        // "govern-integration-deployer-sync" and then rethrown.
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }

            permissionsService.checkAdmin(authCtx);

            // Unlike sync, no project key or message type is passed, only the caller's auth
            // context.
            return governIntegrationService.checkConcurrentAndDeployerFullSync(authCtx);
        } catch (Exception ex) {
            auditTrailService.failure("govern-integration-deployer-sync", ex).emit();
            throw ex;
        }
    }

}
