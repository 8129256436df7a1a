/*
 * Serves the HTTP endpoints for two groups of features: per-user flow tool sessions over a
 * project's flow (schema propagation, consistency checks, focus, computed flow state), and AI
 * features (project, zone and dataset explanations, ratings, and Cobuild, Coask and Comira
 * conversations with their plans, charts, PDF summaries, pending messages and tool permissions).
 * Most handlers run in the same order: open a short read transaction, resolve the mandatory user
 * and check permissions inside it, close it, then delegate to a service and write JSON or return a
 * response body. Conversation endpoints get their permission checks from
 * getCobuildConversationAuthCtx, which chooses the checks from the scope the project key encodes,
 * and most then compare the stored ownerLogin with the caller's identifier. The controller keeps
 * no state of its own beyond the injected services; long computations are handed to the future
 * service.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.aiexplanations.ExplainStuffFrontendResponse;
import com.daltetra.dip.aiexplanations.dataset.AIDatasetExplanationService;
import com.daltetra.dip.aiexplanations.dataset.AIDatasetExplanationService.ExplainDatasetFrontendResponse;
import com.daltetra.dip.aiexplanations.flow.AIFlowExplanationService;
import com.daltetra.dip.coremodel.AppHomepageTile.PartitionDef;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings;
import com.daltetra.dip.dataflow.graphtools.AbstractFlowTool;
import com.daltetra.dip.dataflow.graphtools.AbstractFlowTool.FlowState;
import com.daltetra.dip.dataflow.graphtools.AbstractFlowTool.FlowTool;
import com.daltetra.dip.dataflow.graphtools.AbstractFlowTool.FlowView;
import com.daltetra.dip.dataflow.graphtools.AutoSchemaPropagation;
import com.daltetra.dip.dataflow.graphtools.ConsistencyTool;
import com.daltetra.dip.dataflow.graphtools.PropagateSchemaTool;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.graphicsexport.model.ExportResult;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.license.LicenseStatusService.LicensingStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.cobuild.CoaskPermissionsService;
import com.daltetra.dip.server.cobuild.CobuildConversationListItem;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord.CoaskPdfSummary;
import com.daltetra.dip.server.cobuild.CobuildConversationScope;
import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildPermissionsService;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionService;
import com.daltetra.dip.server.cobuild.CobuildWt1EventsService;
import com.daltetra.dip.server.cobuild.ComiraPermissionsService;
import com.daltetra.dip.server.cobuild.planning.CobuildPlan;
import com.daltetra.dip.server.cobuild.planning.CobuildPlanLifecycleService;
import com.daltetra.dip.server.cobuild.planning.CobuildPlanStoreService;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload.PendingMessagesUpdatedPayload;
import com.daltetra.dip.server.cobuild.runtime.CoaskConversationChartExportService;
import com.daltetra.dip.server.cobuild.runtime.CoaskConversationChartExportService.CoaskChartExportPage;
import com.daltetra.dip.server.cobuild.runtime.CoaskConversationSummaryService;
import com.daltetra.dip.server.cobuild.runtime.CobuildConversationRuntimeStoreService;
import com.daltetra.dip.server.cobuild.runtime.CobuildRuntimeService;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.AccessibleObjectsService;
import com.daltetra.dip.server.services.AccessibleObjectsService.AccessibleObject;
import com.daltetra.dip.server.services.FlowToolsService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AIFeaturesUtil;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIData;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Holds no request state of its own: each handler re-derives the user from the request and reaches
 * sessions, conversations and settings only through the injected services below.
 */
@Controller
public class FlowToolsController extends DIPInternalControllerBase {

    /**
     * Manages the user's flow tool sessions per project; every /api/flow/tools endpoint except
     * run-automatically gets its session list, active handler or tool instance through it.
     */
    @Autowired
    private FlowToolsService flowToolsService;

    /**
     * Read only by checkGraphicsExportsEnabled, which gates the Coask PDF summary endpoints.
     */
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private AIFlowExplanationService aiFlowExplanationService;

    @Autowired
    private AIDatasetExplanationService aiDatasetExplanationService;

    @Autowired
    private FutureService futureService;

    @Autowired
    private DatasetAccessService datasetAccessService;

    /**
     * Store of conversation records; its reads take no AuthCtx, so handlers here compare
     * ownerLogin with the caller's identifier themselves after reading.
     */
    @Autowired
    private CobuildConversationUIStoreService conversationUIStoreService;

    /**
     * Used only when copying a shared conversation, where it has to be kept in step with the UI
     * store copy.
     */
    @Autowired
    private CobuildConversationRuntimeStoreService runtimeStoreService;

    @Autowired
    private CobuildPlanStoreService cobuildPlanStoreService;

    @Autowired
    private CobuildPlanLifecycleService planLifecycleService;

    @Autowired
    private CobuildPermissionsService cobuildPermissionsService;

    @Autowired
    private CoaskPermissionsService coaskPermissionsService;

    @Autowired
    private ComiraPermissionsService comiraPermissionsService;

    @Autowired
    private CobuildToolPermissionService cobuildToolPermissionService;

    /**
     * Source of live run data: whether a conversation has an active run, its queued and steering
     * messages, retries and new run ids.
     */
    @Autowired
    private CobuildRuntimeService cobuildRuntimeService;

    @Autowired
    private CoaskConversationChartExportService coaskConversationChartExportService;

    @Autowired
    private CoaskConversationSummaryService coaskConversationSummaryService;

    @Autowired
    private CobuildWt1EventsService cobuildWt1EventsService;

    @Autowired
    private LicenseStatusService licenseStatusService;

    @Autowired
    private AccessibleObjectsService accessibleObjectsService;

