/*
 * Serves the prompt studio HTTP endpoints of a project: listing and reading studios, creating,
 * saving, copying and reverting them, reading prompt history, running prompts and comparisons,
 * previewing prompt datasets, and moving prompts between studios, recipes and saved models. Almost
 * every handler opens a read or write transaction, resolves the calling user, checks a project
 * privilege, then delegates to the studio DAO or the CRUD service and commits with a readable
 * message. Long work runs in a SimpleFutureThread submitted to FutureService, while streaming and
 * forking run on the request thread. Work that should not hold the transaction, such as
 * enrichment, chat response copies and LLM calls, happens after the try block closes it.
 */
package com.daltetra.dip.server.llm;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.llm.LLMHTTPRequestUtils;
import com.daltetra.dip.llm.promptstudio.PromptComparisonEngine;
import com.daltetra.dip.llm.promptstudio.PromptComparisonResponse;
import com.daltetra.dip.llm.promptstudio.PromptExecutionEngine;
import com.daltetra.dip.llm.promptstudio.PromptResponse;
import com.daltetra.dip.llm.promptstudio.PromptResponsePreview;
import com.daltetra.dip.llm.promptstudio.PromptStudio;
import com.daltetra.dip.llm.promptstudio.PromptStudioDAO;
import com.daltetra.dip.llm.promptstudio.PromptStudiosCRUDService;
import com.daltetra.dip.recipes.nlp.prompt.PromptRecipePayloadParams;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.streaming.endpoints.httpsse.MiniSSEEmitter;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The controller keeps no per-request state in fields: each handler gets everything from its
 * parameters and the injected services, so concurrent requests share only those services.
 */
@Controller
public class PromptStudiosController extends DIPInternalControllerBase {

    /**
     * Source of the read transactions used by getters and the UI write transactions used by
     * mutating handlers; a write transaction's user is also taken from it in several handlers.
     */
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ConnectionsDAO connectionsDAO;

    /**
     * Direct load and store of studios, used for reads and for persisting the posted studio before
     * a prompt runs.
     */
    @Autowired
    private PromptStudioDAO promptStudiosDAO;

    /**
     * Used only by editFromRecipe, to load a recipe and its raw payload text.
     */
    @Autowired
    private RecipesDAO recipesDAO;

    /**
     * Holds the higher-level studio operations: create, save, copy, history, last responses,
     * revert and recipe or saved-model conversion.
     */
    @Autowired
    private PromptStudiosCRUDService crudService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private UIAuthService authService;

    /**
     * Only listHeads uses it, to decorate list items for the calling user.
     */
    @Autowired
    private InterestsService interestsService;

    @Autowired
    private NavigatorService navigatorService;

    /**
     * Runs the SimpleFutureThread jobs built by the prompt, comparison and preview handlers.
     */
    @Autowired
    private FutureService futureService;

    @Autowired
    private TaggableObjectsService taggableObjectsService;

    /**
     * checkBasicLLMMeshAllowed is called after the privilege check in create, save, copy,
     * runPrompt, createFromSM, streamCompletion and forkChatSession; a failure throws before any
     * write.
     */
    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    /**
     * Issues the expiring "llm-mesh-caller" ticket whose secret is put into a prompt's chat
     * context before the LLM is called.
     */
    @Autowired
    private APITicketService apiTicketService;

    /* Prompt Studio */

