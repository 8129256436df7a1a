/*
 * Serves internal read and notify endpoints for model evaluation stores: location info, evaluation
 * listing, sample schema, streaming of a prepared sample, and announcing a new evaluation. Every
 * endpoint opens a read transaction together with an auth context from a ticket or key. It then
 * checks project privileges (READ_CONF for reads, WRITE_CONF for a new evaluation) and only then
 * touches the store. Results are either returned as a response body or written as JSON straight
 * into the servlet response. The streaming and publishing steps run after the transaction and auth
 * usage are closed, using values captured inside the try block.
 */
package com.daltetra.dip.server.intercom.t;

import com.daltetra.dip.dataflow.exec.CodeBasedRecipeDatasetInfoHelper;
import com.daltetra.dip.mec.EvaluationSamplingService;
import com.daltetra.dip.mec.KernelsModelEvaluationStoresService;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditObj;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditTransformer;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.notifications.backend.EvaluationCreatedEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ModelEvaluationStoresIntercomController extends DIPInternalControllerBase {
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private KernelsModelEvaluationStoresService kernelModelEvaluationStoresService;
    @Autowired
    private MetaAuthService authService;
    @Autowired
    private PermissionsService permissionsService;
    @Autowired
    private AuditTrailService auditTrailService;
    @Autowired
    private PubSubService pubSub;
    @Autowired
    private EvaluationSamplingService evaluationSamplingService;

    /**
     * Adds projectKey and id to an audit record by resolving a fullModelEvaluationStoreName field
     * when one is present. Records without that field pass through unchanged.
     */
    public static class FullNameTransformer implements AuditTransformer {
        @Override
        public void transform(AuditObj obj) {
            if (obj.has("fullModelEvaluationStoreName")) {
                // AnyLoc.resolveFull splits the full name into a project key and an id, which are
                // written back onto the same audit object.
                AnyLoc loc = AnyLoc.resolveFull(obj.get().get("fullModelEvaluationStoreName").getAsString());
                obj.with("projectKey", loc.getProjectKey());
                obj.with("id", loc.getId());
            }
        }
    }

    @AuditedCall({"msgType", "modelevaluationstore-read-meta", "projectKey", "${projectKey}", "lookup", "${lookup}"})
    @RequestMapping(value="/api/tintercom/model-evaluation-stores/get-info", method = RequestMethod.POST)
    public @ResponseBody CodeBasedRecipeDatasetInfoHelper.LocationInfo getInfo(HttpServletRequest req,
                                                              @RequestParam String projectKey,
                                                              @RequestParam String lookup,
                                                              @RequestParam(required = false) boolean sensitiveInfo) throws Exception {
        ModelEvaluationStore mes;
        // Resources close in reverse order: the auth context usage first, then the transaction.
        try (
                Transaction t = transactionService.beginRead();
                AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)
        ) {
            AuthCtx authCtx = authCtxUsage.getAuthCtx();
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
            // The store is resolved by lookup here, whereas the other endpoints resolve it by id
            // through getMandatoryUnsafe.
            mes = kernelModelEvaluationStoresService.lookupMandatoryUnsafe(projectKey, lookup);
        }
        // Location info is built after the transaction has closed, from the store object fetched
        // inside it.
        return CodeBasedRecipeDatasetInfoHelper.getModelEvaluationStoreLocationInfo_NT(mes, sensitiveInfo);
    }

    @AuditedCall({"msgType", "modelevaluationstore-read-data", "projectKey", "${projectKey}", "id", "${id}"})
    @RequestMapping(value="/api/tintercom/model-evaluation-stores/list-runs", method = RequestMethod.POST)
    public void listRuns(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                         @RequestParam String id) throws Exception {
        try (
                Transaction t = transactionService.beginRead();
                AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)
        ) {
            AuthCtx authCtx = authCtxUsage.getAuthCtx();
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
            ModelEvaluationStore mes = kernelModelEvaluationStoresService.getMandatoryUnsafe(projectKey, id);

            // The JSON is written while the transaction is still open, so listEvaluations reads
            // the store under it.
            writeJSON(resp, kernelModelEvaluationStoresService.listEvaluations(mes));
        }
    }

    @AuditedCall({"msgType", "modelevaluationstore-read-data", "projectKey", "${projectKey}", "id", "${id}",
            "evaluationId", "${evaluationId}"})
    @RequestMapping(value="/api/tintercom/model-evaluation-stores/get-sample-schema", method = RequestMethod.POST)
    public void getSampleSchema(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                            @RequestParam String id, @RequestParam String evaluationId) throws Exception {
        try (
                Transaction t = transactionService.beginRead();
                AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)
        ) {
            AuthCtx authCtx = authCtxUsage.getAuthCtx();
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
            ModelEvaluationStore mes = kernelModelEvaluationStoresService.getMandatoryUnsafe(projectKey, id);

            // Returns the schema for one evaluation of the store. The evaluationId is passed
            // through without being checked here.
            writeJSON(resp, evaluationSamplingService.getSampleSchema(mes, evaluationId));
        }
    }

    @AuditedCall(value = {"msgType", "modelevaluationstore-read-data", "projectKey", "${projectKey}", "id", "${id}",
            "evaluationId", "${evaluationId}"}, transformer = FullNameTransformer.class)
    @RequestMapping(value="/api/tintercom/model-evaluation-stores/stream-prepared-sample", method = RequestMethod.POST)
    public void streamPreparedModelEvaluationSample(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                                @RequestParam String id, @RequestParam String evaluationId, @RequestParam String script,
                                @RequestParam String requestedOutputSchema,
                                @RequestParam(value="contextProjectKey", required=false) String contextProjectKey) throws Exception {
        // resolveSmart turns projectKey and id into a location whose project key can differ from
        // the projectKey parameter. Privileges are therefore checked against loc's project, not
        // the raw parameter.
        DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, id);
        // Initialized to null so it can be assigned inside the try and read after it. It is
        // non-null whenever streamSample is reached, because any failure in the try propagates
        // first.
        AuthCtx authCtx = null;
        try (
                Transaction t = transactionService.beginRead();
                AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)
        ) {
            authCtx = authCtxUsage.getAuthCtx();
            permissionsService.checkProjectPrivileges(authCtx, loc.getProjectKey(),
                    new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
            // Called only for its side effect: it throws if the store does not exist, which stops
            // the request before any streaming. The returned store is discarded.
            kernelModelEvaluationStoresService.getMandatory(loc.getProjectKey(), loc.getName());
        }

        // Streaming happens outside the transaction and auth usage, writing directly to resp.
        // contextProjectKey may be null when omitted.
        evaluationSamplingService.streamSample(authCtx, projectKey, loc, evaluationId, script, requestedOutputSchema, contextProjectKey, resp);
    }

    @AuditedCall({"msgType", "modelevaluationstore-new-evaluation", "projectKey", "${projectKey}", "id", "${id}", "evaluationId", "${evaluationId}"})
    @RequestMapping(value="/api/tintercom/model-evaluation-stores/new-evaluation", method = RequestMethod.POST)
    public void newEvaluation(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                              @RequestParam String id, @RequestParam String evaluationId) throws Exception {
        try (
                Transaction t = transactionService.beginRead();
                AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)
        ) {
            AuthCtx authCtx = authCtxUsage.getAuthCtx();
            // WRITE_CONF is required even though only a read transaction is opened. No store data
            // is written here; the endpoint only checks rights.
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_CONF});
        }
        // The event is published after the try closes, and only if the privilege check did not
        // throw.
        pubSub.publish(new EvaluationCreatedEvent(projectKey, id, evaluationId));
    }
}
