/*
 * Base for public API controllers that run a Cobuild conversation turn and block until it settles.
 * Each send method first records the caller's event in the conversation store. It then hands a
 * trigger to waitForResponse, which subscribes a conversation-filtered listener to
 * "cobuild-stream-update" before firing the trigger and waits up to 30 minutes for a terminal
 * payload. The listener keeps the latest plan update it sees, so the returned response carries
 * that plan. Tool permission requests cannot be answered through this API, so they are denied on
 * the spot and reported as errors naming the request flag to resend with.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.ProjectFlowGraph;
import com.daltetra.dip.exceptions.APIIllegalArgumentException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.cobuild.CobuildAskQuestionToUserService;
import com.daltetra.dip.server.cobuild.CobuildConversationMode;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.CobuildObjectsDeletionConfirmationService;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildPermissionsService;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionService;
import com.daltetra.dip.server.cobuild.planning.CobuildPlan;
import com.daltetra.dip.server.cobuild.planning.CobuildPlanLifecycleService;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.cobuild.runtime.CobuildRunExecutionContext;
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
import com.daltetra.dip.utils.ExceptionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Subclasses get the shared send-and-wait flow, the payload-to-response mapping and an ownership
 * check for conversations.
 */
public abstract class PublicAPICobuildControllerBase extends PublicAPIControllerBase {

    /**
     * Upper bound for one blocking wait in waitForResponse; when it expires the active run is
     * cancelled and a RuntimeException is thrown.
     */
    private static final int RESPONSE_TIMEOUT_MINUTES = 30;
    
    @Autowired protected MetaAuthService authService;
    @Autowired protected IPermissionsService permissionsService;
    @Autowired protected CobuildPermissionsService cobuildPermissionsService;
    @Autowired protected TransactionService transactionService;
    @Autowired protected CobuildConversationUIStoreService conversationUIStoreService;
    @Autowired protected CobuildPlanLifecycleService planLifecycleService;
    @Autowired protected CobuildAskQuestionToUserService askQuestionToUserService;
    @Autowired protected CobuildObjectsDeletionConfirmationService objectsDeletionConfirmationService;
    @Autowired protected CobuildToolPermissionService toolPermissionService;
    /**
     * Delivers the stream update events that WaitForResponseListener consumes.
     */
    @Autowired protected PubSubService pubSubService;
    /**
     * Starts a conversation turn and cancels the active run when a wait times out.
     */
    @Autowired protected CobuildRuntimeService cobuildRuntimeService;
    @Autowired protected FlowGraphService flowGraphService;
    
    // public API objects
    
    public static class StartConversationRequest {
    }

    /**
     * Body of a send-message call; its fields flow into sendMessageAndWait.
     */
    public static class SendMessageRequest {
        public String message;
        /**
         * When true, "edit_project" is granted for this run before the turn starts.
         */
        public boolean allowEditProject;
        /**
         * Each entry is a managed folder id, and each one gets its own folder-content grant for
         * the run.
         */
        public List<String> allowEditManagedFolderContents = new ArrayList<>();
        public GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings.IntelligenceLevel intelligenceLevel;
        /**
         * Defaults to BUILD when the caller leaves it out.
         */
        public CobuildConversationMode conversationMode = CobuildConversationMode.BUILD;
        /**
         * Flow nodes the message refers to; createUiContext fills in their names and zones in
         * place.
         */
        List<UiContext.FlowNode> selectedObjects = new ArrayList<>();
    }

    public static class ApprovePlanRequest {
        public GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings.IntelligenceLevel intelligenceLevel;
        public boolean allowEditProject = false;
        public List<String> allowEditManagedFolderContents = new ArrayList<>();
    }

    /**
     * Caller's answer to a pending delete confirmation; choice and options are forwarded as they
     * are to the confirmation service.
     */
    public static class DeleteConfirmationAnswerRequest {
        public CobuildFrontendPayload.ConfirmationChoice choice;
        public List<TaggableObjectsDeletionService.DeletionRequestItem> options;
    }

    /**
     * Caller's answer to a pending question; the selected objects are turned into a fresh
     * UiContext that travels with the answer.
     */
    public static class QuestionResponseRequest {
        public boolean rejected;
        public List<String> answers = new ArrayList<>();
        public boolean usedCustomAnswer;
        List<UiContext.FlowNode> selectedObjects = new ArrayList<>();
    }
    