    @AuditedCall({"msgType", "promptstudios-list", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/prompt-studios/list")
    @ResponseBody
    public List<PromptStudio> list(HttpServletRequest req,
                                   @RequestParam String projectKey) throws Exception {
        // The transaction is held while the user is resolved, READ_CONF is checked and the studios
        // are read; if the privilege check throws, nothing is listed.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            return promptStudiosDAO.listUnsafe(projectKey);
        }
    }

    /**
     * Returns light list items instead of full studios, with edition info and per-user data added.
     */
    @AuditedCall({"msgType", "promptstudios-list", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/prompt-studios/list-heads")
    @ResponseBody
    public List<PromptStudio.PromptStudioListItem> listHeads(HttpServletRequest req,
                                   @RequestParam String projectKey) throws Exception {
        // The list is filled inside the transaction but enriched after it, so it and authCtx are
        // declared outside the try block.
        List<PromptStudio.PromptStudioListItem> heads = new ArrayList<>();
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // The privilege check here is given the request, not the resolved AuthCtx, and asks
            // for READ_DASHBOARDS.
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
            List<PromptStudio> list = promptStudiosDAO.listUnsafe(projectKey);
            for (PromptStudio promptStudio : list) {
                PromptStudio.PromptStudioListItem item = new PromptStudio.PromptStudioListItem(promptStudio);
                // Edition info is read from the studio's tags and copied onto the item, since the
                // item alone is built only from the studio.
                taggableObjectsService.setEditionInfoFromTags(promptStudio, item);
                heads.add(item);
            }
        }
        // Runs after the read transaction is closed, using the user resolved inside it; an empty
        // project yields an empty list that is still passed through.
        interestsService.enrichListItems(authCtx.getAssociatedDSSUser(), projectKey, heads);
        return heads;
    }

    @AuditedCall({"msgType", "prompt-studio-get", "projectKey", "${projectKey}", "id", "${id}"})
    @RequestMapping(value = "/api/prompt-studios/get", method = RequestMethod.GET)
    @ResponseBody
    public PromptStudio getPromptStudio(HttpServletRequest req,
                                             @RequestParam String projectKey,
                                             @RequestParam String id) throws IOException, DKUSecurityException {
        // Same pattern as list, but for one studio: READ_CONF on the project, then a lookup by
        // project key and id.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            return promptStudiosDAO.getMandatoryUnsafe(projectKey, id);
        }
    }

    /**
     * Unlike the other getters, access is checked against the studio as a taggable object rather
     * than by a plain project privilege.
     */
    @AuditedCall({"msgType", "prompt-studio-get-metadata", "projectKey", "${projectKey}", "promptStudioId", "${id}"})
    @RequestMapping(value = "/api/prompt-studios/get-full-info")
    @ResponseBody
    public NavigatorService.PromptStudioFullInfo getFullInfo(HttpServletRequest req,
                                                @RequestParam String projectKey,
                                                @RequestParam String id
    ) throws Exception {
        AuthCtx u;
        NavigatorService.PromptStudioFullInfo info;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            // The location is built from the project key and id so the taggable access check can
            // address this one studio.
            AnyLoc loc = AnyLoc.resolveSmart(projectKey, id);
            projectsService.failIfNoTaggableObjectReadUseAccess(u, ITaggingService.TaggableType.PROMPT_STUDIO, loc, projectKey);
            info = navigatorService.getPromptStudioFullInfo(projectKey, id);
        }
        // Runs after the transaction is released, adding further info to the result for user u.
        navigatorService.addInfo_NT(info, u);
        return info;
    }

