/*
 * Exposes Cobuild conversations as a blocking HTTP API with three endpoints: create a conversation
 * id, post a user message, and answer a pending delete confirmation. Every endpoint first runs
 * checkReadAccess, and the message and confirmation endpoints also check that the caller owns the
 * conversation. Each of those two persists a conversation event, then hands a sender to
 * waitForResponse. That method subscribes to the "cobuild-stream-update" channel, runs the sender,
 * and blocks until a terminal payload for the conversation arrives or the timeout passes.
 * toAssistantResponse turns that payload into the JSON body; a tool permission request is denied
 * at once and reported as an error, since no endpoint here can answer it.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.ProjectFlowGraph;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.CobuildObjectsDeletionConfirmationService;
import com.daltetra.dip.server.cobuild.CobuildPermissionsService;
import com.daltetra.dip.server.cobuild.CobuildRunStateManager;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionService;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.cobuild.runtime.CobuildRuntimeService;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;
import com.daltetra.dip.server.notifications.frontend.cobuild.CobuildFrontendPayload;
import com.daltetra.dip.server.notifications.frontend.cobuild.UiContext;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Public API controller for Cobuild.
 * <p>Each HTTP request blocks until the agent produces a terminal response
 * (assistant message, delete confirmation request, permission request, or error).</p>
 */
@Controller
@RequestMapping("/publicapi/projects/{projectKey}/cobuild")
public class PublicAPICobuildController extends PublicAPIControllerBase {
    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.publicapi");
    /**
     * Upper bound on how long one request thread blocks in waitForResponse; on expiry the active
     * run is cancelled and the request fails.
     */
    private static final int RESPONSE_TIMEOUT_MINUTES = 30;

    // Used to authenticate using the public API key
    @Autowired private MetaAuthService authService;

    @Autowired private IPermissionsService permissionsService;
    @Autowired private CobuildPermissionsService cobuildPermissionsService;
    @Autowired private TransactionService transactionService;
    @Autowired private CobuildConversationUIStoreService conversationUIStoreService;
    @Autowired private CobuildRunStateManager runStateManager;
    @Autowired private CobuildObjectsDeletionConfirmationService objectsDeletionConfirmationService;
    @Autowired private CobuildToolPermissionService toolPermissionService;
    @Autowired private PubSubService pubSubService;
    @Autowired private CobuildRuntimeService cobuildRuntimeService;
    @Autowired private FlowGraphService flowGraphService;

    // ---- Request / response types ----

    public static class StartConversationRequest {}

    public static class StartConversationResponse {
        public String conversationId;

        public StartConversationResponse(String conversationId) {
            this.conversationId = conversationId;
        }
    }

    public static class SendMessageRequest {
        public String message;
        public boolean allowEditProject;
        /**
         * Starts as an empty list; sendMessage rejects a null value, and createUiContext later
         * fills in zoneId and name on these same node objects before passing them to the agent.
         */
        List<UiContext.FlowNode> selectedObjects = new ArrayList<>();
    }

    public static class DeleteConfirmationResponseRequest {
        public String choice;
        public List<TaggableObjectsDeletionService.DeletionRequestItem> options;
    }

    /**
     * Body returned by the message and confirmation endpoints; error is true for the "error" and
     * "unknown" types and false otherwise.
     */
    public static class ConversationResponse {
        public String type;       // "assistant_message", "delete_confirmation_request", "error", "unknown"
        public String message;
        public boolean error;

        public ConversationResponse(String type, String message, boolean error) {
            this.type = type;
            this.message = message;
            this.error = error;
        }
    }

    /**
     * Returned when the agent pauses to ask for deletion approval; the caller echoes
     * confirmationId in the confirmation endpoint's path to resume the run.
     */
    public static class DeleteConfirmationRequestResponse extends ConversationResponse {
        public String confirmationId;
        public List<TaggableObjectsService.TaggableObjectRefWithName> objectsToDelete;
        public TaggableObjectsDeletionService.DeletionImpact deletionImpacts;