    /**
     * Uniform reply of the blocking calls. type is one of "assistant_message", "error", "unknown",
     * "delete_confirmation_request" or "ask_question_to_user_request", and error is true for the
     * last two kinds built in toAssistantResponse. updatedPlan stays null unless a plan update
     * arrived during the wait.
     */
    public static class ConversationResponse {
        public String type;
        public String message;
        public boolean error;
        @Nullable
        public CobuildPlan updatedPlan;

        public ConversationResponse(String type, String message, boolean error, @Nullable CobuildPlan updatedPlan) {
            this.type = type;
            this.message = message;
            this.error = error;
            this.updatedPlan = updatedPlan;
        }
    }

    /**
     * Returned when the turn stops on a delete confirmation; the caller answers it using
     * confirmationId.
     */
    public static class DeleteConfirmationResponse extends ConversationResponse {
        public String confirmationId;
        public List<TaggableObjectsService.TaggableObjectRefWithName> objectsToDelete;
        public TaggableObjectsDeletionService.DeletionImpact deletionImpacts;
        public DeleteConfirmationResponse(String confirmationId, List<TaggableObjectsService.TaggableObjectRefWithName> objectsToDelete, TaggableObjectsDeletionService.DeletionImpact deletionImpacts, @Nullable CobuildPlan updatedPlan) {
            super("delete_confirmation_request", null, false, updatedPlan);
            this.confirmationId = confirmationId;
            this.objectsToDelete = objectsToDelete;
            this.deletionImpacts = deletionImpacts;
        }
    }

    /**
     * Returned when the turn stops on a question to the user; the payload's question fields are
     * copied across.
     */
    public static class QuestionRequestResponse extends ConversationResponse {
        public String questionId;
        public String title;
        public List<String> predefinedAnswers;
        public boolean allowCustomAnswer;
        public boolean allowMultipleAnswers;
        public boolean selectFirstAnswerByDefault;
        public QuestionRequestResponse(CobuildBackendToFrontendPayload.AskQuestionToUserRequestPayload payload, @Nullable CobuildPlan updatedPlan) {
            super("ask_question_to_user_request", null, false, updatedPlan);
            this.questionId = payload.questionId;
            this.title = payload.title;
            this.predefinedAnswers = payload.predefinedAnswers;
            this.allowCustomAnswer = payload.allowCustomAnswer;
            this.allowMultipleAnswers = payload.allowMultipleAnswers;
            this.selectFirstAnswerByDefault = payload.selectFirstAnswerByDefault;
        }
    }

    /**
     * Carries the id of a conversation back to the caller.
     */
    public static class StartConversationResponse {
        public String conversationId;

        public StartConversationResponse(String conversationId) {
            this.conversationId = conversationId;
        }
    }
    
    /**
     * Pairs the payload that ended a wait with the last plan seen before it, or null when none was
     * seen.
     */
    private record WaitForResponseResult(CobuildBackendToFrontendPayload payload, @Nullable CobuildPlan updatedPlan) {
    }

    /**
     * Collects stream updates for one conversation and completes its future on the first terminal
     * payload.
     */
    private static final class WaitForResponseListener implements DSSEventListener<CobuildStreamUpdateEvent> {
        private final String conversationId;
        /**
         * Completed at most once; later terminal payloads call complete on a finished future,
         * which has no effect.
         */
        private final CompletableFuture<WaitForResponseResult> future = new CompletableFuture<>();
        @Nullable
        private CobuildPlan updatedPlan;

        private WaitForResponseListener(String conversationId) {
            this.conversationId = conversationId;
        }

        @Override
        public synchronized void on(CobuildStreamUpdateEvent event) {
            // The subscription covers the whole topic, so events from other conversations are
            // dropped here.
            if (!conversationId.equals(event.getConversationId())) {
                return;
            }
            CobuildBackendToFrontendPayload payload = event.getPayload();
            // The plan is stored before the terminal check, so a payload that ends the wait still
            // carries every earlier plan update.
            if (payload instanceof CobuildBackendToFrontendPayload.PlanUpdatedPayload planUpdatedPayload) {
                updatedPlan = planUpdatedPayload.plan;
            }
            if (isTerminalPayload(payload)) {
                future.complete(new WaitForResponseResult(payload, updatedPlan));
            }
        }
    }

