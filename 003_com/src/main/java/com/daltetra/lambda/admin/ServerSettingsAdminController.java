/*
 * Lets an admin read and replace the node's audit log settings. Both endpoints check admin rights
 * first. The save path parses the request body into an AuditLog, persists it through
 * LambdaContext, and then reconfigures the running audit trail with its settings. Storage and the
 * live audit behaviour therefore change in that order.
 */
package com.daltetra.lambda.admin;

import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.auth.ApiNodeAuthVerificationService;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;
import com.daltetra.lambda.server.LambdaAPIControllerBase;
import com.daltetra.lambda.services.ServicesService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class ServerSettingsAdminController extends LambdaAPIControllerBase {
    @Autowired private ApiNodeAuthVerificationService authService;

    @Autowired private ServicesService servicesService;

    @Autowired private AuditTrailService auditTrailService;
    @Autowired private LambdaContext lambdaContext;

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.admin.api");

    static class ProtoService {
        String serviceId;
    }

    @AuditedCall({"msgType", "audit-settings-get"})
    @RequestMapping(value = "/admin/api/audit-settings", method = RequestMethod.GET)
    public void getAuditSettings(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        authService.checkAdmin(req);

        writeJSON(resp, lambdaContext.getAuditConfig());
    }

    @AuditedCall({"msgType", "audit-settings-save"})
    @RequestMapping(value = "/admin/api/audit-settings", method = RequestMethod.POST)
    public void saveAuditSettings(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        authService.checkAdmin(req);

        // Parsing happens before any save, so a body that makes parse throw leaves both stored and
        // live settings unchanged.
        LambdaServerConfig.AuditLog al = JSON.parse(req.getInputStream(), LambdaServerConfig.AuditLog.class);

        lambdaContext.saveAuditConfig(al);

        // Reconfiguring comes after the save: if saveAuditConfig throws, the live audit trail
        // keeps its old settings. No body is written on success.
        auditTrailService.reconfigure(al.settings);
    }
}