        public DeleteConfirmationRequestResponse(String confirmationId,
                                                 List<TaggableObjectsService.TaggableObjectRefWithName> objectsToDelete,
                                                 TaggableObjectsDeletionService.DeletionImpact deletionImpacts) {
            // The type is fixed and no message is set, because the useful content is in the
            // confirmation id, the objects and their deletion impacts.
            super("delete_confirmation_request", null, false);
            this.confirmationId = confirmationId;
            this.objectsToDelete = objectsToDelete;
            this.deletionImpacts = deletionImpacts;
        }
    }

    // ---- Endpoints ----

    @RequestMapping(value = "/conversations", method = RequestMethod.POST)
    @ResponseBody
    public void createConversation(HttpServletRequest req, HttpServletResponse resp,
                                   @PathVariable String projectKey) throws Exception {
        // The returned context is also stored with the new conversation, which is what
        // checkConversationOwnership later compares callers against.
        DSSAuthCtx authCtx = checkReadAccess(req, projectKey);
        // Parsed just to check that the body is valid JSON
        StartConversationRequest body = JSON.parse(
            new String(getRequestBodyData(req)), StartConversationRequest .class
        );
        checkNotNull(body, "body is required");
        // A fresh random id per call, so two creations never share a conversation even with
        // identical bodies.
        String conversationId = UUID.randomUUID().toString();
        conversationUIStoreService.initializeConversation(projectKey, conversationId, authCtx);
        writeJSON(resp, new StartConversationResponse(conversationId));
    }

    @RequestMapping(value = "/conversations/{conversationId}/messages", method = RequestMethod.POST)
    @ResponseBody
    public void sendMessage(HttpServletRequest req, HttpServletResponse resp,
                            @PathVariable String projectKey,
                            @PathVariable String conversationId) throws Exception {
        DSSAuthCtx authCtx = checkReadAccess(req, projectKey);
        // Ownership is checked before the body is read, so a caller who does not own the
        // conversation is refused whatever they send.
        checkConversationOwnership(authCtx, projectKey, conversationId);

        SendMessageRequest body = JSON.parse(
            new String(getRequestBodyData(req)), SendMessageRequest.class
        );
        // Both a missing body and a blank message give the same error text to the caller.
        checkNotNull(body, "message is required");
        checkNotBlank(body.message, "message is required");
        checkNotNull(body.selectedObjects, "selectedObjects must not be null");

        // The response is written only after the agent reaches a terminal payload, so this call
        // can take up to RESPONSE_TIMEOUT_MINUTES.
        writeJSON(resp, sendMessageAndWait(authCtx, projectKey, conversationId,
            body.message, body.selectedObjects, body.allowEditProject));
    }

