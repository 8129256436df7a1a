/*
 * Runs interactive-model computations for client-supplied records against an analysis model or
 * another model type. It resolves the model id, optionally relative to a context project, and
 * checks access inside a read transaction: project READ_CONF for analysis models, dashboard read
 * permission otherwise. It captures the user there, then calls interactiveModelService.compute_NT
 * after the transaction closes and returns its FutureResponse.
 */
package com.daltetra.dip.server.controllers.analysis;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.analysis.ml.interactivemodel.InteractiveModelParams;
import com.daltetra.dip.analysis.ml.interactivemodel.InteractiveModelResponse;
import com.daltetra.dip.analysis.ml.interactivemodel.InteractiveModelService;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class InteractiveModelController extends DIPInternalControllerBase {

    @Autowired
    private UIAuthService authService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private InteractiveModelService interactiveModelService;

    /**
     * Audited with the model id from the request. The records are raw JSON objects, and
     * computeEvenIfCached is passed through unchanged to the service.
     */
    @AuditedCall({"msgType", "ml-interactive-model-compute", "modelId", "${fullModelId}"})
    @RequestMapping("/api/ml/interactive-model/compute")
    @ResponseBody
    public FutureResponse<InteractiveModelResponse.InteractiveModelResult[]> compute(
            final HttpServletRequest req,
            @RequestParam String fullModelId,
            @RequestParam InteractiveModelParams.ComputationParams computationParams,
            @RequestParam List<JsonObject> records,
            @RequestParam boolean computeEvenIfCached,
            @RequestParam(required = false) String contextProjectKey
    ) throws Exception {
        // A blank contextProjectKey (null, empty or whitespace, per StringUtils.isBlank) means
        // plain FullModelId parsing. Otherwise the id is parsed relative to that project and cast,
        // which throws ClassCastException if the result is another ModelLikeId kind.
        FullModelId fmi = StringUtils.isBlank(contextProjectKey) ? FullModelId.parse(fullModelId) : (FullModelId) ModelLikeId.parse(fullModelId, contextProjectKey);
        final AuthCtx user;
        try (Transaction ignored = transactionService.beginRead()) {
            if (fmi.getType().equals(FullModelId.Type.ANALYSIS)) {
                projectsService.checkPerm(req, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            } else {
                // For non-analysis models, access is checked as dashboard read on the saved-model
                // reference named by fmi.getId(). The project checked is the context key when
                // given, else the model's own: for example, context "P2" with a model in "P1"
                // checks P2.
                SmartObjectRef smartObjectRef = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.SAVED_MODEL, fmi.getId());
                String effectiveContextProjectKey = StringUtils.isNotBlank(contextProjectKey) ? contextProjectKey : fmi.getProjectKey();
                projectsService.failIfNoDashboardReadPermission(req, smartObjectRef, effectiveContextProjectKey);
            }
            // Resolved inside the transaction and used after it closes, when the computation runs.
            user = authService.getUser(req);
        }
        return interactiveModelService.compute_NT(user, fmi, computationParams, records, computeEvenIfCached);
    }
}