    /**
     * The permission grants and the persisted user event come before the run is triggered, so tool
     * calls in this turn already see the grants. The method then blocks in waitForResponse until
     * the turn settles.
     */
    protected ConversationResponse sendMessageAndWait(
        DSSAuthCtx authCtx,
        String projectKey,
        String conversationId,
        String runId,
        String message,
        CobuildConversationMode conversationMode,
        List<UiContext.FlowNode> selectedObjects,
        boolean allowEditProject,
        List<String> allowEditManagedFolderContents,
        GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings.IntelligenceLevel intelligenceLevel
    ) throws Exception {
        // Built once and used both for the persisted message and for the run context.
        UiContext uiContext = createUiContext(projectKey, selectedObjects);
        CobuildFrontendPayload.UserMessagePayload payload = new CobuildFrontendPayload.UserMessagePayload();
        payload.runId = runId;
        // A random id per message; the same id is passed to runTurnAsync so the turn is linked to
        // this message.
        payload.messageId = UUID.randomUUID().toString();
        payload.message = message;
        payload.conversationMode = conversationMode;
        payload.uiContext = uiContext;
        payload.intelligenceLevel = intelligenceLevel;

        CobuildConversationRecord.Event.UserMessageEvent userMessageEvent = new CobuildConversationRecord.Event.UserMessageEvent(payload);
        // Grants are scoped to this conversation and runId, so they cover only this message's run.
        if (allowEditProject) {
            conversationUIStoreService.grantPromptOrConversationToolPermission(
                projectKey,
                conversationId,
                runId,
                "edit_project"
            );
        }
        // A null list is tolerated and simply grants no folder permissions.
        if (allowEditManagedFolderContents != null) {
            for (String folderId : allowEditManagedFolderContents) {
                // Example: folders "f1" and "f2" lead to two separate grants, each built from its
                // own folder id.
                conversationUIStoreService.grantPromptOrConversationToolPermission(
                    projectKey,
                    conversationId,
                    runId,
                    CobuildPermissionGroups.editManagedFolderContentPermissionDefinitionGrant(folderId)
                );
            }
        }
        // A failure to persist is only logged; the turn still runs and the caller still gets a
        // reply.
        try {
            conversationUIStoreService.appendEvent(projectKey, conversationId, authCtx, userMessageEvent, null);
        } catch (Exception e) {
            logger.warn("Failed to persist user event for conversationId=" + conversationId, e);
        }
        CobuildRunExecutionContext context = new CobuildRunExecutionContext(
            authCtx,
            projectKey,
            conversationId,
            runId,
            conversationMode,
            intelligenceLevel,
            uiContext,
            null,
            true,
            null,
            null
        );
        // The turn is started inside waitForResponse, after the listener is subscribed, so its
        // early events cannot be missed.
        return waitForResponse(projectKey, conversationId, authCtx, () -> cobuildRuntimeService.runTurnAsync(context, payload.messageId, message));
    }
    