    /**
     * Resolves the caller and applies the checks that fit the scope encoded in the key; a Comira
     * key needs only the Comira check, a Coask key only the Coask check, and any other key needs
     * READ_DASHBOARDS on the project plus the Cobuild check. Every caller here invokes it inside
     * an open read or write transaction, and it returns the context for the later ownership
     * checks.
     */
    private AuthCtx getCobuildConversationAuthCtx(HttpServletRequest req, String projectKey) throws Exception {
        AuthCtx authCtx = authService.getMandatoryUser(req);
        // The Comira test comes first, so a key matching both special scopes is treated as Comira;
        // only ordinary project keys get a project-level permission check.
        if (CobuildConversationScope.isMiraProjectKey(projectKey)) {
            comiraPermissionsService.checkCanUseComira(authCtx);
        } else if (CobuildConversationScope.isCoaskProjectKey(projectKey)) {
            coaskPermissionsService.checkCanUseCoask(authCtx);
        } else {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_DASHBOARDS);
            cobuildPermissionsService.checkCanUseCobuild(authCtx);
        }
        return authCtx;
    }

    /**
     * Guard for the sharing and PDF summary endpoints; several of them call it before any
     * authentication, so a key of the wrong scope fails before the user is even resolved.
     */
    private static void checkIsCoaskProjectKey(String projectKey) {
        if (!CobuildConversationScope.isCoaskProjectKey(projectKey)) {
            throw new IllegalArgumentException("Conversation sharing is only available in Cobuild Insights.");
        }
    }

    /**
     * Guard for the plan endpoints, which run it after authentication and before the ownership
     * check.
     */
    private static void checkIsNotCoaskProjectKey(String projectKey) {
        if (CobuildConversationScope.isCoaskProjectKey(projectKey)) {
            throw new IllegalArgumentException("Plan mode is not available in Cobuild Insights.");
        }
    }

    /**
     * Starts a flow tool of the given type for the caller and returns the user's session list for
     * the project afterwards, not just the new session.
     */
    @AuditNotNeeded
    @RequestMapping("/api/flow/tools/start")
    public void getRecipesGraph(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String type,
            @RequestParam String data) throws Exception {
        AuthCtx u = null;
        // The transaction spans only authentication and the READ_CONF check; the tool itself is
        // started after it closes.
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }

        // A blank data parameter becomes a null JsonObject rather than a parse error, so startTool
        // has to accept null configuration.
        JsonObject obj = StringUtils.isBlank(data) ? null : JSON.parse(data, JsonObject.class);

        AbstractFlowTool.UserSessionsInProject ret = flowToolsService.startTool(u, projectKey, type, obj);
        writeJSON(resp, ret);
    }

    /**
     * Stops the session with this toolId and replies with the remaining sessions in the project.
     */
    @AuditNotNeeded
    @RequestMapping("/api/flow/tools/stop")
    public void stopTool(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String toolId) throws Exception {
        AuthCtx u = null;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }

        AbstractFlowTool.UserSessionsInProject ret = flowToolsService.stopTool(u, projectKey, toolId);
        writeJSON(resp, ret);
    }

    /**
     * Read-only listing of the caller's flow tool sessions in the project.
     */
    @AuditNotNeeded
    @RequestMapping("/api/flow/tools/get-sessions")
    public void getSessions(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey) throws Exception {
        AuthCtx u = null;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        AbstractFlowTool.UserSessionsInProject ret = flowToolsService.getUserSessions(u, projectKey);
        writeJSON(resp, ret);
    }

    /**
     * Computes the state of the caller's currently active tool synchronously, on the request
     * thread.
     */
    @AuditNotNeeded
    @RequestMapping("/api/flow/tools/get-state")
    public void getState (HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam(required = false) String options) throws Exception {

        // Parsed before authentication, so malformed options fail first; unlike
        // get-state-no-session, options is passed to JSON.parse as is, with no blank-to-null
        // mapping.
        JsonObject parsedOptions = JSON.parse(options, JsonObject.class);
        AuthCtx u;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        // Uses whatever handler is active in the caller's session, so a tool must have been
        // started or switched to beforehand.
        AbstractFlowTool th = flowToolsService.getActiveHandler(u, projectKey);
        FlowState state = th.getFlowState(parsedOptions);
        writeJSON(resp, state);
    }

    /**
     * Computes a tool's state without creating or touching the user's sessions, and runs the work
     * through the future service instead of on the request thread.
     */
    @AuditNotNeeded
    @RequestMapping("/api/flow/tools/get-state-no-session")
    public void getStateNoSession(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String tool,
            @RequestParam(required = false) String data,
            @RequestParam(required = false) String options) throws Exception {
        // Both blank data and blank options become null here; ToolStateFutureThread passes them on
        // unchanged.
        JsonObject parsedData = StringUtils.isBlank(data) ? null : JSON.parse(data, JsonObject.class);
        JsonObject parsedOptions = StringUtils.isBlank(options) ? null : JSON.parse(options, JsonObject.class);
        AuthCtx u;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        ToolStateFutureThread tsft = new ToolStateFutureThread(u, projectKey, tool, parsedData, parsedOptions);
        // Writes whatever FutureResponse the future service returns; the TypeToken gives the
        // serializer the FlowState element type.
        writeJSON(resp, futureService.runFuture(tsft, 0, new TypeToken<FutureResponse<FlowState>>() {}));
    }

    /**
     * Non-static inner class so compute can reach the controller's flowToolsService; all inputs
     * are captured at construction and the user is handed to the superclass.
     */
    private class ToolStateFutureThread extends SimpleFutureThread<FlowState> {
        private String projectKey;
        private String tool;
        /**
         * Null when the request's data was blank; parsedOptions can be null in the same way even
         * though it is not annotated.
         */
        private @Nullable JsonObject parsedData;
        private JsonObject parsedOptions;

        public ToolStateFutureThread(AuthCtx user, String projectKey, String tool, JsonObject parsedData, JsonObject parsedOptions) {
            super(user);
            this.projectKey = projectKey;
            this.tool = tool;
            this.parsedData = parsedData;
            this.parsedOptions = parsedOptions;
        }

        /**
         * Builds a fresh tool instance with getTool for the inherited owner, computes its state,
         * and returns null instead of the state if the thread was interrupted meanwhile. Any
         * exception is logged with the tool name and rethrown unchanged.
         */
        @Override
        protected FlowState compute() throws Exception {
            FlowState state;
            try {
                AbstractFlowTool th = flowToolsService.getTool(owner, projectKey, tool, parsedData);
                state = th.getFlowState(parsedOptions);
                // Interruption is checked only after getFlowState returns, so a cancelled
                // computation still runs to the end and only its result is dropped.
                if (isInterrupted()) {
                    logger.warn("Flow State computation has been interrupted");
                    return null;
                }
                return state;
            } catch (Exception e) {
                logger.warn("Unexpected exception occurred while computing state of tool " + tool);
                throw e;
            }
        }

        /**
         * Labels the future with an action id and a display name; no other payload fields are set.
         */
        @Override
        public FuturePayload getPayload() {
            FuturePayload fp = new FuturePayload();
            fp.action = "flow_tool_compute_state";
            fp.displayName = "Compute flow tool state";
            return fp;
        }
    }

    /**
     * The first transaction only resolves the user; checkAndGetToolHandlerAs then opens a second
     * one that authenticates again and checks READ_CONF before the active handler is cast to
     * FlowTool.
     */
    @AuditedCall({"msgType", "flow-consistency-check-update", "projectKey", "${projectKey}"})
    @RequestMapping("/api/flow/tools/start-update")
    public void startUpdate(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String tool,
            @RequestParam String updateOptions) throws Exception {
        AuthCtx u = null;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
        }
        // Parsed before the permission check, so malformed updateOptions fail even for users
        // without access.
        JsonObject options = JSON.parse(updateOptions, JsonObject.class);
        FlowTool th = checkAndGetToolHandlerAs(req, projectKey, FlowTool.class, ProjectLevelPrivilegeType.READ_CONF);

        // Replies with the update future the tool returns, not with a flow state.
        writeJSON(resp , th.getUpdateFuture(u, options));
    }

    /**
     * Makes the session with toolId the active one and replies with the updated session list.
     */
    @AuditNotNeeded
    @RequestMapping("/api/flow/tools/set-active")
    public void setActiveTool(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String toolId) throws Exception {
        AuthCtx u = null;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        AbstractFlowTool.UserSessionsInProject ret = flowToolsService.switchTo(u, projectKey, toolId);
        writeJSON(resp, ret);
    }

    /**
     * Resets the caller's active tool for the project through the service and replies with the
     * updated sessions.
     */
    @AuditNotNeeded
    @RequestMapping("/api/flow/tools/set-default-active")
    public void setDefaultActive(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey) throws Exception {
        AuthCtx u = null;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        AbstractFlowTool.UserSessionsInProject ret = flowToolsService.setDefaultActive(u, projectKey);
        writeJSON(resp, ret);
    }

    /**
     * Sets the focused items on the active tool; the cast fails with ClassCastException when the
     * active handler is not a FlowView.
     */
    @AuditNotNeeded
    @RequestMapping("/api/flow/tools/set-focused")
    public void tagsSetFocused(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String focused,
            @RequestParam(required = false) String mode) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        FlowView view = (FlowView) flowToolsService.getActiveHandler(authCtx, projectKey);

        // focused must be a JSON array of strings; duplicates collapse in the HashSet, so
        // ["a","a","b"] becomes {a, b}.
        Set<String> focusedItems = JSON.parse(focused, new TypeToken<HashSet<String>>() {});
        // mode is optional and is passed through as null when absent.
        view.setFocus(focusedItems, mode);
        writeEmptyJSONObj(resp);
    }

    /**
     * Starts an AI explanation of the whole project after a READ_CONF check and returns the
     * service's future response directly as the body.
     */
    @AuditedCall({"msgType", "start-project-explanation", "projectKey", "${projectKey}"})
    @RequestMapping("/api/flow/ai-tools/start-project-explanation")
    @ResponseBody
    public FutureResponse<ExplainStuffFrontendResponse> startProjectExplanation(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String explanationOptions) throws Exception {
        final DSSAuthCtx user;
        try (Transaction ignored = transactionService.beginRead()) {
            // The cast assumes the resolved context is a DSSAuthCtx and throws ClassCastException
            // for any other AuthCtx kind; the same holds in the zone and dataset variants.
            user = (DSSAuthCtx) authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        return aiFlowExplanationService.startExplainingProject(user, projectKey, explanationOptions, false);
    }

    /**
     * Needs only an authenticated user, with no project check; the reply is an empty JSON object
     * whether or not the rating was forwarded.
     */
    @AuditedCall({"msgType", "log-rating", "isSuccess", "${isSuccess}",
            "feedback", "${feedback}",
            "featureRated", "${featureRated}",
            "requestId", "${requestId}"})
    @RequestMapping(value = "/api/flow/ai-tools/log-rating", method = RequestMethod.POST)
    public void sendRating(HttpServletRequest req, HttpServletResponse resp,
                           @RequestParam Boolean isSuccess,
                           @RequestParam String feedback,
                           @RequestParam String featureRated,
                           @RequestParam String requestId) throws IOException {
        try (Transaction ignored = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }
        // Only these three feature names are forwarded, for example "semanticSearch"; any other
        // name is logged at debug level and dropped.
        if (Set.of("generateSteps", "semanticSearch", "text2dsschart").contains(featureRated)) {
            // The current licensing status is read per call and sent along with the rating.
            LicensingStatus licensingStatus = licenseStatusService.getLicensingStatus();

            AIFeaturesUtil.sendRating(isSuccess, feedback, requestId, featureRated, licensingStatus);
        } else {
            logger.debug("Ignoring feature ratting for " + featureRated);
        }
        writeJSON(resp, new JsonObject());
    }

    /**
     * Same flow as the project explanation, scoped to one flow zone identified by zoneId.
     */
    @AuditedCall({"msgType", "start-flow-zone-explanation", "projectKey", "${projectKey}",
            "zoneId", "${zoneId}"})
    @RequestMapping("/api/flow/ai-tools/start-flow-zone-explanation")
    @ResponseBody
    public FutureResponse<ExplainStuffFrontendResponse> startFlowExplanation(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String zoneId,
            @RequestParam String explanationOptions) throws Exception {
        final DSSAuthCtx user;
        try (Transaction ignored = transactionService.beginRead()) {
            user = (DSSAuthCtx) authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        return aiFlowExplanationService.startExplainingFlowZone(user, projectKey, zoneId, explanationOptions, false);
    }

    /**
     * Authorizes on the dataset object instead of the project configuration: the user needs some
     * read permission covering this dataset, as hasAnyReadPermissionRegardlessOfContext decides,
     * and no READ_CONF check is made.
     */
    @AuditedCall({"msgType", "start-dataset-explanation", "projectKey", "${projectKey}",
            "datasetName", "${datasetName}"})
    @RequestMapping("/api/flow/ai-tools/start-dataset-explanation")
    @ResponseBody
    public FutureResponse<ExplainDatasetFrontendResponse> startDatasetExplanation(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String datasetName,
            @RequestParam String explanationOptions) throws Exception {
        final DSSAuthCtx user;
        final Dataset dataset;
        try (Transaction ignored = transactionService.beginRead()) {
            user = (DSSAuthCtx) authService.getMandatoryUser(req);
            if (!projectsService.hasAnyReadPermissionRegardlessOfContext(user, projectKey, TaggableType.DATASET, datasetName)) {
                throw new DKUSecurityException("You may not read this dataset");
            }
            // The dataset is loaded while the read transaction is still open, and that loaded
            // object, not its name, is handed to the explanation service.
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
        }
        return aiDatasetExplanationService.startExplainingDataset(user, dataset, explanationOptions, false);
    }

    /**
     * Conversation plus its current plan; plan is null for Coask keys and when the store has no
     * current plan.
     */
    @UIModel
    public static class CobuildConversationWithPlanResponse {
        public CobuildConversationRecord conversation;
        public @Nullable CobuildPlan plan;

        public CobuildConversationWithPlanResponse(CobuildConversationRecord conversation, @Nullable CobuildPlan plan) {
            this.conversation = conversation;
            this.plan = plan;
        }
    }

    /**
     * Returns one conversation with its plan. The order is: scope checks, recovery of interrupted
     * PDF summaries for Coask keys, reading the record, ownership check, then filling hasActiveRun
     * and building the frontend copy.
     */
    @AuditedCall({"msgType", "get-cobuild-conversation", "projectKey", "${projectKey}", "conversationId", "${conversationId}"})
    @RequestMapping(value = "/api/flow/ai-tools/cobuild-conversation", method = RequestMethod.GET)
    @ResponseBody
    public CobuildConversationWithPlanResponse getCobuildConversation(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String conversationId) throws Exception {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = getCobuildConversationAuthCtx(req, projectKey);
        }
        if (CobuildConversationScope.isCoaskProjectKey(projectKey)) {
            // Runs before the record is read, so any changes it stores are included in the
            // returned conversation.
            coaskConversationSummaryService.recoverInterruptedSummaries(authCtx, projectKey, conversationId);
        }
        CobuildConversationRecord conversation = conversationUIStoreService.getConversationUnsafe(projectKey, conversationId);
        String authIdentifier = authCtx.getIdentifier();
        // Lenient owner check: it is skipped when either the stored owner or the caller's
        // identifier is null, and it throws only when both are present and differ, e.g. owner "u1"
        // with caller "u2".
        if (conversation.ownerLogin != null && authIdentifier != null && !conversation.ownerLogin.equals(authIdentifier)) {
            throw new DKUSecurityException("You may not access another user's conversation");
        }
        // Set before conversationForFrontend so the deep copy carries the live run status.
        conversation.hasActiveRun = cobuildRuntimeService.hasActiveRun(conversationId);
        // Plans exist only outside Coask scope, so the plan store is not queried for Coask keys.
        return new CobuildConversationWithPlanResponse(
                conversationForFrontend(conversation, projectKey, conversationId),
                CobuildConversationScope.isCoaskProjectKey(projectKey)
                        ? null
                        : cobuildPlanStoreService.getCurrentPlan(authCtx, projectKey, conversationId).orElse(null));
    }

    @AuditedCall({"msgType", "amend-cobuild-plan", "projectKey", "${projectKey}", "conversationId", "${conversationId}", "frontendId", "${frontendId}"})
    @RequestMapping(value = "/api/flow/ai-tools/cobuild-conversation/amend-plan", method = RequestMethod.POST)
    public void amendCobuildPlan(HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String conversationId,
            @RequestParam String frontendId) throws Exception {
        // The checks follow the scope that the key encodes, as for the other plan endpoints.
        AuthCtx authCtx;
        // Scope checks come first; the scope guard and the ownership check follow outside the
        // transaction.
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = getCobuildConversationAuthCtx(req, projectKey);
        }
        // Rejects Coask keys, since plans are not offered in that scope; discard and approve apply
        // the same guard.
        checkIsNotCoaskProjectKey(projectKey);
        // Ownership is checked before the plan lifecycle service is called, so another user's plan
        // is never amended from here.
        ensureConversationOwner(projectKey, conversationId, authCtx);
        planLifecycleService.amendPlan(authCtx, projectKey, conversationId, frontendId);
        writeEmptyJSONObj(resp);
    }

    @AuditedCall({"msgType", "drop-cobuild-plan", "projectKey", "${projectKey}", "conversationId", "${conversationId}", "frontendId", "${frontendId}"})
    @RequestMapping(value = "/api/flow/ai-tools/cobuild-conversation/discard-plan", method = RequestMethod.POST)
    public void discardCobuildPlan(HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String conversationId,
            @RequestParam String frontendId) throws Exception {
        // Mirrors amendCobuildPlan: scope checks, Coask rejection and ownership check, then the
        // plan is discarded.
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = getCobuildConversationAuthCtx(req, projectKey);
        }
        checkIsNotCoaskProjectKey(projectKey);
        ensureConversationOwner(projectKey, conversationId, authCtx);
        planLifecycleService.discardPlan(authCtx, projectKey, conversationId, frontendId);
        writeEmptyJSONObj(resp);
    }

    @AuditedCall({"msgType", "approve-cobuild-plan", "projectKey", "${projectKey}", "conversationId", "${conversationId}", "frontendId", "${frontendId}"})
    @RequestMapping(value = "/api/flow/ai-tools/cobuild-conversation/approve-plan", method = RequestMethod.POST)
    public void approveCobuildPlan(HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String conversationId,
            @RequestParam CobuildSettings.IntelligenceLevel intelligenceLevel,
            @RequestParam String frontendId) throws Exception {
        // Same guard sequence as amend and discard; approving also starts a run at the requested
        // intelligence level.
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = getCobuildConversationAuthCtx(req, projectKey);
        }
        checkIsNotCoaskProjectKey(projectKey);
        ensureConversationOwner(projectKey, conversationId, authCtx);
        // The run id is minted here and handed to the lifecycle service, so the approval and the
        // run it starts share one identifier.
        String runId = CobuildRuntimeService.newRunId();
        planLifecycleService.approvePlan(authCtx, projectKey, conversationId, runId, intelligenceLevel, frontendId, false);
        writeEmptyJSONObj(resp);
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/flow/ai-tools/coask-chart-export", method = RequestMethod.GET)
    @ResponseBody
    public CoaskChartExportPage getCoaskChartExportPage(HttpServletRequest req,
            @RequestParam String ticket) throws Exception {
        // Needs only an authenticated user and no project key; the service resolves everything
        // from the ticket and the caller's context.
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return coaskConversationChartExportService.getChartExportPage(authCtx, ticket);
    }

    @AuditedCall({"msgType", "export-coask-conversation-chart", "projectKey", "${projectKey}",
            "conversationId", "${conversationId}", "messageId", "${messageId}"})
    @RequestMapping(value = "/api/flow/ai-tools/coask-conversation/charts/export", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<ExportResult> exportCoaskConversationChart(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String conversationId,
            @RequestParam String messageId) throws Exception {
        // Ownership and message lookup are left to the export service, which receives the caller's
        // context; the body is the service's future of ExportResult.
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = getCobuildConversationAuthCtx(req, projectKey);
        }
        return coaskConversationChartExportService.exportChart(authCtx, projectKey, conversationId, messageId);
    }

    @AuditedCall({"msgType", "download-coask-conversation-chart", "projectKey", "${projectKey}", "exportId", "${exportId}"})
    @RequestMapping(value = "/api/flow/ai-tools/coask-conversation/charts/content", method = RequestMethod.GET)
    public void downloadCoaskConversationChart(HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String exportId) throws Exception {
        // Streams one exported PNG as an attachment, then has the service clean up the export.
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = getCobuildConversationAuthCtx(req, projectKey);
        }
        File chart = null;
        try {
            // If getExportFile throws, chart stays null and the finally block skips clean.
            chart = coaskConversationChartExportService.getExportFile(authCtx, projectKey, exportId);
            resp.setContentType("image/png");
            // The Content-Length comes from the file on disk, so it matches the bytes streamed
            // below.
            resp.setContentLengthLong(chart.length());
            // Carriage returns, line feeds and double quotes are stripped so the name cannot break
            // the quoted header value; a name a"b.png is sent as ab.png.
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + chart.getName().replaceAll("[\\r\\n\\\"]", "") + "\"");
            try (InputStream input = Files.newInputStream(chart.toPath())) {
                input.transferTo(resp.getOutputStream());
            }
        } finally {
            // Runs after every attempt that obtained the file, whether streaming succeeded or not.
            if (chart != null) {
                coaskConversationChartExportService.clean(projectKey, exportId);
            }
        }
    }

    @AuditedCall({"msgType", "generate-coask-conversation-pdf-summary", "projectKey", "${projectKey}",
            "conversationId", "${conversationId}", "retrySummaryId", "${summaryId}"})
    @RequestMapping(value = "/api/flow/ai-tools/coask-conversation/summaries/generate", method = RequestMethod.POST)
    @ResponseBody
    public CobuildConversationRecord.CoaskPdfSummary generateCoaskConversationPdfSummary(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String conversationId,
            @RequestParam(required = false) String summaryId) throws Exception {
        // Both guards run before authentication: a non-Coask key or disabled graphics exports fail
        // without resolving the user.
        checkIsCoaskProjectKey(projectKey);
        checkGraphicsExportsEnabled();
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = getCobuildConversationAuthCtx(req, projectKey);
        }
        CobuildConversationRecord conversation = conversationUIStoreService.getConversationUnsafe(projectKey, conversationId);
        // Stricter than the lenient check used elsewhere: StringUtils.equals treats null as a
        // value, so a record with a null owner and a caller with identifier "u1" is refused here.
        if (!StringUtils.equals(authCtx.getIdentifier(), conversation.ownerLogin)) {
            throw new DKUSecurityException("You may not generate a summary for another user's conversation");
        }
        // summaryId is optional; the audit entry records it as retrySummaryId.
        return coaskConversationSummaryService.generate(authCtx, projectKey, conversationId, summaryId);
    }

    @AuditedCall({"msgType", "download-coask-conversation-pdf-summary", "projectKey", "${projectKey}",
            "conversationId", "${conversationId}", "summaryId", "${summaryId}"})
    @RequestMapping(value = "/api/flow/ai-tools/coask-conversation/summaries/content", method = RequestMethod.GET)
    public void downloadCoaskConversationPdfSummary(HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String conversationId,
            @RequestParam String summaryId) throws Exception {
        // Same guard order as generation: scope, graphics export setting, then authentication.
        checkIsCoaskProjectKey(projectKey);
        checkGraphicsExportsEnabled();
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = getCobuildConversationAuthCtx(req, projectKey);
        }
        CobuildConversationRecord conversation = conversationUIStoreService.getConversationUnsafe(projectKey, conversationId);
        // Shared conversations are readable by any caller who passed the scope checks; otherwise
        // only the owner can read.
        if (!canAccessCoaskConversationSummary(authCtx, conversation)) {
            throw new DKUSecurityException("You may not access another user's conversation");
        }
        // A null summary list and an unknown id both end in the same "not found" error;
        // Objects.equals also matches a null id against a null summaryId.
        CoaskPdfSummary summary = conversation.coaskPdfSummaries == null ? null :
                conversation.coaskPdfSummaries.stream().filter(candidate -> Objects.equals(candidate.id, summaryId)).findFirst().orElse(null);
        if (summary == null) {
            throw new IllegalArgumentException("Coask conversation summary not found");
        }
        resp.setContentType("application/pdf");
        // Same header sanitizing as the chart download; the disposition is inline and ".pdf" is
        // appended, so the name "Q3" is sent as Q3.pdf.
        String safeFilename = summary.documentName.replaceAll("[\\r\\n\\\"]", "");
        resp.setHeader("Content-Disposition", "inline; filename=\"" + safeFilename + ".pdf\"");
        // The length comes from the size stored in the record rather than from the stream, so it
        // must equal the stored file's byte count.
        resp.setContentLengthLong(summary.size);
        try (InputStream input = conversationUIStoreService.openCoaskPdfSummary(projectKey, conversationId, summaryId)) {
            input.transferTo(resp.getOutputStream());
        }
    }

    /**
     * Package-private and static so it can be tested without the controller. Grants access when
     * the conversation is shared or the identifiers are equal under StringUtils.equals, which also
     * counts two nulls as equal.
     */
    static boolean canAccessCoaskConversationSummary(AuthCtx authCtx, CobuildConversationRecord conversation) {
        return conversation.shared || StringUtils.equals(authCtx.getIdentifier(), conversation.ownerLogin);
    }

    private void checkGraphicsExportsEnabled() throws IOException {
        // Throws IllegalStateException rather than a security exception when exports are turned
        // off in the general settings.
        if (!generalSettingsDAO.getUnsafeAutoTXN().graphicsExportsEnabled) {
            throw new IllegalStateException("Graphics export feature is not enabled");
        }
    }

    @AuditedCall({"msgType", "retry-cobuild-conversation", "projectKey", "${projectKey}", "conversationId", "${conversationId}", "frontendId", "${frontendId}"})
    @RequestMapping(value = "/api/flow/ai-tools/cobuild-conversation/retry", method = RequestMethod.POST)
    public void retryCobuildConversation(HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String conversationId,
            @RequestParam CobuildSettings.IntelligenceLevel intelligenceLevel,
            @RequestParam String frontendId) throws Exception {
        // No scope guard here, so retry applies to Cobuild, Coask and Comira keys alike; only
        // ownership is checked before the failed run is retried.
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = getCobuildConversationAuthCtx(req, projectKey);
        }
        ensureConversationOwner(projectKey, conversationId, authCtx);
        cobuildRuntimeService.retryFailedRun(authCtx, projectKey, conversationId, intelligenceLevel, frontendId);
        writeEmptyJSONObj(resp);
    }

    /**
     * All three fields stay null when the user has no current conversation or the stored record is
     * missing or owned by someone else.
     */
    @UIModel
    public static class CobuildLatestConversationResponse {
        public @Nullable String conversationId;
        public @Nullable CobuildConversationRecord conversation;
        public @Nullable CobuildPlan plan;
    }

    /**
     * Echoes the id of the conversation that was marked shared.
     */
    @UIModel
    public static class ShareCobuildConversationResponse {
        public String conversationId;
    }

    /**
     * Read-only view of a shared conversation, with its title copied to the top level.
     */
    @UIModel
    public static class SharedCobuildConversationResponse {
        public String conversationId;
        public String title;
        public CobuildConversationRecord conversation;
    }

    /**
     * Id and content of the caller's new private copy of a shared conversation.
     */
    @UIModel
    public static class SharedCobuildConversationCopyResponse {
        public String conversationId;
        public CobuildConversationRecord conversation;
    }

    /**
     * One project object as returned by the Cobuild object listing, flattened from an
     * AccessibleObject.
     */
    @UIModel
    public record FlowAssistantTaggableObject(
            String name,
            String description,
            TaggableType type,
            String subtype,
            String projectKey,
            String smartName) {

        /**
         * The ten object types the listing asks for; the same set feeds TYPE_NAMES, so the filter
         * and the exported names stay in step.
         */
        public static final Set<TaggableType> TYPES = Set.of(
                TaggableType.DATASET,
                TaggableType.RECIPE,
                TaggableType.LABELING_TASK,
                TaggableType.SAVED_MODEL,
                TaggableType.MODEL_EVALUATION_STORE,
                TaggableType.RETRIEVABLE_KNOWLEDGE,
                TaggableType.MANAGED_FOLDER,
                TaggableType.STREAMING_ENDPOINT,
                TaggableType.FLOW_ZONE,
                TaggableType.SEMANTIC_MODEL);

        /**
         * Derived from TYPES; Set.of has no defined iteration order, so the order of this list can
         * vary between JVM runs.
         */
        @UIData
        public static final List<String> TYPE_NAMES = TYPES.stream().map(Enum::name).toList();

        /**
         * Maps id to name, label to description and smartId to smartName, and turns a null subtype
         * into an empty string. TaggableType.valueOf needs an exact constant name, so a type
         * "DATASET" maps to DATASET and an unknown name throws IllegalArgumentException.
         */
        private static FlowAssistantTaggableObject fromAccessibleObject(AccessibleObject object) {
            return new FlowAssistantTaggableObject(
                    object.id,
                    object.label,
                    TaggableType.valueOf(object.type),
                    object.subtype == null ? "" : object.subtype,
                    object.projectKey,
                    object.smartId);
        }
    }

    @AuditedCall({"msgType", "list-cobuild-project-objects", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/flow/ai-tools/cobuild-project-objects", method = RequestMethod.GET)
    @ResponseBody
    public List<FlowAssistantTaggableObject> listCobuildProjectObjects(HttpServletRequest req,
            @RequestParam String projectKey) throws Exception {
        // Unlike most handlers, the whole listing runs inside the read transaction, and the checks
        // are the ordinary-project ones whatever the key's scope.
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_DASHBOARDS);
            cobuildPermissionsService.checkCanUseCobuild(authCtx);
            // Asks only for objects of the TYPES kinds that the caller can read, in READ mode, and
            // converts each one.
            return accessibleObjectsService.listAccessibleObjectsUnsafe(authCtx, projectKey, FlowAssistantTaggableObject.TYPES,
                    SerializedProject.ReaderAuthorization.Mode.READ).stream()
                    .map(FlowAssistantTaggableObject::fromAccessibleObject)
                    .toList();
        }
    }

    @AuditedCall({"msgType", "get-current-cobuild-conversation", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/flow/ai-tools/cobuild-conversation/current", method = RequestMethod.GET)
    @ResponseBody
    public CobuildLatestConversationResponse getCurrentCobuildConversation(
            HttpServletRequest req,
            @RequestParam String projectKey) throws Exception {
        // Scope checks first, then the per-user current conversation pointer is looked up.
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = getCobuildConversationAuthCtx(req, projectKey);
        }
        CobuildLatestConversationResponse response = new CobuildLatestConversationResponse();
        String conversationId = conversationUIStoreService.getCurrentConversationIdForUser(authCtx, projectKey);
        if (conversationId != null) {
            CobuildConversationRecord conversation = conversationUIStoreService.getConversationUnsafe(projectKey, conversationId);
            // Exact identifier match, stricter than the lenient owner check; a missing or foreign
            // record yields an empty response rather than an error.
            if (conversation != null && authCtx.getIdentifier().equals(conversation.ownerLogin)) {
                conversation.hasActiveRun = cobuildRuntimeService.hasActiveRun(conversationId);
                response.conversationId = conversationId;
                response.conversation = conversationForFrontend(conversation, projectKey, conversationId);
                // Plan lookup is skipped for Coask keys, as in getCobuildConversation.
                response.plan = CobuildConversationScope.isCoaskProjectKey(projectKey)
                        ? null
                        : cobuildPlanStoreService.getCurrentPlan(authCtx, projectKey, conversationId).orElse(null);
            }
        }
        return response;
    }

    @AuditedCall({"msgType", "share-cobuild-conversation", "projectKey", "${projectKey}", "conversationId", "${conversationId}"})
    @RequestMapping(value = "/api/flow/ai-tools/cobuild-conversation/share", method = RequestMethod.POST)
    @ResponseBody
    public ShareCobuildConversationResponse shareCobuildConversation(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String conversationId) throws Exception {
        // Scope guard before authentication; sharing also needs the separate share permission,
        // checked inside the transaction.
        checkIsCoaskProjectKey(projectKey);
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = getCobuildConversationAuthCtx(req, projectKey);
            coaskPermissionsService.checkCanShareCoaskConversations(authCtx);
        }
        // Runs after the transaction has closed; the id is echoed back unchanged.
        conversationUIStoreService.markConversationShared(authCtx, projectKey, conversationId);
        ShareCobuildConversationResponse response = new ShareCobuildConversationResponse();
        response.conversationId = conversationId;
        return response;
    }

    @AuditedCall({"msgType", "get-shared-cobuild-conversation", "projectKey", "${projectKey}", "conversationId", "${conversationId}"})
    @RequestMapping(value = "/api/flow/ai-tools/cobuild-conversation/shared", method = RequestMethod.GET)
    @ResponseBody
    public SharedCobuildConversationResponse getSharedCobuildConversation(
            HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String conversationId) throws Exception {
        // The resolved context is not kept: access rests on the scope checks and on what
        // getSharedConversationSnapshot returns, and no owner comparison is made.
        checkIsCoaskProjectKey(projectKey);
        try (Transaction ignored = transactionService.beginRead()) {
            getCobuildConversationAuthCtx(req, projectKey);
        }
        CobuildConversationRecord conversation =
                conversationUIStoreService.getSharedConversationSnapshot(projectKey, conversationId);
        SharedCobuildConversationResponse response = new SharedCobuildConversationResponse();
        response.conversationId = conversationId;
        response.title = conversation.title;
        response.conversation = conversationForFrontend(conversation, projectKey, conversationId);
        return response;
    }

    @AuditedCall({"msgType", "copy-shared-cobuild-conversation", "projectKey", "${projectKey}", "conversationId", "${conversationId}"})
    @RequestMapping(value = "/api/flow/ai-tools/cobuild-conversation/shared/copy", method = RequestMethod.POST)
    @ResponseBody
    public SharedCobuildConversationCopyResponse copySharedCobuildConversation(
            HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String conversationId,
            @RequestParam(required = false) String andRollbackTo) throws Exception {
        checkIsCoaskProjectKey(projectKey);
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            // Scope checks only; the copy is made for the caller, who becomes its owner through
            // the store call.
            authCtx = getCobuildConversationAuthCtx(req, projectKey);
        }
        // Null means the UI store could not find the rollback target andRollbackTo; nothing else
        // is done in that case.
        String copiedConversationId = conversationUIStoreService.copySharedConversation(
                authCtx, projectKey, conversationId, andRollbackTo);
        if (copiedConversationId == null) {
            logger.error("Failed to copy and rollback shared conversation " + conversationId
                    + ": target message not found in UI store");
            throw new IllegalArgumentException("Invalid branch target: " + andRollbackTo);
        }
        // The runtime store must copy the same conversation under the new id; on failure the UI
        // copy just made is deleted so the two stores do not diverge.
        if (!runtimeStoreService.copySharedConversation(projectKey, copiedConversationId, andRollbackTo)) {
            logger.error("Failed to copy and rollback conversation " + conversationId
                    + ": target message not found in runtime store for copied conversation " + copiedConversationId);
            conversationUIStoreService.deleteConversation(authCtx, projectKey, copiedConversationId);
            throw new IllegalArgumentException("Invalid branch target: " + andRollbackTo);
        }
        CobuildConversationRecord copiedConversation =
                conversationUIStoreService.getConversationUnsafe(projectKey, copiedConversationId);
        // A freshly copied conversation is always reported as idle.
        copiedConversation.hasActiveRun = false;
        // The reply carries the new id, not the shared one, so the frontend switches to the copy.
        SharedCobuildConversationCopyResponse response = new SharedCobuildConversationCopyResponse();
        response.conversationId = copiedConversationId;
        response.conversation = conversationForFrontend(copiedConversation, projectKey, copiedConversationId);
        return response;
    }

    /**
     * Works on a deep copy so that removing the chart and insight artifacts and filling in pending
     * messages leaves the passed record untouched. Queued and steering messages are read live from
     * the runtime service for this project and conversation.
     */
    private CobuildConversationRecord conversationForFrontend(CobuildConversationRecord conversation, String projectKey, String conversationId) {
        CobuildConversationRecord copy = JSON.deepCopy(conversation);
        copy.chartArtifacts = null;
        copy.insightArtifacts = null;
        PendingMessagesUpdatedPayload pendingMessages = cobuildRuntimeService.getPendingMessages(projectKey, conversationId);
        copy.queuedMessages = pendingMessages.queuedMessages;
        copy.steeringMessages = pendingMessages.steeringMessages;
        return copy;
    }

    /**
     * Used by the pending-message endpoints: the ordinary-project checks are applied whatever the
     * key's scope, followed by the lenient owner check.
     */
    private AuthCtx getAuthorizedCobuildConversationUser(HttpServletRequest req, String projectKey, String conversationId)
            throws Exception {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_DASHBOARDS);
            cobuildPermissionsService.checkCanUseCobuild(authCtx);
        }
        // Read after the transaction closes, as in ensureConversationOwner.
        CobuildConversationRecord conversation = conversationUIStoreService.getConversationUnsafe(projectKey, conversationId);
        String authIdentifier = authCtx.getIdentifier();
        if (conversation.ownerLogin != null && authIdentifier != null && !conversation.ownerLogin.equals(authIdentifier)) {
            throw new DKUSecurityException("You may not modify another user's conversation");
        }
        return authCtx;
    }

    @AuditedCall({"msgType", "clear-current-conversation-id", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/flow/ai-tools/clear-current-conversation-id", method = RequestMethod.POST)
    public void clearCurrentCobuildConversation(HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey) throws Exception {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            // Clears only the caller's pointer for this project; the conversation itself is not
            // touched.
            authCtx = getCobuildConversationAuthCtx(req, projectKey);
        }
        conversationUIStoreService.clearCurrentConversationIdForUser(authCtx, projectKey);
        writeEmptyJSONObj(resp);
    }

    @AuditedCall({"msgType", "list-cobuild-conversations", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/flow/ai-tools/cobuild-conversations", method = RequestMethod.GET)
    @ResponseBody
    public List<CobuildConversationListItem> listCobuildConversations(HttpServletRequest req,
            @RequestParam String projectKey) throws Exception {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            // The listing is scoped by the store to the caller's context.
            authCtx = getCobuildConversationAuthCtx(req, projectKey);
        }
        return conversationUIStoreService.listConversationsForUser(authCtx, projectKey);
    }

    @AuditedCall({"msgType", "delete-cobuild-conversation", "projectKey", "${projectKey}", "conversationId", "${conversationId}"})
    @RequestMapping(value = "/api/flow/ai-tools/cobuild-conversation/delete", method = RequestMethod.POST)
    public void deleteCobuildConversation(HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String conversationId) throws Exception {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            // No ownership check in the controller; the store receives the caller's context along
            // with the id.
            authCtx = getCobuildConversationAuthCtx(req, projectKey);
        }
        conversationUIStoreService.deleteConversation(authCtx, projectKey, conversationId);
        writeEmptyJSONObj(resp);
    }

    @AuditedCall({"msgType", "rename-cobuild-conversation", "projectKey", "${projectKey}",
        "conversationId", "${conversationId}", "newName", "${newName}"})
    @RequestMapping(value = "/api/flow/ai-tools/cobuild-conversation/rename", method = RequestMethod.POST)
    public void renameCobuildConversation(HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String conversationId,
            @RequestParam String newName) throws Exception {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            // Same shape as delete: scope checks, then the store call with the caller's context.
            authCtx = getCobuildConversationAuthCtx(req, projectKey);
        }
        conversationUIStoreService.renameConversation(authCtx, projectKey, conversationId, newName);
        writeEmptyJSONObj(resp);
    }

    @AuditedCall({"msgType", "update-cobuild-chart-message-content", "projectKey", "${projectKey}",
            "conversationId", "${conversationId}", "messageId", "${messageId}"})
    @RequestMapping(value = "/api/flow/ai-tools/cobuild-conversation/chart-message-content", method = RequestMethod.POST)
    public void updateCobuildChartMessageContent(HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String conversationId,
            @RequestParam String messageId,
            @RequestParam JsonObject contentPatch) throws Exception {
        // Authentication, the update and the commit all run in one write transaction; if any step
        // throws, commit is skipped and the transaction closes without it.
        try (RWTransaction transaction = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = getCobuildConversationAuthCtx(req, projectKey);
            conversationUIStoreService.updateChartMessageContent(
                    authCtx, projectKey, conversationId, messageId, contentPatch);
            // The commit message records what changed; it is reached only after the update
            // returned normally.
            transaction.commit("Update Cobuild chart message content");
        }
        writeEmptyJSONObj(resp);
    }

    @AuditedCall({"msgType", "reset-cobuild-chart-message-chart-def", "projectKey", "${projectKey}",
            "conversationId", "${conversationId}", "messageId", "${messageId}"})
    @RequestMapping(value = "/api/flow/ai-tools/cobuild-conversation/chart-message-reset", method = RequestMethod.POST)
    public void resetCobuildChartMessageChartDef(HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String conversationId,
            @RequestParam String messageId) throws Exception {
        // Same write-transaction pattern as the content patch, restoring the chart definition of
        // one message.
        try (RWTransaction transaction = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = getCobuildConversationAuthCtx(req, projectKey);
            conversationUIStoreService.resetChartMessageChartDef(
                    authCtx, projectKey, conversationId, messageId);
            transaction.commit("Reset Cobuild chart message definition");
        }
        writeEmptyJSONObj(resp);
    }

    @AuditedCall({"msgType", "set-cobuild-conversation-pinned", "projectKey", "${projectKey}",
            "conversationId", "${conversationId}", "pinned", "${pinned}"})
    @RequestMapping(value = "/api/flow/ai-tools/cobuild-conversation/pin", method = RequestMethod.POST)
    public void setCobuildConversationPinned(HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String conversationId,
            @RequestParam boolean pinned) throws Exception {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            // Scope checks, then the store sets the pinned flag for the caller.
            authCtx = getCobuildConversationAuthCtx(req, projectKey);
        }
        conversationUIStoreService.setConversationPinned(authCtx, projectKey, conversationId, pinned);
        writeEmptyJSONObj(resp);
    }

    @AuditedCall({"msgType", "promote-cobuild-queued-message", "projectKey", "${projectKey}", "conversationId", "${conversationId}", "messageId", "${messageId}"})
    @RequestMapping(value = "/api/flow/ai-tools/cobuild-pending-messages/promote", method = RequestMethod.POST)
    @ResponseBody
    public PendingMessagesUpdatedPayload promoteCobuildQueuedMessage(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String conversationId,
            @RequestParam String messageId) throws Exception {
        // Authorizes with ordinary-project checks plus the lenient owner check before the queue is
        // touched, and returns the updated pending messages.
        AuthCtx authCtx = getAuthorizedCobuildConversationUser(req, projectKey, conversationId);
        return cobuildRuntimeService.promoteQueuedUserMessage(authCtx, projectKey, conversationId, messageId);
    }

    @AuditedCall({"msgType", "remove-cobuild-pending-message", "projectKey", "${projectKey}", "conversationId", "${conversationId}", "messageId", "${messageId}"})
    @RequestMapping(value = "/api/flow/ai-tools/cobuild-pending-messages/remove", method = RequestMethod.POST)
    @ResponseBody
    public PendingMessagesUpdatedPayload removeCobuildPendingMessage(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String conversationId,
            @RequestParam String messageId) throws Exception {
        AuthCtx authCtx = getAuthorizedCobuildConversationUser(req, projectKey, conversationId);
        // The remove and reorder calls take the identifier string rather than the whole context.
        return cobuildRuntimeService.removePendingUserMessage(projectKey, authCtx.getIdentifier(), conversationId, messageId);
    }

    @AuditedCall({"msgType", "reorder-cobuild-queued-messages", "projectKey", "${projectKey}", "conversationId", "${conversationId}"})
    @RequestMapping(value = "/api/flow/ai-tools/cobuild-pending-messages/reorder", method = RequestMethod.POST)
    @ResponseBody
    public PendingMessagesUpdatedPayload reorderCobuildQueuedMessages(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String conversationId,
            @RequestParam List<String> messageIds) throws Exception {
        AuthCtx authCtx = getAuthorizedCobuildConversationUser(req, projectKey, conversationId);
        // messageIds lists the queued messages in their new order.
        return cobuildRuntimeService.reorderQueuedUserMessages(projectKey, authCtx.getIdentifier(), conversationId, messageIds);
    }

    @RequestMapping(value = "/api/flow/ai-tools/pop-cobuild-wt1-events", method = RequestMethod.POST)
    public void popCobuildWt1Events(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Needs only an authenticated user; the batch is looked up through the user associated
        // with the context.
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);

        }

        writeJSON(resp, cobuildWt1EventsService.popBatchToSend(authCtx.getAssociatedDSSUser()));
    }

    /**
     * PROJECT is the only scope, so the switch in the setter has a single case.
     */
    @UIModel
    public enum CobuildToolPermissionScope {
        PROJECT
    }

    /**
     * ALLOW maps to a granted project permission and ASK to a revoked one.
     */
    @UIModel
    public enum CobuildToolPermissionScopeState {
        ASK, ALLOW
    }

    /**
     * State of one permission group for the project, with its localized tooltip.
     */
    @UIModel
    public static class CobuildToolPermissionScopeSettingsResponse {
        public String permissionGroup;
        public boolean allowForProject;
        public String tooltip;

        public CobuildToolPermissionScopeSettingsResponse(String permissionGroup, boolean allowForProject,
                String tooltip) {
            this.permissionGroup = permissionGroup;
            this.allowForProject = allowForProject;
            this.tooltip = tooltip;
        }
    }

    @UIModel
    public static class CobuildToolPermissionSettingsResponse {
        public List<CobuildToolPermissionScopeSettingsResponse> permissions;
    }

    /**
     * Lists every permission group available in the conversation's scope with its current
     * project-level grant and tooltip, after the scope checks and a lenient owner check.
     */
    @AuditedCall({"msgType", "get-cobuild-tool-permission-settings", "projectKey", "${projectKey}",
            "conversationId", "${conversationId}"})
    @RequestMapping(value = "/api/flow/ai-tools/cobuild-tool-permission-settings", method = RequestMethod.GET)
    @ResponseBody
    public CobuildToolPermissionSettingsResponse getCobuildToolPermissionSettings(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String conversationId) throws Exception {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = getCobuildConversationAuthCtx(req, projectKey);
        }
        CobuildConversationRecord conversation =
                conversationUIStoreService.getConversationUnsafe(projectKey, conversationId);
        String authIdentifier = authCtx.getIdentifier();
        if (conversation.ownerLogin != null
                && authIdentifier != null
                && !conversation.ownerLogin.equals(authIdentifier)) {
            throw new DKUSecurityException("You may not access another user's conversation");
        }
        CobuildToolPermissionSettingsResponse response = new CobuildToolPermissionSettingsResponse();
        // The groups come from the key's scope, so they match the set the setter accepts.
        response.permissions = CobuildPermissionGroups
                .groupsForConversationScope(projectKey).stream()
                .map(permissionGroup -> {
                    try {
                        boolean allowForProject =
                                cobuildToolPermissionService.isProjectToolPermissionAllowed(
                                        authCtx, projectKey, permissionGroup);
                        return new CobuildToolPermissionScopeSettingsResponse(
                                permissionGroup,
                                allowForProject,
                                cobuildToolPermissionService
                                        .getLocalizedPermissionTooltip(authCtx, permissionGroup));
                    } catch (Exception e) {
                        // Checked exceptions cannot leave the lambda, so they are wrapped; the
                        // first failing group aborts the whole listing.
                        throw new RuntimeException(e);
                    }
                })
                .toList();
        return response;
    }

    @AuditedCall({"msgType", "set-cobuild-tool-permission-scope-setting", "projectKey", "${projectKey}",
            "conversationId", "${conversationId}", "permissionGroup", "${permissionGroup}", "scope", "${scope}",
            "state", "${state}"})
    @RequestMapping(value = "/api/flow/ai-tools/cobuild-tool-permission-scope-setting", method = RequestMethod.POST)
    @ResponseBody
    public CobuildToolPermissionScopeSettingsResponse setCobuildToolPermissionScopeSetting(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String conversationId,
            @RequestParam String permissionGroup,
            @RequestParam CobuildToolPermissionScope scope,
            @RequestParam CobuildToolPermissionScopeState state) throws Exception {
        // Every step, from authentication to commit, runs inside one write transaction, and the
        // response is built before the try block closes it.
        try (RWTransaction transaction = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = getCobuildConversationAuthCtx(req, projectKey);
            ensureConversationOwner(projectKey, conversationId, authCtx);
            // Project-wide grants require a DSS project.
            if (CobuildConversationScope.isCoaskProjectKey(projectKey)) {
                throw new IllegalArgumentException(
                        "Project-wide Cobuild tool permissions are unavailable without a project context");
            }
            // Rejects groups that are not offered in this key's scope, before any grant is
            // changed.
            if (!CobuildPermissionGroups.groupsForConversationScope(projectKey)
                    .contains(permissionGroup)) {
                throw new IllegalArgumentException(
                        "Cobuild tool permission group is unavailable in this conversation scope");
            }
            // For example state ALLOW gives true and ASK gives false.
            boolean allowed = state == CobuildToolPermissionScopeState.ALLOW;
            switch (scope) {
            case PROJECT:
                cobuildToolPermissionService.updateProjectToolPermissionGrant(
                        authCtx, projectKey, permissionGroup, allowed);
                break;
            }
            // Read back from the service after the update, so the reply shows the effective value,
            // not just the requested one.
            boolean allowForProject =
                    cobuildToolPermissionService.isProjectToolPermissionAllowed(
                            authCtx, projectKey, permissionGroup);
            // The commit message names the change, e.g. "Set Cobuild tool permission scope setting
            // G PROJECT=ALLOW" for group G.
            transaction.commit(
                    "Set Cobuild tool permission scope setting "
                            + permissionGroup
                            + " "
                            + scope
                            + "="
                            + state);
            return new CobuildToolPermissionScopeSettingsResponse(
                    permissionGroup,
                    allowForProject,
                    cobuildToolPermissionService
                            .getLocalizedPermissionTooltip(authCtx, permissionGroup));
        }
    }

    /**
     * Needs WRITE_CONF; marks one recipe OK on the active schema propagation tool and replies with
     * its full state computed with null options.
     */
    @AuditNotNeeded
    @RequestMapping("/api/flow/tools/propagate-schema/mark-recipe-as-ok-forced")
    public void propagateSchemaMarkREcipeAsOK(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String recipeName) throws Exception {
        AuthCtx u = null;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }

        AbstractFlowTool th = flowToolsService.getActiveHandler(u, projectKey);
        // The cast throws ClassCastException when the active tool is not a PropagateSchemaTool;
        // the two sibling endpoints do the same.
        PropagateSchemaTool tth = (PropagateSchemaTool)th;
        tth.forceMarkRecipeOK(recipeName, false);

        writeJSON(resp, tth.getFlowState(null));
    }

    /**
     * Same WRITE_CONF check and cast as the forced variant; this one records the recipe as OK
     * after an update.
     */
    @AuditNotNeeded
    @RequestMapping("/api/flow/tools/propagate-schema/mark-recipe-as-ok-after-update")
    public void propagateSchemaMarkRecipeAsOKAfterUpdate(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String recipeName) throws Exception {
        AuthCtx u = null;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }

        AbstractFlowTool th = flowToolsService.getActiveHandler(u, projectKey);
        PropagateSchemaTool tth = (PropagateSchemaTool)th;
        tth.markRecipeAsOKAfterUpdate(recipeName);

        writeJSON(resp, tth.getFlowState(null));
    }

    /**
     * Flags a dataset on the active propagation tool as being rebuilt, then returns the refreshed
     * state.
     */
    @AuditNotNeeded
    @RequestMapping("/api/flow/tools/propagate-schema/mark-dataset-as-being-rebuilt")
    public void propagateSchemaMarkDatasetAsRebuilt(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String datasetName) throws Exception {
        AuthCtx u = null;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }

        AbstractFlowTool th = flowToolsService.getActiveHandler(u, projectKey);
        PropagateSchemaTool tth = (PropagateSchemaTool)th;
        tth.markDatasetAsBeingRebuilt(datasetName);

        writeJSON(resp, tth.getFlowState(null));
    }

    @AuditedCall({"msgType", "flow-consistency-check-node", "projectKey", "${projectKey}", "nodeId", "${nodeId}"})
    @RequestMapping("/api/flow/tools/propagate-schema/run-automatically")
    public void propagateAutomatically(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String datasetName,
            @RequestParam boolean rebuild,
            @RequestParam("recipeUpdateOptions")  String recipeUpdateOptionsStr,
            @RequestParam("partitionByDim") String partitionByDimStr,
            @RequestParam("partitionByComputable") String partitionByComputableStr,
            @RequestParam("excludedRecipes") String excludedRecipesStr,
            @RequestParam("markAsOkRecipes") String markAsOkRecipesStr) throws Exception {

        // All five JSON parameters are parsed before authentication, so a malformed one fails
        // before the permission check.
        JsonObject recipeUpdateOptions = JSON.parse(recipeUpdateOptionsStr, JsonObject.class);
        List<PartitionDef> partitionByDim = JSON.parse(partitionByDimStr, new TypeToken<List<PartitionDef>>() {});
        List<PartitionDef> partitionByComputable =  JSON.parse(partitionByComputableStr, new TypeToken<List<PartitionDef>>() {});
        Set<String> excludedRecipes = JSON.parse(excludedRecipesStr, new TypeToken<Set<String>>() {});
        Set<String> markAsOkRecipes = JSON.parse(markAsOkRecipesStr, new TypeToken<Set<String>>() {});

        AuthCtx u = null;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }
        // Built per request from one dataset location and does not use the session's active tool;
        // rebuild is forwarded when the propagation starts.
        AutoSchemaPropagation propagation = new AutoSchemaPropagation(u, projectKey, Lists.newArrayList(new AnyLoc(projectKey, datasetName)), recipeUpdateOptions,
                excludedRecipes, partitionByDim, partitionByComputable, markAsOkRecipes);

        // The reply is whatever propagateAsync returns for the chosen rebuild flag.
        writeJSON(resp, propagation.propagateAsync(rebuild));
    }


    @AuditNotNeeded
    @RequestMapping("/api/flow/tools/check-consistency/mark-as-ok")
    public void checkConsistencyMarkAsOK(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String nodeIds) throws Exception {
        // Requires only READ_CONF and a ConsistencyTool as the active handler; the node ids are a
        // JSON string array.
        ConsistencyTool tth = checkAndGetToolHandlerAs(req, projectKey, ConsistencyTool.class, ProjectLevelPrivilegeType.READ_CONF);
        Set<String> ids = JSON.parse(nodeIds, new TypeToken<HashSet<String>>() {});
        tth.forceMarkOK(ids);
        writeJSON(resp, tth.getFlowState(null));
    }

    @AuditedCall({"msgType", "flow-consistency-check-node", "projectKey", "${projectKey}", "nodeId", "${nodeId}"})
    @RequestMapping("/api/flow/tools/check-consistency/recheck")
    public void checkConsistencyRecheckNode(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String nodeIds) throws Exception {
        // Same lookup as mark-as-ok; the named nodes are checked again and the refreshed state is
        // returned.
        ConsistencyTool tth = checkAndGetToolHandlerAs(req, projectKey, ConsistencyTool.class, ProjectLevelPrivilegeType.READ_CONF);
        Set<String> ids = JSON.parse(nodeIds, new TypeToken<HashSet<String>>() {});
        tth.recheck(ids);
        writeJSON(resp, tth.getFlowState(null));
    }

    /**
     * Lenient ownership check shared by the plan endpoints, retry and the permission setter; it
     * passes when either side's login is null and throws only on two differing values.
     */
    private void ensureConversationOwner(String projectKey, String conversationId, AuthCtx authCtx)
            throws Exception {
        CobuildConversationRecord conversation = conversationUIStoreService.getConversationUnsafe(projectKey, conversationId);
        String authIdentifier = authCtx.getIdentifier();
        if (conversation.ownerLogin != null && authIdentifier != null && !conversation.ownerLogin.equals(authIdentifier)) {
            throw new DKUSecurityException("You may not modify another user's conversation");
        }
    }

    /**
     * Authenticates, checks the given privilege and casts the active handler in one step;
     * Class.cast throws ClassCastException for a handler of another type and lets null through.
     */
    private <T extends AbstractFlowTool> T checkAndGetToolHandlerAs(HttpServletRequest req, String projectKey, Class<T> clazz, ProjectLevelPrivilegeType perm) throws Exception {
        AuthCtx u;
        try (Transaction ignored = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, perm);
        }
        return clazz.cast(flowToolsService.getActiveHandler(u, projectKey));
    }
}
