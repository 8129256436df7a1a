/*
 * Spring controller that serves the HTTP API for saved models of the retrieval-augmented LLM type.
 * It handles creating and copying models, saving edits and checking them for conflicts, managing
 * versions, listing models, quick tests and streamed chats, stopping the kernels that serve a
 * model, and reading or deleting kernel logs. Most endpoints follow the same order. They first
 * resolve the caller and check a project privilege inside a short transaction. Then they hand the
 * real work to the model service, the kernel pool or the chat and test services. Changes made
 * under a write transaction are committed with a descriptive message.
 */
package com.daltetra.dip.server.controllers.analysis;

import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.kernel.KernelPool;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMHTTPRequestUtils;
import com.daltetra.dip.llm.LLMRefEnricherService;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.langchain.PythonLLMServerKernelPool;
import com.daltetra.dip.llm.retrieval.RAGKernelPool;
import com.daltetra.dip.savedmodels.SavedModelsRetrievalAugmentedLlmService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ConflictCheckService;
import com.daltetra.dip.server.services.KernelLogStatusUtils;
import com.daltetra.dip.server.services.LLMQuickChatService;
import com.daltetra.dip.server.services.LLMQuickTestService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.streaming.endpoints.httpsse.MiniSSEEmitter;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class SavedModelsRetrievalAugmentedLlmController extends DIPInternalControllerBase {

    /**
     * Opens the read transactions that bracket user and permission lookups, and the UI write
     * transactions whose changes are committed with a message.
     */
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private PermissionsService permissionsService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private AuditTrailService auditTrailService;

    /**
     * Does the model-specific work: creation, duplication, saving, version changes and log access.
     */
    @Autowired
    private SavedModelsRetrievalAugmentedLlmService augmentedLlmService;

    /**
     * Loads a saved model by project key and id, raising NotFound when it is absent, and lists
     * models of a given type.
     */
    @Autowired
    private SavedModelsCRUDService service;

    /**
     * Used by createVersion to load the model inside its read transaction.
     */
    @Autowired
    private SavedModelsDAO savedModelsDAO;

    @Autowired
    private PythonLLMServerKernelPool pythonLLMServerKernelPool;

    @Autowired
    private LLMQuickTestService llmQuickTestService;

    @Autowired
    private ConflictCheckService conflictCheckService;

    @Autowired
    private LLMQuickChatService llmQuickChatService;

    @Autowired
    private LLMRefEnricherService llmRefEnricherService;

    /**
     * Pool of kernels that run these models; used to stop kernels, to check who owns a dev kernel,
     * and to dump kernel state for log status.
     */
    @Autowired
    private RAGKernelPool ragKernelPool;

    /**
     * Issues the expiring ticket whose secret is passed into the chat request context.
     */
    @Autowired
    private APITicketService apiTicketService;

    /* ********* RAG-LLM-like methods ********* */

    @ResponseBody
    @AuditInline
    @RequestMapping(value = "/api/savedmodels/retrieval-augmented-llm/create", method = RequestMethod.POST)
    public SavedModel createRetrievalAugmentedLlm(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String name, @RequestParam String knowledgeBankRef, @RequestParam String llmId) throws Exception {

        // An empty name is rejected before authentication or any transaction starts. This check
        // sits outside the try, so it produces no failure audit event.
        checkNotEmpty(name, "Name of Saved Model can not be empty");

        try {
            // Kept final and assigned inside the read transaction, so the creation call below can
            // run after that transaction has closed.
            final AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
                projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            }

            SavedModel sm = augmentedLlmService.createRetrievalAugmentedLlmAndVersion_NT(authCtx, projectKey, name, knowledgeBankRef, llmId);
            // The success event records the new model's id, which only exists once the service
            // call has returned.
            auditTrailService.generic("retrieval-augmented-llm-create").with("projectKey", projectKey).with("modelId", sm.id).with("type", SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM.toString()).emit();
            return sm;
        } catch (Exception e) {
            // Any failure, including a missing user or a missing WRITE_CONF, is audited with the
            // requested name because no model id exists yet. The exception is then rethrown
            // unchanged.
            auditTrailService.failure("retrieval-augmented-llm-create", e).with("projectKey", projectKey).with("name", name).with("type", SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM.toString()).emit();
            throw e;
        }
    }

    @ResponseBody
    @AuditInline
    @RequestMapping(value = "/api/savedmodels/retrieval-augmented-llm/copy", method = RequestMethod.POST)
    public SavedModel copyRetrievalAugmentedLlm(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String savedModelId, @RequestParam String newName, @RequestParam(required = false, defaultValue = "") String zoneId) throws Exception {
        // StringUtils.isBlank treats null, empty and whitespace-only names alike. The rejection
        // happens before the try, so it is not audited.
        if (StringUtils.isBlank(newName)) {
            throw new IllegalArgumentException("Missing target Retrieval Augmented LLM name");
        }
        try {
            final AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
                projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            }

            // zoneId defaults to the empty string when the request omits it, and it is passed on
            // as is.
            SavedModel copy = augmentedLlmService.duplicateRetrievalAugmentedLlm_NT(authCtx, projectKey, savedModelId, newName, zoneId);
            auditTrailService.generic("retrieval-augmented-llm-duplicate").with("projectKey", projectKey).with("originalModelId", savedModelId).with("newModelId", copy.id).emit();
            return copy;
        } catch (Exception e) {
            // Only the source id is recorded, since a failed copy may have no id.
            auditTrailService.failure("retrieval-augmented-llm-duplicate", e).with("projectKey", projectKey).with("originalModelId", savedModelId).emit();
            throw e;
        }
    }

    /**
     * The whole model arrives as one request parameter. Its projectKey and id choose which stored
     * model is overwritten, and the permission check uses that same posted projectKey.
     */
    @AuditInline
    @RequestMapping(value = "/api/savedmodels/retrieval-augmented-llm/save", method = RequestMethod.POST)
    @ResponseBody
    public SavedModel retrievalAugmentedLlmSaveInline(HttpServletRequest req, HttpServletResponse resp, @RequestParam SavedModel savedModel) throws Exception {
        try (RWTransaction rwt = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, savedModel.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // Called only for its existence check, and the result is discarded. This means the
            // endpoint can overwrite an existing model but never creates one.
            service.getMandatory(savedModel.projectKey, savedModel.id); // raises NotFound if not there
            augmentedLlmService.save(authCtx, savedModel);
            // Commit follows the save. If save throws, the commit is never reached and the failure
            // branch audits and rethrows.
            rwt.commit("Saved Retrieval Augmented LLM: " + savedModel.id);
            auditTrailService.generic("retrieval-augmented-llm-save").with("projectKey", savedModel.projectKey).with("modelId", savedModel.id).emit();
        } catch (Exception e) {
            auditTrailService.failure("retrieval-augmented-llm-save", e).with("projectKey", savedModel.projectKey).with("modelId", savedModel.id).emit();
            throw e;
        }
        // Returns the posted object itself rather than re-reading the stored model.
        return savedModel;
    }

    /**
     * Loads the model through the DAO inside a read transaction, then creates the version after
     * that transaction closes. initialData is JSON describing the inline version, and it is parsed
     * only after the permission check has passed.
     */
    @AuditedCall({"msgType", "retrieval-augmented-llm-create-version", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(value = "/api/savedmodels/retrieval-augmented-llm/create-version", method = RequestMethod.POST)
    @ResponseBody
    public FullModelId createVersion(HttpServletRequest req, HttpServletResponse resp,
                                     @RequestParam String projectKey, @RequestParam String smId, @RequestParam String versionId, @RequestParam String initialData) throws Exception {
        final AuthCtx authCtx;
        final SavedModel sm;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            sm = savedModelsDAO.getMandatory(projectKey, smId);
        }
        // A malformed initialData string fails here, at parse time, before the service is called.
        return augmentedLlmService.createVersion(authCtx, sm, versionId, JSON.parse(initialData, SavedModel.SavedModelInlineVersion.class));

    }

    @AuditedCall({"msgType", "retrieval-augmented-llm-set-active", "projectKey", "${projectKey}", "modelId", "${savedModelId}", "version", "${newActiveVersion}"})
    @RequestMapping("/api/savedmodels/retrieval-augmented-llm/set-active")
    public void setActive(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String savedModelId, @RequestParam String newActiveVersion) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            SavedModel sm = service.getMandatory(projectKey, savedModelId);
            // The previous active version is read before the change so the commit message can name
            // both. For example: "Set active version of P.sm1 to v2 (previously v1)".
            String oldActiveVersion = sm.getActiveVersion();
            augmentedLlmService.setVersionActive(sm, newActiveVersion);
            t.commit("Set active version of " + projectKey + "." + savedModelId + " to " + newActiveVersion + " (previously " + oldActiveVersion + ")");
        }
    }

    /**
     * versions is a JSON array of version ids, such as ["v1","v2"]. Each one is deleted in list
     * order within a single write transaction, and there is one commit at the end.
     */
    @AuditedCall({"msgType", "retrieval-augmented-llm-delete-versions", "projectKey", "${projectKey}", "modelId", "${savedModelId}", "versions", "${versions}"})
    @RequestMapping("/api/savedmodels/retrieval-augmented-llm/delete-versions")
    public void deleteVersions(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String savedModelId, @RequestParam String versions) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            SavedModel sm = service.getMandatory(projectKey, savedModelId);
            // The anonymous TypeToken subclass keeps the generic type ArrayList<String> available
            // to the JSON parser at runtime.
            ArrayList<String> versionsList = JSON.parse(versions, new TypeToken<ArrayList<String>>() {
            });
            // If any deletion throws, the loop stops and the commit below is skipped. An empty
            // array deletes nothing but still commits "Deleted 0 versions".
            for (String version : versionsList) {
                augmentedLlmService.deleteVersion(sm, version);
            }
            t.commit("Deleted " + versionsList.size() + " versions from " + projectKey + "." + savedModelId);
        }
    }

    @AuditedCall({"msgType", "retrieval-augmented-llm-duplicate-versions", "projectKey", "${projectKey}", "modelId", "${savedModelId}", "versionIdToCopy", "${versionIdToCopy}", "newVersionId", "${newVersionId}"})
    @RequestMapping(value = "/api/savedmodels/retrieval-augmented-llm/duplicate-version", method = RequestMethod.POST)
    @ResponseBody
    public FullModelId duplicateVersion(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                                        @RequestParam String savedModelId, @RequestParam String versionIdToCopy, @RequestParam String newVersionId) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // Unlike most endpoints here, the permission check comes before the user is resolved.
            // The AuthCtx is fetched only to hand to the duplication call.
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            AuthCtx authCtx = authService.getMandatoryUser(req);

            SavedModel sm = service.getMandatory(projectKey, savedModelId);
            FullModelId fullModelId = augmentedLlmService.duplicateVersion(authCtx, sm, versionIdToCopy, newVersionId);
            // The commit message takes the new id from the returned FullModelId rather than from
            // the newVersionId parameter.
            t.commit("Duplicated " + versionIdToCopy + " to " + fullModelId.getSavedModelVersionID() + " in " + projectKey + "." + savedModelId);
            return fullModelId;
        }
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/savedmodels/retrieval-augmented-llm/check-save-conflict", method = RequestMethod.POST)
    public void checkSaveConflict(HttpServletRequest req, HttpServletResponse resp, @RequestParam SavedModel savedModel) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, savedModel.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            SavedModel existingRALLM = service.getMandatory(savedModel.projectKey, savedModel.id);

            // The posted model must still exist, because getMandatory above raises NotFound before
            // any comparison is made.
            VersionTag.ConflictCheckResult ccr = conflictCheckService.checkConflict(existingRALLM.versionTag, savedModel.versionTag);
            if (!ccr.canBeSaved) {
                // When the save would conflict, the checker's message is replaced with this fixed
                // text for the UI.
                ccr.message = "This retrieval-augmented LLM is being edited by more than one user.";
            }
            writeJSON(resp, ccr);
        }
    }

    /**
     * Listing needs only READ_CONF, and it returns only models of the retrieval-augmented LLM
     * type.
     */
    @AuditedCall({"msgType", "retrieval-augmented-llm-list", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/savedmodels/retrieval-augmented-llm/list", method = RequestMethod.GET)
    @ResponseBody
    public List<SavedModel> listRetrievalAugmentedLlm(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            return service.listUnsafe(projectKey, SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM);
        }
    }

    /**
     * The mapping sets no HTTP method, and the user is resolved with the NoXSRF variant. READ_CONF
     * is checked through permissionsService, and the test runs after the read transaction closes.
     */
    @AuditedCall({"msgType", "retrieval-augmented-llm-test", "projectKey", "${projectKey}", "modelId", "${smId}"})
    @RequestMapping(value = "/api/savedmodels/retrieval-augmented-llm/test")
    @ResponseBody
    public LLMQuickTestService.LLMQuickTestResponse retrievalAugmentedLlmQuickTest(HttpServletRequest req, HttpServletResponse resp,
                                                               @RequestParam String projectKey, @RequestParam String smId, @RequestParam String versionId, @RequestParam String query) throws Exception {
        final AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUserNoXSRF(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        // The reference points at one specific version, built from the model's full name and
        // versionId.
        LLMStructuredRef llmRef = LLMStructuredRef.forRetrievalAugmentedLLMVersion(new AnyLoc(projectKey, smId).getFullName(), versionId);

        return llmQuickTestService.llmQuickTestCompletion(authCtx, projectKey, llmRef, query);
    }

    /**
     * Stops the dev kernel for the model's active version. The knowledge bank id is read from that
     * version's settings. An active version that is missing fails with the model id in the
     * message.
     */
    @AuditedCall({"msgType", "retrieval-augmented-llm-stop-dev-kernel", "projectKey", "${projectKey}", "modelId", "${smId}"})
    @RequestMapping(value = "/api/savedmodels/retrieval-augmented-llm/stop-dev-kernel", method = RequestMethod.POST)
    public void retrievalAugmentedLlmStopDevKernel(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String smId) throws Exception {
        final AuthCtx authCtx;
        final String kbId;
        final LLMStructuredRef llmRef;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            SavedModel sm = service.getMandatory(projectKey, smId);
            // The version is cast to an inline version to reach ragllmSettings. A different
            // version type would fail with a ClassCastException.
            SavedModel.SavedModelInlineVersion smiv = (SavedModel.SavedModelInlineVersion) sm.getVersion(sm.activeVersion).orElseThrow(() -> new IllegalArgumentException(String.format("Active version not found for retrieval-augmented LLM %s", sm.id)));
            kbId = smiv.ragllmSettings.kbRef;

            // Unlike the test and chat references, this one carries no version id. It is resolved
            // with resolveSmart rather than new AnyLoc.
            llmRef = LLMStructuredRef.forRetrievalAugmentedLLM(AnyLoc.resolveSmart(projectKey, smId).getFullName());
        }

        // The pool returns false when it has nothing to stop, and that is reported as NotFound.
        if (!ragKernelPool.stopDevKernel((DSSAuthCtx) authCtx, projectKey, kbId, llmRef)) {
            throw new NotFoundException("Dev kernel not running");
        }
    }

    @AuditedCall({"msgType", "retrieval-augmented-llm-stop-kernel-by-id", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}", "kernelId", "${kernelId}"})
    @RequestMapping(value = "/api/savedmodels/retrieval-augmented-llm/stop-kernel-by-id", method = RequestMethod.POST)
    public void retrievalAugmentedLlmStopKernelById(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String smId, @RequestParam String versionId, @RequestParam String kernelId) throws Exception {
        // Resolved once, so that the ownership check and the stop both refer to the same model
        // name.
        final String savedModelSmartId = AnyLoc.resolveSmart(projectKey, smId).getFullName();

        try (RWTransaction rwt = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // Only users with WRITE_CONF can stop kernels of other users, everybody can stop their own kernels
            if (!projectsService.hasPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF)) {
                projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF); // Be sure it does not work if the user has noperm
                if (!ragKernelPool.isDevKernelOwnedBy((DSSAuthCtx) authCtx, projectKey, savedModelSmartId, versionId, kernelId)) {
                    throw new UnauthorizedException("Action on project forbidden", "project-action-denied");
                }
            }
        }

        // The stop runs after the transaction closes. A kernel that is not running is reported as
        // NotFound.
        if (!ragKernelPool.stopKernelById(projectKey, savedModelSmartId, versionId, kernelId)) {
            throw new NotFoundException("Kernel " + kernelId + " is not running");
        }
    }

    /**
     * Requires WRITE_CONF. It shuts down every kernel for the given model version once the
     * permission transaction has closed.
     */
    @AuditedCall({"msgType", "retrieval-augmented-llm-stop-all-kernels", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(value = "/api/savedmodels/retrieval-augmented-llm/stop-all-kernels", method = RequestMethod.POST)
    public void retrievalAugmentedLlmStopAllKernels(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String smId, @RequestParam String versionId) throws Exception {
        try (RWTransaction rwt = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        ragKernelPool.shutdownKernels(projectKey, AnyLoc.resolveSmart(projectKey, smId).getFullName(), versionId, true);
    }

    @AuditedCall({"msgType", "retrieval-augmented-llm-chat", "projectKey", "${projectKey}", "modelId", "${smId}"})
    @RequestMapping(value = "/api/savedmodels/retrieval-augmented-llm/chat", method = RequestMethod.POST)
    public void retrievalAugmentedLlmChat(HttpServletRequest req, HttpServletResponse resp,
                                          @RequestParam String projectKey, @RequestParam String smId, @RequestParam String versionId, @RequestParam LLMQuickChatService.LLMQuickChatInput chatInput) throws Exception {
        // Streams a chat reply as server-sent events. The permission check happens first.
        // Enriching the reference then resolves the model version, which the inline note says
        // covers existence and permissions. Only after that are the ticket and the stream opened.
        final AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUserNoXSRF(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        LLMStructuredRef llmRef = LLMStructuredRef.forRetrievalAugmentedLLMVersion(new AnyLoc(projectKey, smId).getFullName(), versionId);
        EnrichedLLMStructuredRef enrichedLLMRef = llmRefEnricherService.getEnrichedLLMRefFromRetrievalAugmentedLLM(authCtx, projectKey, llmRef);
        // at this point : existandoperms

        try (APITicketService.ExpirableTicket apiTicket = apiTicketService.createExpiringTicket(authCtx, "llm-mesh-caller", null);
             MiniSSEEmitter emitter = new MiniSSEEmitter(resp, 0L, true)) {
            // The API ticket's secret is copied into the chat input together with request details.
            // Both resources in this try are closed in reverse order, so the emitter is closed
            // before the ticket.
            LLMHTTPRequestUtils.enrichContextWithRequestInfo(req, chatInput, apiTicket.getSecret());

            LLMQuickChatService.LLMQuickChatResponse response =
                llmQuickChatService.streamChatResponse(authCtx, projectKey, enrichedLLMRef, chatInput, emitter);
            // After streaming finishes, one last "completion-response" event carries the whole
            // response as JSON.
            emitter.sendEventWithData("completion-response", JSON.json(response), false);

        } catch (Exception e) {
            // Failures are logged, then rethrown so the base controller still sees them. The
            // finally block logs completion whether or not streaming succeeded.
            logger.error("Streamed completion failed", e);
            throw e;
        } finally {
            logger.info("streamed completion: done");
        }
    }

    @AuditedCall({"msgType", "retrieval-augmented-llm-logs-list", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping("/api/savedmodels/retrieval-augmented-llm/list-logs")
    public void retrievalAugmentedListLogs(HttpServletRequest req, HttpServletResponse resp,
                                           @RequestParam String projectKey, @RequestParam String smId, @RequestParam String versionId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        // The kernel pool dump is indexed by kernel id, so the service can attach each log's
        // kernel status. The dump is taken after the permission transaction closes.
        Map<String, KernelPool.PoolDump.KernelDump> kernelsById = KernelLogStatusUtils.indexKernelsById(ragKernelPool.dump(false).streamKernels());
        writeJSON(resp, augmentedLlmService.listLogsWithKernelStatus(projectKey, smId, versionId, kernelsById));
    }

    @AuditedCall({"msgType", "retrieval-augmented-llm-log-get", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}", "logName", "${logName}"})
    @RequestMapping("/api/savedmodels/retrieval-augmented-llm/stream-log")
    public void retrievalAugmentedStreamLog(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String smId, @RequestParam String versionId, @RequestParam String logName) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        // Builds the download name. For example, "sub/kernel.log" becomes "kernel" + "_yyyy_MM_dd"
        // (today's values) + ".log.gz". A name without an extension gets an empty extension,
        // giving "kernel_yyyy_MM_dd..gz". A blank logName gives "dssLogs" plus the date plus
        // ".zip".
        String now =  DKUtils.getDateFormatter("_yyyy_MM_dd").print(new Date().getTime());
        String dlName;
        if (StringUtils.isNotBlank(logName)) {
            // Only the base name and extension appear in the download name, so any directory part
            // is dropped. The service still receives logName unchanged.
            String basename = FilenameUtils.getBaseName(logName);
            String extension = FilenameUtils.getExtension(logName);
            dlName = basename + now + "." + extension + ".gz";

        } else {
            dlName = "dssLogs" + now + ".zip";
        }
        String cd = String.format("attachment; filename=\"%s\"", dlName);
        // The header is set before the service writes to the output stream, because headers cannot
        // change once the response body has started.
        resp.setHeader("Content-Disposition", cd);
        augmentedLlmService.streamLog(projectKey, smId, versionId, logName, resp.getOutputStream());
    }

    @AuditedCall({"msgType", "retrieval-augmented-llm-log-get", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}", "logName", "${logName}"})
    @RequestMapping("/api/savedmodels/retrieval-augmented-llm/get-log")
    public void retrievalAugmentedGetLog(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String smId, @RequestParam String versionId, @RequestParam String logName) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        // Returns the log content as JSON, where stream-log sends it as a file download. Both use
        // the NoXSRF user lookup.
        writeJSON(resp, augmentedLlmService.getLog(projectKey, smId, versionId, logName));
    }

    @AuditedCall({"msgType", "retrieval-augmented-llm-log-delete", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}", "logName", "${logName}"})
    @RequestMapping(value = "/api/savedmodels/retrieval-augmented-llm/delete-log", method = RequestMethod.POST)
    public void agentDeleteLog(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String smId, @RequestParam String versionId, @RequestParam String logName) throws Exception {
        // Deleting a log requires WRITE_CONF, checked inside a read transaction. The deletion
        // itself runs afterwards.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        augmentedLlmService.deleteLog(projectKey, smId, versionId, logName);
    }

    @AuditedCall({"msgType", "retrieval-augmented-llm-logs-clear", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(value = "/api/savedmodels/retrieval-augmented-llm/clear-logs", method = RequestMethod.POST)
    public void retrievalAugmentedClearLogs(HttpServletRequest req, HttpServletResponse resp,
                                            @RequestParam String projectKey, @RequestParam String smId, @RequestParam String versionId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        // Clears the logs of a single version of the model, after the WRITE_CONF check has passed.
        augmentedLlmService.clearLogs(projectKey, smId, versionId);
    }

    /**
     * Used by the chat endpoint to log streamed completion failures and completion.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.rag.controller");
}
