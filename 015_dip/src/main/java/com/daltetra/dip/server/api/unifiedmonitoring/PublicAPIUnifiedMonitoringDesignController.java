/*
 * Serves the design-side unified-monitoring views: the status of one model in a project, and a
 * list of proxy model versions with their status. Both handlers resolve the caller's auth context
 * and make their access check inside a read transaction, then close it before calling
 * UnifiedMonitoringDesignComputationService. The per-model endpoint checks READ_CONF on the
 * project, while the proxy list is not tied to a project and is checked with checkAdmin.
 */
package com.daltetra.dip.server.api.unifiedmonitoring;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.unifiedmonitoring.ModelStatus;
import com.daltetra.dip.unifiedmonitoring.UnifiedMonitoringDesignComputationService;
import com.daltetra.dip.unifiedmonitoring.payloads.UnifiedMonitoringProxySMVWithModelStatus;

import java.util.List;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Mapped at /publicapi only, so each handler carries its full sub-path: one project-scoped, one
 * not.
 */
@Controller
@RequestMapping({"/publicapi"})
public class PublicAPIUnifiedMonitoringDesignController extends PublicAPIControllerBase {
    @Autowired
    UnifiedMonitoringDesignComputationService unifiedMonitoringDesignComputationService;
    @Autowired
    TransactionService transactionService;
    @Autowired
    MetaAuthService authService;
    @Autowired
    ProjectsService projectsService;
    @Autowired
    PermissionsService permissionsService;

    @AuditedCall({"msgType", "unified-monitoring-design-model-status-get", "projectKey", "${projectKey}", "fullModelId", "${fullModelId}"})
    @RequestMapping(value = {"/projects/{projectKey}/unified-monitoring-design/model-status/{fullModelId}"}, method = {RequestMethod.GET})
    @ResponseBody
    public ModelStatus getModelStatus(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String fullModelId, @RequestParam(required = false) List<String> mesToFilterOn) throws Exception {
        try (Transaction t = this.transactionService.beginRead()) {
            AuthCtx authCtx = this.authService.getTicketOrKey(req);
            this.projectsService.checkPerm(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
        }

        // The fullModelId path string is parsed into a FullModelId only after the permission check
        // call and after the transaction has closed.
        return this.unifiedMonitoringDesignComputationService.getOrComputeModelStatus(projectKey, FullModelId.parse(fullModelId), mesToFilterOn);
    }

    @AuditedCall({"msgType", "unified-monitoring-design-proxy-model-versions-with-model-status"})
    @RequestMapping(value = {"/unified-monitoring-design/proxy-model-versions-with-model-status"}, method = {RequestMethod.GET})
    @ResponseBody
    public List<UnifiedMonitoringProxySMVWithModelStatus> getCachedProxyModelVersionsList(HttpServletRequest req) throws Exception {
        try (Transaction t = this.transactionService.beginRead()) {
            AuthCtx authCtx = this.authService.getTicketOrKey(req);
            // This listing has no project key, so access rests on checkAdmin rather than a
            // project-level privilege.
            this.permissionsService.checkAdmin(authCtx);
        }
        return this.unifiedMonitoringDesignComputationService.listProxySmvWithModelStatus();
    }
}