    /**
     * Delete confirmation endpoint.
     * When a message causes Cobuild to delete objects, the response from the
     * messages endpoint above includes a "confirmationId" field.
     * This endpoint receives the user's answer (APPROVE or CANCEL).
     * And blocks until agent's next terminal response.
     */
    @RequestMapping(value = "/conversations/{conversationId}/confirmation/{confirmationId}", method = RequestMethod.POST)
    @ResponseBody
    public void answerConfirmation(HttpServletRequest req, HttpServletResponse resp,
                                   @PathVariable String projectKey,
                                   @PathVariable String conversationId,
                                   @PathVariable String confirmationId) throws Exception {
        DSSAuthCtx authCtx = checkReadAccess(req, projectKey);
        DeleteConfirmationResponseRequest body = JSON.parse(
            new String(getRequestBodyData(req)), DeleteConfirmationResponseRequest.class
        );

        checkConversationOwnership(authCtx, projectKey, conversationId);

        checkNotNull(body, "body is required");
        checkNotBlank(body.choice, "choice is required");

        // The match is exact and case-sensitive: "approve" or "Cancel" are rejected here rather
        // than passed to the deletion service.
        if (!"APPROVE".equals(body.choice) && !"CANCEL".equals(body.choice)) {
            throw new IllegalArgumentException("choice must be either APPROVE or CANCEL");
        }

        CobuildObjectsDeletionConfirmationService.PendingConfirmation confirmation =
            objectsDeletionConfirmationService.getConfirmation(confirmationId);
        // An unknown id and an already resolved one both end up here, provided the service no
        // longer returns resolved confirmations.
        if (confirmation == null) {
            throw new IllegalArgumentException("No pending confirmation found for confirmationId=" + confirmationId);
        }
        // Stops a caller who owns one conversation from resolving a confirmation raised in another
        // conversation by pairing their own conversation id with a foreign confirmationId.
        if (!confirmation.executionContext().conversationId().equals(conversationId)) {
            throw new IllegalArgumentException("No pending confirmationId=" + confirmationId + " for conversationId=" + conversationId);
        }

        // Re-registers the run that asked for confirmation under this conversation before it
        // resumes; a confirmation without a run id skips this step.
        if (confirmation.executionContext().runId() != null) {
            runStateManager.registerRun(conversationId, confirmation.executionContext().runId());
        }

        writeJSON(resp, sendDeleteConfirmationAndWait(authCtx, projectKey, confirmation, body));
    }

    // ---- Internal: send message and wait for agent response ----

    private ConversationResponse sendMessageAndWait(
            DSSAuthCtx authCtx, String projectKey, String conversationId, String message,
            List<UiContext.FlowNode> selectedObjects, boolean allowEditProject) throws Exception {
        // Each message gets its own run id, which scopes both the run registration and the
        // optional edit_project grant to this single turn.
        String runId = UUID.randomUUID().toString();
        UiContext uiContext = createUiContext(projectKey, selectedObjects);

        CobuildFrontendPayload.UserMessagePayload payload = new CobuildFrontendPayload.UserMessagePayload();
        payload.runId = runId;
        payload.message = message;
        payload.uiContext = uiContext;
        CobuildConversationRecord.Event.UserMessageEvent event =
            new CobuildConversationRecord.Event.UserMessageEvent(payload);

        // Registered before the turn starts, so the run is known to the state manager by the time
        // the runtime begins publishing events for it.
        runStateManager.registerRun(conversationId, runId);

        // Without this grant, an editing tool call in this turn raises a tool permission request,
        // which toAssistantResponse denies and turns into an error telling the caller to resend
        // with allow_edit_project.
        if (allowEditProject) {
            conversationUIStoreService.grantPromptToolPermission(
                    projectKey, conversationId, runId, "edit_project");
        }

        // A failure to store the user event only loses it from the conversation history; it is
        // logged and the turn still runs.
        try {
            conversationUIStoreService.appendEvent(projectKey, conversationId, authCtx, event, null);
        } catch (Exception e) {
            logger.warn("Failed to persist user event for conversationId=" + conversationId, e);
        }

        // The sender only starts the turn asynchronously; the answer comes back through the
        // pub/sub listener set up inside waitForResponse.
        return waitForResponse(projectKey, conversationId, authCtx,
            () -> cobuildRuntimeService.runTurnAsync(authCtx, projectKey, conversationId, runId, message, uiContext, null));
    }