    /**
     * Builds the UI context the assistant sees. It fills each selected node's display name, and
     * its zone when the project uses zones, by reading the project flow graph.
     */
    protected UiContext createUiContext(String projectKey, List<UiContext.FlowNode> selectedObjects) throws IOException {
        UiContext uiContext = new UiContext();
        uiContext.projectKey = projectKey;
        // With no selection the flow graph is never read.
        if (!selectedObjects.isEmpty()) {
            ProjectFlowGraph projectGraph;
            // The graph is fetched inside a read transaction and then used after the transaction
            // has closed.
            try (Transaction ignored = transactionService.beginRead()) {
                projectGraph = flowGraphService.getProjectGraphUnsafe(projectKey);
            }
            selectedObjects.forEach(node -> {
                // valueOf throws IllegalArgumentException for a type string that is not a
                // TaggableType constant.
                ITaggingService.TaggableType type = ITaggingService.TaggableType.valueOf(node.type);
                SmartObjectRef ref = SmartObjectRef.fromSmartName(type, node.id);
                if (projectGraph.hasZones) {
                    Zone zone = projectGraph.getZone(ref);
                    // Objects with no zone in a zoned project are put in "default"; without zones,
                    // zoneId is left untouched.
                    node.zoneId = zone != null ? zone.getId() : "default";
                }
                // Datasets, recipes and streaming endpoints are named by the object id from the
                // smart-name reference. The other listed types use the display name from the
                // graph, and any unlisted type gets an empty name.
                String objectId = switch (type) {
                    case DATASET, RECIPE, STREAMING_ENDPOINT -> ref.objectId;
                    case MANAGED_FOLDER -> projectGraph.getFolder(projectKey, node.id).getManagedFolder().getDisplayName();
                    case SAVED_MODEL -> projectGraph.getModel(projectKey, node.id).getSavedModel().getDisplayName();
                    case RETRIEVABLE_KNOWLEDGE -> projectGraph.getRetrievableKnowledge(projectKey, node.id).getRetrievableKnowledge().getDisplayName();
                    case MODEL_EVALUATION_STORE -> projectGraph.getEvaluationStore(projectKey, node.id).getModelEvaluationStore().getDisplayName();
                    case LABELING_TASK -> projectGraph.getLabelingTask(projectKey, node.id).getLabelingTask().getDisplayName();
                    case FLOW_ZONE -> projectGraph.getFlowZone(node.id).getZone().getDisplayName();
                    default -> "";
                };
                node.name = objectId;
            });
        }
        // The caller's list is updated in place and becomes the context's selection.
        uiContext.selectedFlowNodes = selectedObjects;
        uiContext.routerState = new UiContext.RouterState();
        // A fixed route label, since no UI page is behind the request.
        uiContext.routerState.routeName = "Not using the UI, but querying through the public API";
        uiContext.routerState.parameters = new HashMap<>();
        return uiContext;
    }

    /**
     * Records the caller's choice, then resolves the pending confirmation inside waitForResponse
     * so the run it unblocks is already observed.
     */
    protected ConversationResponse sendDeleteConfirmationAndWait(
        AuthCtx authCtx,
        String projectKey,
        CobuildObjectsDeletionConfirmationService.PendingConfirmation confirmation,
        DeleteConfirmationAnswerRequest body
    ) throws Exception {
        CobuildFrontendPayload.ConfirmationChoice choice = body.choice;
        CobuildConversationRecord.Event.DeleteConfirmationResponseEvent event = new CobuildConversationRecord.Event.DeleteConfirmationResponseEvent();
        event.choice = choice;
        event.confirmationId = confirmation.confirmationId();
        // The conversation comes from the pending confirmation's own context, not from the
        // request.
        String conversationId = confirmation.executionContext().conversationId();
        try {
            conversationUIStoreService.appendEvent(projectKey, conversationId, authCtx, event, null);
        } catch (Exception e) {
            logger.warn("Failed to persist delete confirmation response event for conversationId=" + conversationId, e);
        }
        return waitForResponse(projectKey, conversationId, authCtx, () -> {
            // body.options is forwarded as it is and may be null if the caller omitted it.
            CobuildObjectsDeletionConfirmationService.ConfirmationResponse response = new CobuildObjectsDeletionConfirmationService.ConfirmationResponse(confirmation.confirmationId(), choice, body.options);
            boolean resolved = objectsDeletionConfirmationService.resolve(
                conversationId,
                confirmation.confirmationId(),
                response
            );
            // When nothing is pending, the exception escapes through waitForResponse without
            // waiting, and the listener is still unsubscribed in its finally block.
            if (!resolved) {
                throw new APIIllegalArgumentException(
                    PublicAPICodes.ERR_PUBLICAPI_INVALID_STATE,
                    "No pending delete confirmation request found for conversationId=" + conversationId
                );
            }
        });
    }

