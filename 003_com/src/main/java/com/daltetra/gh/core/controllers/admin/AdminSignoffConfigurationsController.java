/*
 * Handles create, save and delete of the signoff configuration for one step of a blueprint
 * version, addressed by a BlueprintVersionId plus a step id. Every handler follows the same order.
 * It resolves the caller's AuthCtx in a read transaction that closes right away, then calls the
 * signoff configurations service and writes the response. Only then does it emit a success audit
 * record with the blueprint id, version id and step id. Any exception along the way lands in the
 * catch block, which emits a failure record and rethrows. This includes an exception from writing
 * the response or from the success audit itself.
 */
package com.daltetra.gh.core.controllers.admin;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.signoff.BlueprintVersionSignoffConfigurations;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.services.signoff.IAdminBlueprintVersionSignoffConfigurationsService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/api/admin/signoff-configurations")
public class AdminSignoffConfigurationsController extends DIPInternalControllerBase {

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private IAdminBlueprintVersionSignoffConfigurationsService adminBlueprintVersionSignoffConfigurationsService;

    @AuditInline
    @RequestMapping(value = "/create", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_CONFIGURATIONS_CREATE)
    public void create(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam BlueprintVersionId blueprintVersionId, @RequestParam String stepId, @RequestParam SignoffConfiguration configuration) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // Create returns a BlueprintVersionSignoffConfigurations object rather than the single
            // SignoffConfiguration passed in, and that object is what the client receives.
            BlueprintVersionSignoffConfigurations signoffConfigurations = adminBlueprintVersionSignoffConfigurationsService.createSignoffConfiguration(authCtx, blueprintVersionId, stepId, configuration);
            writeJSON(resp, signoffConfigurations);
            // The audit fields come from the request's BlueprintVersionId and step id, not from
            // the service result.
            auditTrailService.generic("signoff-configurations-create")
                    .with("blueprintId", blueprintVersionId.blueprintId)
                    .with("versionId", blueprintVersionId.versionId)
                    .with("stepId", stepId)
                    .emit();
        } catch (Exception e) {
            auditTrailService.failure("signoff-configurations-create", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/save", method = RequestMethod.PUT)
    @GovernAction(ActionType.SIGNOFF_CONFIGURATIONS_SAVE)
    public void save(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam BlueprintVersionId blueprintVersionId, @RequestParam String stepId, @RequestParam SignoffConfiguration configuration) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // Save takes the same blueprint version, step id and configuration as create, and also
            // returns the full configurations object. The two endpoints differ only in HTTP
            // method, service call, governance action and audit message type.
            BlueprintVersionSignoffConfigurations signoffConfigurations = adminBlueprintVersionSignoffConfigurationsService.saveSignoffConfiguration(authCtx, blueprintVersionId, stepId, configuration);
            writeJSON(resp, signoffConfigurations);
            auditTrailService.generic("signoff-configurations-save")
                    .with("blueprintId", blueprintVersionId.blueprintId)
                    .with("versionId", blueprintVersionId.versionId)
                    .with("stepId", stepId)
                    .emit();
        } catch (Exception e) {
            auditTrailService.failure("signoff-configurations-save", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/delete", method = RequestMethod.DELETE)
    @GovernAction(ActionType.SIGNOFF_CONFIGURATIONS_DELETE)
    public void delete(HttpServletRequest req, HttpServletResponse resp, @RequestParam BlueprintVersionId blueprintVersionId, @RequestParam String stepId) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // Delete has nothing to return, so an empty JSON object is written before the success
            // record.
            adminBlueprintVersionSignoffConfigurationsService.deleteSignoffConfiguration(authCtx, blueprintVersionId, stepId);
            writeEmptyJSONObj(resp);
            auditTrailService.generic("signoff-configurations-delete")
                    .with("blueprintId", blueprintVersionId.blueprintId)
                    .with("versionId", blueprintVersionId.versionId)
                    .with("stepId", stepId)
                    .emit();
        } catch (Exception e) {
            // The failure record uses the same message type as the success record, so both
            // outcomes of a delete share one audit key.
            auditTrailService.failure("signoff-configurations-delete", e).emit();
            throw e;
        }
    }
}