    /**
     * Builds the context the agent sees: the project key, the selected flow nodes enriched with
     * zone and display name, and a fixed router state marking the request as coming from the
     * public API.
     */
    private UiContext createUiContext(String projectKey, List<UiContext.FlowNode> selectedObjects) throws IOException {
        UiContext uiContext = new UiContext();
        uiContext.projectKey = projectKey;
        // With no selected objects the flow graph is not loaded at all, and the empty list is
        // still set on the context.
        if (!selectedObjects.isEmpty()) {
            ProjectFlowGraph projectGraph;
            // The graph is read under a read transaction that closes right after; the lookups
            // below use the already loaded graph object.
            try (Transaction ignored = transactionService.beginRead()) {
                projectGraph = flowGraphService.getProjectGraphUnsafe(projectKey);
            }
            selectedObjects.forEach(node -> {
                // node.type must spell a TaggableType constant exactly, since enum valueOf throws
                // IllegalArgumentException for any other string, failing the whole request.
                ITaggingService.TaggableType type = ITaggingService.TaggableType.valueOf(node.type);
                SmartObjectRef ref = SmartObjectRef.fromSmartName(type, node.id);
                // Zone ids are only filled in when the project uses zones; an object the graph
                // places in no zone is reported as being in the default zone.
                if (projectGraph.hasZones) {
                    Zone zone = projectGraph.getZone(ref);
                    node.zoneId = zone != null ? zone.getId() : Zone.DEFAULT_ZONE.getId();
                }

                String objectId;
                // Datasets, recipes and streaming endpoints are named by the object id from the
                // parsed reference; the other listed types look up the object in the graph and use
                // its display name.
                switch (type) {
                    case DATASET, RECIPE, STREAMING_ENDPOINT ->
                        objectId = ref.objectId;

                    case MANAGED_FOLDER ->
                        objectId = projectGraph.getFolder(projectKey, node.id).getManagedFolder().getDisplayName();

                    case SAVED_MODEL ->
                        objectId = projectGraph.getModel(projectKey, node.id).getSavedModel().getDisplayName();

                    case RETRIEVABLE_KNOWLEDGE ->
                        objectId = projectGraph.getRetrievableKnowledge(projectKey, node.id).getRetrievableKnowledge().getDisplayName();

                    case MODEL_EVALUATION_STORE ->
                        objectId = projectGraph.getEvaluationStore(projectKey, node.id).getModelEvaluationStore().getDisplayName();

                    case LABELING_TASK ->
                        objectId = projectGraph.getLabelingTask(projectKey, node.id).getLabelingTask().getDisplayName();

                    case FLOW_ZONE ->
                        objectId = projectGraph.getFlowZone(node.id).getZone().getDisplayName();

                    // Any other type keeps an empty name instead of failing, so new taggable types
                    // pass through with only their id and type.
                    default ->
                        objectId = "";
                }
                node.name = objectId;
            });
        }
        uiContext.selectedFlowNodes = selectedObjects;
        uiContext.routerState = new UiContext.RouterState();
        // The route name is plain text telling the agent there is no UI page behind this request,
        // and parameters is an empty map rather than null.
        uiContext.routerState.routeName = "Not using the UI, but querying through the public API";
        uiContext.routerState.parameters = new HashMap<>();
        return uiContext;
    }

    // ---- Internal: send delete confirmation and wait for next response ----

    private ConversationResponse sendDeleteConfirmationAndWait(
            AuthCtx authCtx, String projectKey,
            CobuildObjectsDeletionConfirmationService.PendingConfirmation confirmation,
            DeleteConfirmationResponseRequest body) throws Exception {
        // Persist the confirmation response event
        CobuildConversationRecord.Event.DeleteConfirmationResponseEvent event =
            new CobuildConversationRecord.Event.DeleteConfirmationResponseEvent();
        // The choice is recorded before the confirmation is resolved, so the history shows the
        // answer ahead of whatever the resumed run produces.
        event.choice = body.choice;
        // Taken from the confirmation rather than the path; answerConfirmation has already checked
        // that the two are equal.
        String conversationId = confirmation.executionContext().conversationId();
        // As with user messages, a storage failure is logged and does not block resolving the
        // confirmation.
        try {
            conversationUIStoreService.appendEvent(projectKey, conversationId, authCtx, event, null);
        } catch (Exception e) {
            logger.warn("Failed to persist delete confirmation response event for conversationId=" + conversationId, e);
        }

        return waitForResponse(projectKey, conversationId, authCtx,
            () -> {
                CobuildObjectsDeletionConfirmationService.ConfirmationResponse response =
                    new CobuildObjectsDeletionConfirmationService.ConfirmationResponse(
                        confirmation.confirmationId(), body.choice, body.options
                    );
                // Resolving happens inside the sender, after waitForResponse has subscribed, so
                // the payload the resumed run publishes cannot be missed.
                boolean resolved = objectsDeletionConfirmationService.resolve(confirmation.confirmationId(), response);
                if (!resolved) {
                    // Thrown from sender.run, this propagates out of waitForResponse after the
                    // finally block unsubscribes the listener.
                    throw new IllegalArgumentException(
                        "No pending delete confirmation request found for conversationId=" + conversationId
                    );
                }
            });
    }