    /**
     * Same flow as the delete confirmation, but the answer also carries a UI context rebuilt from
     * the caller's current selection.
     */
    protected ConversationResponse sendQuestionResponseAndWait(
        AuthCtx authCtx,
        String projectKey,
        CobuildAskQuestionToUserService.PendingQuestion question,
        QuestionResponseRequest body
    ) throws Exception {
        // Built before the event is appended, so an unknown node type fails the call before
        // anything is persisted.
        UiContext uiContext = createUiContext(projectKey, body.selectedObjects);
        CobuildConversationRecord.Event.AskQuestionToUserResponseEvent event = new CobuildConversationRecord.Event.AskQuestionToUserResponseEvent();
        event.questionId = question.questionId();
        event.rejected = body.rejected;
        event.answers = body.answers;
        event.usedCustomAnswer = body.usedCustomAnswer;
        String conversationId = question.executionContext().conversationId();
        try {
            // As elsewhere, a persistence failure is logged and the answer is still delivered.
            conversationUIStoreService.appendEvent(projectKey, conversationId, authCtx, event, null);
        } catch (Exception e) {
            logger.warn("Failed to persist question response event for conversationId=" + conversationId, e);
        }
        return waitForResponse(projectKey, conversationId, authCtx, () -> {
            CobuildAskQuestionToUserService.QuestionResponse response = new CobuildAskQuestionToUserService.QuestionResponse(
                question.questionId(),
                body.rejected,
                body.answers,
                body.usedCustomAnswer,
                uiContext
            );
            // resolve returning false means no question with this id is pending for the
            // conversation.
            boolean resolved = askQuestionToUserService.resolve(conversationId, question.questionId(), response);
            if (!resolved) {
                throw new APIIllegalArgumentException(
                    PublicAPICodes.ERR_PUBLICAPI_INVALID_STATE,
                    "No pending question request found for conversationId=" + conversationId
                );
            }
        });
    }
    
    // General helpers

    protected ConversationResponse waitForResponse(String projectKey, String conversationId, AuthCtx authCtx, ExceptionUtils.ThrowingRunnable<Exception> sender) throws Exception {
        // Subscribe, trigger, then wait. The listener must be registered before sender runs, or
        // terminal events that arrive quickly would be lost.
        WaitForResponseListener listener = new WaitForResponseListener(conversationId);
        pubSubService.subscribe("cobuild-stream-update", listener);
        try {
            sender.run();
            // Blocks the request thread for up to the timeout; exceptions thrown by sender leave
            // before this wait begins.
            WaitForResponseResult result = listener.future.get(RESPONSE_TIMEOUT_MINUTES, TimeUnit.MINUTES);
            return toAssistantResponse(projectKey, conversationId, authCtx, result);
        } catch (TimeoutException e) {
            // On timeout the run is cancelled so it does not keep working for a caller that has
            // given up.
            cobuildRuntimeService.cancelActiveRun(conversationId, true);
            if (!listener.future.isDone()) {
                // The future is cancelled only if it is still pending, which keeps a result that
                // completed just after the timeout from being overwritten.
                listener.future.cancel(true);
            }
            throw new RuntimeException("Cobuild response timed out after " + RESPONSE_TIMEOUT_MINUTES + " minutes for conversationId=" + conversationId);
        } finally {
            // Runs on every path, including timeouts and sender exceptions, so listeners never
            // pile up on the topic.
            pubSubService.unsubscribe("cobuild-stream-update", listener);
        }
    }

    /**
     * Intermediate assistant messages with isFinalMessage false are not terminal, so streaming
     * chunks do not end the wait; a plan update alone is not terminal either.
     */
    protected static boolean isTerminalPayload(CobuildBackendToFrontendPayload payload) {
        return (payload instanceof CobuildBackendToFrontendPayload.AssistantMessagePayload assistantMessage && assistantMessage.isFinalMessage)
            || payload instanceof CobuildBackendToFrontendPayload.AskQuestionToUserRequestPayload
            || payload instanceof CobuildBackendToFrontendPayload.DeleteConfirmationRequestPayload
            || payload instanceof CobuildBackendToFrontendPayload.ToolPermissionRequestPayload
            || payload instanceof CobuildBackendToFrontendPayload.ErrorPayload;
    }