    /**
     * Creates an empty studio with the given name and returns its id wrapped in an Id object.
     */
    @AuditInline
    @RequestMapping(value = "/api/prompt-studios/create", method = RequestMethod.POST)
    @ResponseBody
    public Id create(HttpServletRequest req,
                     @RequestParam String projectKey,
                     @RequestParam String name) throws Exception {
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // Requires WRITE_CONF first, then the license gate; either failure throws before
            // anything is created.
            licenseEnforcementService.checkBasicLLMMeshAllowed(user);
            Id newId = new Id(crudService.create(user, projectKey, name));
            // Audit is emitted only after commit returns, so the event carries the id the CRUD
            // service generated.
            t.commit("Create prompt studio "+newId.id+" ("+name+")");
            auditTrailService.generic("prompt-studio-create")
                    .with("projectKey", projectKey)
                    .with("promptStudioId", newId.id)
                    .emit();
            return newId;
        }
    }

    /**
     * Saves a studio posted whole in the request; it writes no response body.
     */
    @AuditInline
    @RequestMapping(value = "/api/prompt-studios/save", method = RequestMethod.POST)
    public void save(HttpServletRequest req,
                     HttpServletResponse resp,
                     @RequestParam PromptStudio promptStudio,
                     @RequestParam(required = false, defaultValue = "{}") TaggableObjectsService.TaggableObjectSaveInfo saveInfo
    ) throws Exception {
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            // The permission is checked against the project key carried inside the posted studio,
            // and the user comes from the transaction rather than from authService.
            projectsService.checkPerm(t.getUser(), promptStudio.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            licenseEnforcementService.checkBasicLLMMeshAllowed(t.getUser());

            // summaryOnly is passed through so the CRUD service chooses between a summary-only and
            // a full save.
            crudService.save(promptStudio, saveInfo.summaryOnly);

            t.commit("Saved prompt studio "+ promptStudio.id);
            auditTrailService.generic("prompt-studio-save")
                    .with("projectKey", promptStudio.projectKey)
                    .with("promptStudioId", promptStudio.id)
                    .emit();
        }
    }

    /**
     * Duplicates a studio inside the same project and writes the new id as JSON.
     */
    @AuditInline
    @RequestMapping(value = "/api/prompt-studios/copy", method = RequestMethod.POST)
    public void copy(HttpServletRequest req,
                     HttpServletResponse resp,
                     @RequestParam String projectKey,
                     @RequestParam String promptStudioId) throws Exception {
        // These are declared outside the transaction because the audit event and the chat response
        // copy after it need them.
        AuthCtx user;
        PromptStudio promptStudio;
        PromptStudio copiedPromptStudio;
        Id id;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            user = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            licenseEnforcementService.checkBasicLLMMeshAllowed(user);
            promptStudio = promptStudiosDAO.getMandatoryUnsafe(projectKey, promptStudioId);
            copiedPromptStudio = crudService.copy(user, promptStudio, projectKey);
            id = new Id(copiedPromptStudio.id);
            // Example: project P, studio a copied to b gives the message "Duplicated prompt studio
            // P.a to P.b".
            t.commit("Duplicated prompt studio " + projectKey + "." + promptStudioId + " to " + projectKey + "." + id.id);
        }
        auditTrailService.generic("prompt-studio-duplicate")
            .with("projectKey", projectKey)
            .with("originalPromptStudioId", promptStudioId)
            .with("newPromptStudioId", id.id)
            .emit();

        // When either the source or the copy is null, the id is written and the chat response copy
        // is skipped.
        if (promptStudio == null || copiedPromptStudio == null) {
            writeJSON(resp, id);
            return;
        }

        // Chat responses are copied after the commit and outside any transaction, then the new id
        // is written.
        crudService.copyChatResponses(user, promptStudio, copiedPromptStudio);
        writeJSON(resp, id);
    }

    @AuditedCall({"msgType", "prompt-studio-get-responses", "projectKey", "${projectKey}", "promptStudioId", "${promptStudioId}"})
    @RequestMapping(value = "/api/prompt-studios/get-prompt-history", method = RequestMethod.GET)
    @ResponseBody
    public PromptStudio.PromptStudioPromptHistory getPromptHistory(HttpServletRequest req,
                                         @RequestParam String projectKey,
                                         @RequestParam String promptStudioId,
                                         @RequestParam String promptId) throws Exception {
        // The transaction covers only the READ_CONF check; the history is fetched from the CRUD
        // service after it closes.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        return crudService.getPromptHistory(projectKey, promptStudioId, promptId);
    }

    /**
     * Same checks as getPromptHistory, but returns only the last stored response of the prompt.
     */
    @AuditedCall({"msgType", "prompt-studio-get-responses", "projectKey", "${projectKey}", "promptStudioId", "${promptStudioId}"})
    @RequestMapping(value = "/api/prompt-studios/get-prompt-last-response", method = RequestMethod.GET)
    @ResponseBody
    public PromptResponse getPromptLastRespone(HttpServletRequest req,
                                         @RequestParam String projectKey,
                                         @RequestParam String promptStudioId,
                                         @RequestParam String promptId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        return crudService.getLastResponse(projectKey, promptStudioId, promptId);
    }

    /**
     * Returns the response of one past run, named by promptRunId, from the prompt's history.
     */
    @AuditedCall({"msgType", "prompt-studio-get-responses", "projectKey", "${projectKey}", "promptStudioId", "${promptStudioId}"})
    @RequestMapping(value = "/api/prompt-studios/get-prompt-history-response", method = RequestMethod.GET)
    @ResponseBody
    public PromptResponse getPromptHistoryResponse(HttpServletRequest req,
                                                   @RequestParam String projectKey,
                                                   @RequestParam String promptStudioId,
                                                   @RequestParam String promptId,
                                                   @RequestParam String promptRunId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        return crudService.getHistoryResponse(projectKey, promptStudioId, promptId, promptRunId);
    }


    /**
     * Rolls a prompt back to a past run and returns the updated studio.
     */
    @AuditInline
    @RequestMapping(value = "/api/prompt-studios/revert-prompt", method = RequestMethod.POST)
    @ResponseBody
    public PromptStudio revertPastRun(HttpServletRequest req,
                                      @RequestParam String projectKey,
                                      @RequestParam PromptStudio promptStudio,
                                      @RequestParam String promptId,
                                      @RequestParam String promptRunId) throws Exception {

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The audit event is emitted before the revert runs, so it is recorded even when the
            // revert then throws.
            auditTrailService.generic("prompt-studio-revert")
                    .with("projectKey", projectKey)
                    .with("promptStudioId", promptStudio.id).emit();
            // The revert works on the posted studio, and the returned studio's id is used in the
            // commit message.
            PromptStudio revertedPromptStudio = crudService.revertToPastRun(projectKey, promptStudio, promptId, promptRunId);
            t.commit("Reverted run " + promptRunId + " on prompt studio " + revertedPromptStudio.id);
            return revertedPromptStudio;
        }
    }

    /**
     * Persists the posted studio, records a history entry, then runs the prompt in a future and
     * returns its handle at once.
     */
    @AuditInline
    @RequestMapping(value = "/api/prompt-studios/start-execute-prompt", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<PromptResponse> runPrompt(HttpServletRequest req,
                                                    @RequestParam PromptStudio promptStudio,
                                                    @RequestParam PromptStudio.PromptStudioPrompt prompt) throws Exception {
        AuthCtx authCtx = null;
        // The time is taken before the save transaction so the history entry records when the
        // request arrived.
        long time = System.currentTimeMillis();
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // authCtx is reassigned here after its null start, so it is not effectively final and
            // the future below cannot capture it; compute uses owner instead.
            authCtx = t.getUser();
            projectsService.checkPerm(t.getUser(), promptStudio.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            licenseEnforcementService.checkBasicLLMMeshAllowed(t.getUser());

            // The posted studio is stored and committed first, so the stored studio matches the
            // one about to run.
            promptStudiosDAO.save(promptStudio);
            t.commit("Saved prompt studio "+ promptStudio.id);
        }
        // The returned runId links this history entry to the engine run and to the later
        // updatePromptHistory call.
        String runId = crudService.addToPromptHistory(authCtx, time, promptStudio.projectKey, promptStudio.id, prompt);
        auditTrailService.generic("prompt-studio-start-execute")
                .with("projectKey", promptStudio.projectKey)
                .with("promptStudioId", promptStudio.id).emit();
        // An empty context is created when none was posted, since the request info and ticket
        // secret are written into it.
        if (prompt.prompt.chatContext == null) {
            prompt.prompt.chatContext = new JsonObject();
        }
        // The request is read here, on the request thread, before the future is started.
        APITicketService.ExpirableTicket apiTicket = apiTicketService.createExpiringTicket(authCtx, "llm-mesh-caller", null);
        LLMHTTPRequestUtils.enrichContextWithRequestInfo(req, prompt.prompt.chatContext, apiTicket.getSecret());
        // The anonymous future captures the effectively final promptStudio, prompt, runId and
        // apiTicket from the enclosing method.
        SimpleFutureThread<PromptResponse> t = new SimpleFutureThread<PromptResponse>(authCtx) {
            @Override
            protected PromptResponse compute() throws Exception {
                // The resource usage context is set per thread, so it must be set inside compute
                // on the worker thread, not on the request thread.
                ComputeResourceUsageContext ctx = ComputeResourceUsageContext.forPromptStudio(owner,
                        promptStudio.projectKey, promptStudio.id);
                CurrentComputeResourceUsageContext.setInCurrentThread(ctx);
                // The ticket is closed at the end of this block, once the response and history
                // are saved, so its secret, copied into chatContext, covers this one run.
                try (APITicketService.ExpirableTicket runTicket = apiTicket) {
                    PromptExecutionEngine pee = new PromptExecutionEngine(owner, promptStudio, prompt);
                    // The run id from the history entry is handed to the engine before respond is
                    // called.
                    pee.setPromptRunId(runId);
                    PromptResponse response = pee.respond();
                    // The last response is saved before the history entry is updated with the same
                    // runId; if respond throws, neither step runs.
                    crudService.saveLastResponse(promptStudio.projectKey, promptStudio.id, prompt.id, response);
                    crudService.updatePromptHistory(owner, promptStudio.projectKey, promptStudio.id, prompt.id, runId, response);
                    return response;
                }
            }

            @Override
            public FuturePayload getPayload() {
                // Supplies the future's type tag and label.
                return FuturePayload.newSimple("execute-prompt", "Execute prompt from prompt studio");
            }
        };
        // The TypeToken keeps the generic response type, which Java erases at runtime, for
        // FutureService.
        return futureService.runFuture(t, 0, new TypeToken<FutureResponse<PromptResponse>>(){});
    }


    /**
     * Starts a comparison of several prompts in a future; unlike runPrompt, it does not save the
     * studio or add a history entry.
     */
    @AuditInline
    @RequestMapping(value = "/api/prompt-studios/start-execute-comparison", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<PromptComparisonResponse> runComparison(HttpServletRequest req,
                                                                  @RequestParam PromptStudio promptStudio,
                                                                  @RequestParam JSON.StringList promptIds) throws Exception {
        // The transaction is used only to read the user and check WRITE_CONF on the posted
        // studio's project.
        AuthCtx authCtx = null;
        long time = System.currentTimeMillis();
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authCtx = t.getUser();
            projectsService.checkPerm(t.getUser(), promptStudio.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        auditTrailService.generic("prompt-studio-start-compare")
                .with("projectKey", promptStudio.projectKey)
                .with("promptStudioId", promptStudio.id).emit();
        // A final copy of authCtx, since the variable itself is reassigned and an anonymous class
        // cannot capture it.
        AuthCtx fAuthCtx = authCtx;
        SimpleFutureThread<PromptComparisonResponse> t = new SimpleFutureThread<PromptComparisonResponse>(authCtx) {
            @Override
            protected PromptComparisonResponse compute() throws Exception {
                ComputeResourceUsageContext ctx = ComputeResourceUsageContext.forPromptStudio(owner,
                        promptStudio.projectKey, promptStudio.id);
                CurrentComputeResourceUsageContext.setInCurrentThread(ctx);
                // The engine compares the prompts named in promptIds within the posted studio.
                PromptComparisonEngine pee = new PromptComparisonEngine(fAuthCtx, promptStudio, promptIds);
                return pee.respond();
            }

            @Override
            public FuturePayload getPayload() {
                // Uses the same type tag and label as runPrompt's future.
                return FuturePayload.newSimple("execute-prompt", "Execute prompt from prompt studio");
            }
        };
        return futureService.runFuture(t, 0, new TypeToken<FutureResponse<PromptComparisonResponse>>(){});
    }

    /**
     * Builds a preview of the dataset a prompt would use, computed in a future.
     */
    @AuditedCall({"msgType", "prompt-studio-get-prompt-dataset-preview", "projectKey", "${projectKey}", "promptStudioId", "${promptStudioId}"})
    @RequestMapping(value = "/api/prompt-studios/get-prompt-dataset-preview", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<PromptResponsePreview> getPromptDatasetPreview(HttpServletRequest req,
                                                                @RequestParam PromptStudio promptStudio,
                                                                @RequestParam PromptStudio.PromptStudioPrompt prompt) throws Exception {
        // Assigned once, inside the try block, so it is effectively final and the future can
        // capture it directly, unlike in runPrompt.
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, promptStudio.projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        SimpleFutureThread<PromptResponsePreview> t = new SimpleFutureThread<PromptResponsePreview>(authCtx) {
            @Override
            protected PromptResponsePreview compute() throws Exception {
                ComputeResourceUsageContext ctx = ComputeResourceUsageContext.forPromptStudio(owner,
                        promptStudio.projectKey, promptStudio.id);
                CurrentComputeResourceUsageContext.setInCurrentThread(ctx);
                // The engine here only builds the dataset preview; no history entry or last
                // response is written.
                PromptExecutionEngine pee = new PromptExecutionEngine(authCtx, promptStudio, prompt);
                return pee.getPromptDatasetPreview();
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("prompt-dataset-preview", "Get preview of prompt dataset in prompt studio");
            }
        };
        return futureService.runFuture(t, 0, new TypeToken<FutureResponse<PromptResponsePreview>>(){});
    }

    @AuditedCall({"msgType", "prompt-studio-clear-response", "projectKey", "${projectKey}", "promptStudioId", "${promptStudioId}"})
    @RequestMapping(value = "/api/prompt-studios/clear-last-response", method = RequestMethod.POST)
    public void clearLastResponse(HttpServletRequest req,
                                             HttpServletResponse resp,
                                             @RequestParam String projectKey,
                                             @RequestParam String promptStudioId,
                                             @RequestParam String promptId) throws Exception {
        // Deletes the stored last response of one prompt under a write transaction, after checking
        // WRITE_CONF.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = t.getUser();
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            crudService.deleteLastResponse(projectKey, promptStudioId, promptId);
        }
    }

    /**
     * Creates or fills a studio prompt from a saved model reference, using the given creation
     * settings.
     */
    @AuditedCall({"msgType", "prompt-studio-create-from-sm", "projectKey", "${projectKey}", "smRef", "${smRef}", "promptCreationSettings", "${promptCreationSettings}"})
    @RequestMapping(value = "/api/prompt-studios/create-from-sm", method = RequestMethod.POST)
    @ResponseBody
    public PromptStudiosCRUDService.EditFromRecipeResult createFromSM(HttpServletRequest req,
                                             @RequestParam String projectKey,
                                             @RequestParam String smRef,
                                             @RequestParam PromptStudiosCRUDService.PromptCreationSettings promptCreationSettings) throws Exception {
        PromptStudiosCRUDService.EditFromRecipeResult result;
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            licenseEnforcementService.checkBasicLLMMeshAllowed(user);

            // The CRUD service reports which studio it used, and that id is put into the commit
            // message.
            result = crudService.createFromSm(user, projectKey, smRef, promptCreationSettings);
            t.commit("Test prompt from saved model "+ smRef + " in prompt studio " + result.promptStudioId);
        }
        // The result is returned after the transaction has closed.
        return result;
    }

    /**
     * Opens a prompt recipe in a studio by copying its settings into a studio prompt.
     */
    @AuditInline
    @RequestMapping(value = "/api/prompt-studios/edit-from-recipe")
    @ResponseBody
    public PromptStudiosCRUDService.EditFromRecipeResult editFromRecipe(HttpServletRequest req,
                                               @RequestParam String projectKey,
                                               @RequestParam String recipeName,
                                               @RequestParam PromptStudiosCRUDService.PromptCreationSettings promptCreationSettings) throws Exception {
        PromptStudiosCRUDService.EditFromRecipeResult result;
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The recipe must exist; its payload is read separately as text and parsed into prompt
            // recipe parameters.
            SerializedRecipe recipe = recipesDAO.getMandatoryUnsafe(projectKey, recipeName);
            PromptRecipePayloadParams payload  = JSON.parse(recipesDAO.getPayloadOrNull(projectKey, recipeName), PromptRecipePayloadParams.class);

            // The CRUD service gets the recipe, its parsed payload and the settings, and returns
            // the target studio id.
            result = crudService.editFromRecipe(authCtx, projectKey, promptCreationSettings, payload, recipe);
            t.commit("Edit prompt from recipe "+ recipeName + " in prompt studio " + result.promptStudioId);
        }
        // The audit event is emitted after commit, with the recipe it came from and the studio it
        // landed in.
        auditTrailService.generic("prompt-recipe-edit-in-studio")
                .with("projectKey", projectKey)
                .with("originPromptRecipe", recipeName)
                .with("promptStudioId", result.promptStudioId)
                .emit();
        return result;
    }

    /**
     * Writes one studio prompt back into an existing recipe; it returns no body.
     */
    @AuditedCall({"msgType", "prompt-studio-overwrite-recipe", "projectKey", "${projectKey}", "recipeName", "${recipeName}", "promptStudioId", "${promptStudioId}", "promptStudioPromptId", "${promptStudioPromptId}"})
    @RequestMapping(value = "/api/prompt-studios/overwrite-recipe", method = RequestMethod.POST)
    public void overwriteRecipe(HttpServletRequest req,
                                HttpServletResponse resp,
                                @RequestParam String projectKey,
                                @RequestParam String recipeName,
                                @RequestParam String promptStudioId,
                                @RequestParam String promptStudioPromptId) throws Exception {
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            // The studio is loaded from storage rather than taken from the request, so the prompt
            // written to the recipe is the saved one.
            PromptStudio ps = promptStudiosDAO.getMandatoryUnsafe(projectKey, promptStudioId);
            crudService.editRecipe(projectKey, ps, promptStudioPromptId, recipeName);
            t.commit("Edit recipe "+ recipeName + " from the prompt "+promptStudioPromptId+" in prompt studio " + promptStudioId);
        }
    }

    @AuditedCall({"msgType", "prompt-studio-get-recipe-payload", "projectKey", "${projectKey}", "promptStudioId", "${promptStudioId}", "promptStudioPromptId", "${promptStudioPromptId}"})
    @RequestMapping(value = "/api/prompt-studios/get-recipe-payload-from-prompt", method = RequestMethod.GET)
    @ResponseBody
    public PromptRecipePayloadParams getRecipePayloadFromPrompt(HttpServletRequest req,
                                                                @RequestParam String projectKey,
                                                                @RequestParam String promptStudioId,
                                                                @RequestParam String promptStudioPromptId
    ) throws Exception {
        // The studio is read inside the transaction and used after it, so it is declared outside
        // the try block.
        PromptStudio ps;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            ps = promptStudiosDAO.getMandatoryUnsafe(projectKey, promptStudioId);
        }

        // The prompt id is turned into its position in the studio, and the recipe payload is built
        // from the prompt at that position.
        int promptIdx = crudService.findPromptIdx(ps, promptStudioPromptId);
        return crudService.getRecipePayloadFromStudioPrompt(promptIdx, ps);
    }

    /**
     * Runs a prompt on the request thread and streams the reply to the client as server-sent
     * events.
     */
    @AuditInline
    @RequestMapping(value = "/api/prompt-studios/streamed-completion", method = RequestMethod.POST)
    @ResponseBody
    public void streamCompletion(HttpServletRequest req,
                                                    HttpServletResponse resp,
                                                    @RequestParam PromptStudio promptStudio,
                                                    @RequestParam PromptStudio.PromptStudioPrompt prompt) throws Exception {
        AuthCtx authCtx = null;
        long time = System.currentTimeMillis();
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authCtx = t.getUser();
            projectsService.checkPerm(t.getUser(), promptStudio.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            licenseEnforcementService.checkBasicLLMMeshAllowed(t.getUser());

            promptStudiosDAO.save(promptStudio);
            t.commit("Saved prompt studio "+ promptStudio.id);
        }
        // As in runPrompt, the studio is committed first and a history entry is added, whose runId
        // goes to the engine.
        String runId = crudService.addToPromptHistory(authCtx, time, promptStudio.projectKey, promptStudio.id, prompt);
        auditTrailService.generic("prompt-studio-start-streaming")
                .with("projectKey", promptStudio.projectKey)
                .with("promptStudioId", promptStudio.id).emit();
        // There is no future here, so the resource usage context is set on the request thread
        // itself.
        ComputeResourceUsageContext ctx = ComputeResourceUsageContext.forPromptStudio(authCtx,
                promptStudio.projectKey, promptStudio.id);
        CurrentComputeResourceUsageContext.setInCurrentThread(ctx);
        PromptExecutionEngine pee = new PromptExecutionEngine(authCtx, promptStudio, prompt);
        pee.setPromptRunId(runId);
        // An empty chat context is created when none was posted, before request info is written
        // into it.
        if (prompt.prompt.chatContext == null) {
            prompt.prompt.chatContext = new JsonObject();
        }
        // Both resources close when the block ends, in reverse order: first the emitter, then the
        // ticket, so the ticket's secret covers the whole stream.
        try (APITicketService.ExpirableTicket apiTicket = apiTicketService.createExpiringTicket(authCtx, "llm-mesh-caller", null);
             MiniSSEEmitter emitter = new MiniSSEEmitter(resp, 0, true)) {
            LLMHTTPRequestUtils.enrichContextWithRequestInfo(req, prompt.prompt.chatContext, apiTicket.getSecret());
            // Chunks go out through the emitter while the reply is produced; the full response is
            // returned at the end.
            PromptResponse response = pee.streamChatResponse(emitter);
            // The response is stored as the prompt's last response, then sent as one final
            // "completion-response" event holding its JSON.
            crudService.saveLastResponse(promptStudio.projectKey, promptStudio.id, prompt.id, response);
            emitter.sendEventWithData("completion-response", JSON.json(response), false);
        } catch (Exception e) {
            logger.error("Streamed completion failed", e);
            throw e;
        } finally {
            logger.info("streamed completion: done");
        }
    }

    /**
     * Starts a new chat session in prompt from the stored reply of another prompt, cut at one user
     * message, and writes it as JSON.
     */
    @AuditInline
    @RequestMapping(value = "/api/prompt-studios/fork-chat-session", method = RequestMethod.POST)
    @ResponseBody
    public void forkChatSession(HttpServletRequest req,
                                                                    HttpServletResponse resp,
                                                                    @RequestParam PromptStudio promptStudio,
                                                                    @RequestParam PromptStudio.PromptStudioPrompt prompt,
                                                                    @RequestParam String sourcePromptId,
                                                                    @RequestParam String sourceUserMessageId
    ) throws Exception {
        AuthCtx authCtx = null;
        long time = System.currentTimeMillis();
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authCtx = t.getUser();
            projectsService.checkPerm(t.getUser(), promptStudio.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            licenseEnforcementService.checkBasicLLMMeshAllowed(t.getUser());

            promptStudiosDAO.save(promptStudio);
            t.commit("Saved prompt studio "+ promptStudio.id);
        }
        // A history entry is added for the new prompt even though no model is called on the shown
        // path.
        String runId = crudService.addToPromptHistory(authCtx, time, promptStudio.projectKey, promptStudio.id, prompt);
        auditTrailService.generic("prompt-studio-fork-session")
            .with("projectKey", promptStudio.projectKey)
                .with("promptStudioId", promptStudio.id).emit();
        PromptExecutionEngine pee = new PromptExecutionEngine(authCtx, promptStudio, prompt);
        pee.setPromptRunId(runId);
        // The last response is read from the source prompt, not from the prompt being forked into.
        PromptResponse response = crudService.getLastResponse(promptStudio.projectKey, promptStudio.id, sourcePromptId);
        // The engine changes the loaded response in place, from the user message named by
        // sourceUserMessageId.
        pee.forkResponse(response, sourceUserMessageId);
        // The forked response is saved as the new prompt's last response, then written to the
        // client.
        crudService.saveLastResponse(promptStudio.projectKey, promptStudio.id, prompt.id, response);
        writeJSON(resp, response);
    }

}