    // ---- Internal: subscribe, send, block, return ----

    private ConversationResponse waitForResponse(
            String projectKey, String conversationId, AuthCtx authCtx, Runnable sender) throws Exception {
        // Completed by the listener with the first terminal payload; later completions are ignored
        // by CompletableFuture, so only the first terminal payload is used.
        CompletableFuture<CobuildBackendToFrontendPayload> future = new CompletableFuture<>();

        DSSEventListener<CobuildStreamUpdateEvent> listener = event -> {
            // The channel carries updates for every conversation, so events for other
            // conversations are dropped here.
            if (!conversationId.equals(event.getConversationId())) {
                return;
            }
            CobuildBackendToFrontendPayload payload = event.getPayload();
            // Intermediate payloads such as streamed progress are skipped; only the four types
            // accepted by isTerminalPayload end the wait.
            if (isTerminalPayload(payload)) {
                future.complete(payload);
            }
        };

        // Subscribing before sender.run matters: a terminal payload published while the turn is
        // being started would be lost if the listener were registered afterwards.
        pubSubService.subscribe("cobuild-stream-update", listener);
        try {
            sender.run();
            // Blocks this request thread for up to RESPONSE_TIMEOUT_MINUTES; the listener runs on
            // whatever thread publishes the event.
            CobuildBackendToFrontendPayload payload = future.get(RESPONSE_TIMEOUT_MINUTES, TimeUnit.MINUTES);
            return toAssistantResponse(projectKey, conversationId, authCtx, payload);
        } catch (TimeoutException e) {
            // On timeout the run for this conversation is cancelled so it does not keep working
            // after the caller has been told it failed.
            cobuildRuntimeService.cancelActiveRun(conversationId, true);
            if (!future.isDone()) {
                future.cancel(true);
            }
            throw new RuntimeException("Cobuild response timed out after " + RESPONSE_TIMEOUT_MINUTES + " minutes for conversationId=" + conversationId);
        } finally {
            // Runs on every path, including timeouts and exceptions thrown by the sender, so no
            // listener is left subscribed to the channel.
            pubSubService.unsubscribe("cobuild-stream-update", listener);
        }
    }

    /**
     * Decides which payloads end a blocking request; it must stay in step with the instanceof
     * branches of toAssistantResponse, which has a matching case for each of these four types.
     */
    private static boolean isTerminalPayload(CobuildBackendToFrontendPayload payload) {
        return payload instanceof CobuildBackendToFrontendPayload.AssistantMessagePayload
            || payload instanceof CobuildBackendToFrontendPayload.DeleteConfirmationRequestPayload
            || payload instanceof CobuildBackendToFrontendPayload.ToolPermissionRequestPayload
            || payload instanceof CobuildBackendToFrontendPayload.ErrorPayload;
    }