    /**
     * Each terminal payload type has its own branch; "unknown" is returned only for a payload that
     * matches none of them.
     */
    protected ConversationResponse toAssistantResponse(String projectKey, String conversationId, AuthCtx authCtx, WaitForResponseResult result) {
        CobuildBackendToFrontendPayload payload = result.payload;
        CobuildPlan updatedPlan = result.updatedPlan;
        // Only final assistant messages reach this point, because non-final ones never complete
        // the future.
        if (payload instanceof CobuildBackendToFrontendPayload.AssistantMessagePayload msg) {
            return new ConversationResponse("assistant_message", msg.message, false, updatedPlan);
        }
        if (payload instanceof CobuildBackendToFrontendPayload.AskQuestionToUserRequestPayload question) {
            return new QuestionRequestResponse(question, updatedPlan);
        }
        if (payload instanceof CobuildBackendToFrontendPayload.DeleteConfirmationRequestPayload confirmation) {
            return new DeleteConfirmationResponse(confirmation.confirmationId, confirmation.objectsToDelete, confirmation.deletionImpacts, updatedPlan);
        }
        if (payload instanceof CobuildBackendToFrontendPayload.ToolPermissionRequestPayload permission) {
            // The request is denied so the run can continue. If it was no longer pending, the
            // caller gets a generic error instead of the resend hint.
            if (!denyPendingPermissionRequest(projectKey, conversationId, authCtx, permission.permissionId)) {
                return new ConversationResponse("error", "The Cobuild tool permission request is no longer pending.", true, updatedPlan);
            }
            return new ConversationResponse("error", buildMissingPermissionMessage(permission), true, updatedPlan);
        }
        if (payload instanceof CobuildBackendToFrontendPayload.ErrorPayload error) {
            return new ConversationResponse("error", error.message, true, updatedPlan);
        }
        return new ConversationResponse("unknown", null, true, updatedPlan);
    }

    /**
     * Returns false without writing anything when the request is not pending. Otherwise it logs
     * the deny in the conversation and returns whether the runtime accepted the decision.
     */
    protected boolean denyPendingPermissionRequest(String projectKey, String conversationId, AuthCtx authCtx, String permissionId) {
        CobuildToolPermissionService.DecisionChoice choice = CobuildToolPermissionService.DecisionChoice.DENY;
        if (!toolPermissionService.hasPendingPermissionRequest(conversationId, permissionId)) {
            return false;
        }
        try {
            CobuildConversationRecord.Event.ToolPermissionResponseEvent event = new CobuildConversationRecord.Event.ToolPermissionResponseEvent(permissionId, choice, null);
            // A failure to record the deny is logged but does not stop the decision from being
            // applied.
            conversationUIStoreService.appendEvent(projectKey, conversationId, authCtx, event, null);
        } catch (Exception e) {
            logger.warn("Failed to persist permission deny event for conversationId=" + conversationId, e);
        }
        return toolPermissionService.applyUserDecision(conversationId, permissionId, new CobuildToolPermissionService.PermissionDecision(permissionId, choice));
    }

    /**
     * Maps a permission group to a message that names the matching request flag, so the caller
     * knows how to resend.
     */
    protected static String buildMissingPermissionMessage(CobuildBackendToFrontendPayload.ToolPermissionRequestPayload permission) {
        // A null group is treated like "edit_project".
        if (permission.permissionGroup == null || permission.permissionGroup.equals("edit_project")) {
            return "Missing required Cobuild tool permission. Re-send the message with allow_edit_project=True to allow Cobuild to create and edit objects for that message.";
        }
        // The grant string built for an empty folder id is used as a prefix, so groups for any
        // folder match this branch.
        if (permission.permissionGroup.startsWith(CobuildPermissionGroups.editManagedFolderContentPermissionDefinitionGrant(""))) {
            return "Missing required Cobuild tool permission: " + permission.permissionGroup + ". Re-send the message using allow_edit_managed_folder_contents to allow Cobuild to edit files in managed folders.";
        }
        return "Missing required Cobuild tool permission: " + permission.permissionGroup;
    }

    /**
     * Blocks access to another user's conversation; a conversation with no recorded owner is open
     * to any caller.
     */
    protected void checkConversationOwnership(
        AuthCtx authCtx,
        String projectKey,
        String conversationId
    ) throws Exception {
        CobuildConversationRecord conversation = conversationUIStoreService.getConversationUnsafe(projectKey, conversationId);
        // Compared against the caller's identifier; on a mismatch DKUSecurityException is thrown
        // instead of returning.
        if (conversation.ownerLogin != null && !conversation.ownerLogin.equals(authCtx.getIdentifier())) {
            throw new DKUSecurityException("You may not access another user's conversation");
        }
    }

    /**
     * Logger shared by every class in this hierarchy for persistence warnings.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.publicapi");
}