    private ConversationResponse toAssistantResponse(
            String projectKey, String conversationId, AuthCtx authCtx,
            CobuildBackendToFrontendPayload payload) {
        if (payload instanceof CobuildBackendToFrontendPayload.AssistantMessagePayload msg) {
            return new ConversationResponse("assistant_message", msg.message, false);
        }
        // The confirmation id is passed back so the caller can resume the run through the
        // confirmation endpoint.
        if (payload instanceof CobuildBackendToFrontendPayload.DeleteConfirmationRequestPayload confirmation) {
            return new DeleteConfirmationRequestResponse(
                confirmation.confirmationId,
                confirmation.objectsToDelete,
                confirmation.deletionImpacts
            );
        }
        // The run is waiting on a permission decision that no endpoint here can send, so it is
        // denied at once and the caller gets an error explaining how to resend.
        if (payload instanceof CobuildBackendToFrontendPayload.ToolPermissionRequestPayload permission) {
            denyPendingPermissionRequest(projectKey, conversationId, authCtx, permission.permissionId);
            return new ConversationResponse("error", buildMissingPermissionMessage(permission), true);
        }
        if (payload instanceof CobuildBackendToFrontendPayload.ErrorPayload error) {
            return new ConversationResponse("error", error.message, true);
        }
        // Fallback for a payload of a type without its own branch above; it reports an error with
        // no message.
        return new ConversationResponse("unknown", null, true);
    }

    /**
     * Persists the deny event for the conversation history, then applies the decision so the
     * waiting tool call gets its answer.
     */
    private void denyPendingPermissionRequest(
            String projectKey, String conversationId, AuthCtx authCtx, String permissionId) {
        CobuildToolPermissionService.DecisionChoice choice = CobuildToolPermissionService.DecisionChoice.DENY;
        try {
            CobuildConversationRecord.Event.ToolPermissionResponseEvent event =
                new CobuildConversationRecord.Event.ToolPermissionResponseEvent(permissionId, choice, null);
            conversationUIStoreService.appendEvent(projectKey, conversationId, authCtx, event, null);
        } catch (Exception e) {
            logger.warn("Failed to persist permission deny event for conversationId=" + conversationId, e);
        }
        toolPermissionService.applyUserDecision(
            permissionId,
            new CobuildToolPermissionService.PermissionDecision(permissionId, choice)
        );
    }

    private static String buildMissingPermissionMessage(
            CobuildBackendToFrontendPayload.ToolPermissionRequestPayload permission) {
        // When the request names no permission group the message leaves it out; otherwise the
        // group is appended after a colon.
        if (permission.permissionGroup == null) {
            return "Missing required Cobuild tool permission. "
                + "Re-send the message with allow_edit_project=True to allow Cobuild "
                + "to create and edit objects for that message.";
        }
        return "Missing required Cobuild tool permission: " + permission.permissionGroup + ". "
            + "Re-send the message with allow_edit_project=True to allow Cobuild "
            + "to create and edit objects for that message.";
    }

    /**
     * Runs inside a read transaction: resolves the caller from the request's ticket or key,
     * requires READ_CONF on the project, checks Cobuild use is allowed, and requires a DSSAuthCtx
     * for the later calls.
     */
    private DSSAuthCtx checkReadAccess(HttpServletRequest req, String projectKey) throws Exception {
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                Privileges.ProjectLevelPrivilegeType.READ_CONF);
            cobuildPermissionsService.checkCanUseCobuild(authCtx);
            // The pattern match both checks the context's type and binds it as ctx, so the
            // returned value is the same object already checked above.
            if (!(authCtx instanceof DSSAuthCtx ctx)) {
                throw new IllegalStateException("Expected DSSAuthCtx, got " + authCtx.getClass().getName());
            }
            return ctx;
        }
    }

    /**
     * A conversation whose ownerLogin is null can be used by any caller who passed
     * checkReadAccess; otherwise the caller's identifier must equal the owner login exactly.
     */
    private void checkConversationOwnership(AuthCtx authCtx, String projectKey, String conversationId) throws Exception {
        CobuildConversationRecord conversation =
            conversationUIStoreService.getConversationUnsafe(projectKey, conversationId);
        if (conversation.ownerLogin != null && !conversation.ownerLogin.equals(authCtx.getIdentifier())) {
            throw new DKUSecurityException("You may not access another user's conversation");
        }
    }
}
