/*
 * Serves Cobuild conversations over a blocking HTTP public API: a status check, creating a
 * conversation, sending a message, approving or discarding a plan, and answering deletion
 * confirmations and questions. Each conversation endpoint first authenticates the caller and
 * checks project READ_CONF, Cobuild use and conversation ownership, stamping a CobuildContext onto
 * the auth context. The endpoints that wait record the user's event in the conversation store and
 * subscribe a per-request listener to the shared "cobuild-stream-update" channel. They then
 * trigger the runtime action and block until a terminal payload for that conversation arrives, or
 * until 30 minutes pass. The payload and the last plan seen are mapped to a JSON response; a tool
 * permission request is answered with a deny and reported as an error naming the flag to resend
 * with.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.server.api.PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER;
import static com.daltetra.dip.server.api.PublicAPICodes.ERR_PUBLICAPI_INVALID_STATE;
import static com.daltetra.dip.server.cobuild.CobuildPermissionGroups.editManagedFolderContentPermissionDefinitionGrant;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dao.GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings.IntelligenceLevel;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.ProjectFlowGraph;
import com.daltetra.dip.exceptions.APIIllegalArgumentException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtx.CobuildContext;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.cobuild.CobuildAskQuestionToUserService;
import com.daltetra.dip.server.cobuild.CobuildAskQuestionToUserService.PendingQuestion;
import com.daltetra.dip.server.cobuild.CobuildAskQuestionToUserService.QuestionResponse;
import com.daltetra.dip.server.cobuild.CobuildConversationMode;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord.Event.AskQuestionToUserResponseEvent;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord.Event.DeleteConfirmationResponseEvent;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord.Event.ToolPermissionResponseEvent;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord.Event.UserMessageEvent;
import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.CobuildObjectsDeletionConfirmationService;
import com.daltetra.dip.server.cobuild.CobuildObjectsDeletionConfirmationService.ConfirmationResponse;
import com.daltetra.dip.server.cobuild.CobuildObjectsDeletionConfirmationService.PendingConfirmation;
import com.daltetra.dip.server.cobuild.CobuildPermissionsService;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionService;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionService.DecisionChoice;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionService.PermissionDecision;
import com.daltetra.dip.server.cobuild.planning.CobuildPlan;
import com.daltetra.dip.server.cobuild.planning.CobuildPlanLifecycleService;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload.AskQuestionToUserRequestPayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload.AssistantMessagePayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload.DeleteConfirmationRequestPayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload.ErrorPayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload.PlanUpdatedPayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload.ToolPermissionRequestPayload;
import com.daltetra.dip.server.cobuild.runtime.CobuildRunExecutionContext;
import com.daltetra.dip.server.cobuild.runtime.CobuildRuntimeService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;
import com.daltetra.dip.server.notifications.frontend.cobuild.CobuildFrontendPayload.ConfirmationChoice;
import com.daltetra.dip.server.notifications.frontend.cobuild.CobuildFrontendPayload.UserMessagePayload;
import com.daltetra.dip.server.notifications.frontend.cobuild.UiContext;
import com.daltetra.dip.server.notifications.frontend.cobuild.UiContext.RouterState;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionImpact;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionRequestItem;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRefWithName;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils.ThrowingRunnable;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/publicapi")
public class PublicAPICobuildController extends PublicAPIControllerBase {
	/**
	 * Upper bound on how long waitForResponse blocks a request thread; when it expires, the active
	 * run for the conversation is cancelled and the request fails.
	 */
	private static final int RESPONSE_TIMEOUT_MINUTES = 30;

	@Autowired private MetaAuthService authService;
	@Autowired private IPermissionsService permissionsService;
	@Autowired private CobuildPermissionsService cobuildPermissionsService;
	@Autowired private TransactionService transactionService;
	@Autowired private CobuildConversationUIStoreService conversationUIStoreService;
	@Autowired private CobuildPlanLifecycleService planLifecycleService;
	@Autowired private CobuildAskQuestionToUserService askQuestionToUserService;
	@Autowired private CobuildObjectsDeletionConfirmationService objectsDeletionConfirmationService;
	@Autowired private CobuildToolPermissionService toolPermissionService;
	@Autowired private PubSubService pubsub;
	@Autowired private CobuildRuntimeService cobuildRuntimeService;
	/**
	 * Used only by createUiContext, to resolve zones and display names for the objects the caller
	 * selected.
	 */
	@Autowired
	private FlowGraphService flowGraphService;

	/**
	 * JSON body of sendMessage. allowEditProject grants "edit_project" to this message's run only,
	 * and each id in allowEditManagedFolderContents becomes a folder-content grant for that run.
	 * conversationMode starts as BUILD when the object is constructed.
	 */
	public static class SendMessageRequest {
		public String message;
		public boolean allowEditProject;
		public List<String> allowEditManagedFolderContents = new ArrayList<>();
		public IntelligenceLevel intelligenceLevel;
		public CobuildConversationMode conversationMode = CobuildConversationMode.BUILD;
		/**
		 * Nodes are mutated in place by createUiContext, which fills in zoneId and name before
		 * they are sent on as the UI context.
		 */
		List<UiContext.FlowNode> selectedObjects = new ArrayList<>();
	}

	/**
	 * Same grant flags as SendMessageRequest; they are applied to the fresh run id before the
	 * approval is triggered, so the run that approval starts can use them.
	 */
	public static class ApprovePlanRequest {
		public IntelligenceLevel intelligenceLevel;
		public boolean allowEditProject = false;
		public List<String> allowEditManagedFolderContents = new ArrayList<>();
	}

	/**
	 * choice is required; options is passed through unchanged into the ConfirmationResponse handed
	 * to the deletion confirmation service.
	 */
	public static class DeleteConfirmationAnswerRequest {
		public ConfirmationChoice choice;
		public List<DeletionRequestItem> options;
	}

	/**
	 * Carries the caller's answer to a pending question; answers and selectedObjects must be
	 * non-null, and selectedObjects is turned into a UI context just as for a message.
	 */
	public static class QuestionResponseRequest {
		public boolean rejected;
		public List<String> answers = new ArrayList<>();
		public boolean usedCustomAnswer;
		List<UiContext.FlowNode> selectedObjects = new ArrayList<>();
	}

	/**
	 * Carries no fields, yet createConversation still requires the body to parse to a non-null
	 * object.
	 */
	public static class StartConversationRequest {}

	/**
	 * Result written back to the caller. type is "assistant_message", "error" or "unknown" here,
	 * and the subclasses use their own request types. updatedPlan is the last plan update seen
	 * while waiting, or null if none arrived.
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
	 * Returned when the run stops to ask for deletion approval; the caller answers by posting to
	 * the confirmation endpoint with confirmationId.
	 */
	public static class DeleteConfirmationResponse extends ConversationResponse {
		public String confirmationId;
		public List<TaggableObjectRefWithName> objectsToDelete;
		public DeletionImpact deletionImpacts;

		public DeleteConfirmationResponse(String confirmationId, List<TaggableObjectRefWithName> objects, DeletionImpact impacts, @Nullable CobuildPlan updatedPlan) {
			super("delete_confirmation_request", null, false, updatedPlan);
			this.confirmationId = confirmationId;
			this.objectsToDelete = objects;
			this.deletionImpacts = impacts;
		}
	}

	/**
	 * Returned when the run asks the user a question; it copies the request payload's fields, and
	 * the caller answers by posting to the question endpoint with questionId.
	 */
	public static class QuestionRequestResponse extends ConversationResponse {
		public String questionId;
		public String title;
		public List<String> predefinedAnswers;
		public boolean allowCustomAnswer;
		public boolean allowMultipleAnswers;
		public boolean selectFirstAnswerByDefault;

		public QuestionRequestResponse(AskQuestionToUserRequestPayload payload, @Nullable CobuildPlan updatedPlan) {
			super("ask_question_to_user_request", null, false, updatedPlan);
			this.questionId = payload.questionId;
			this.title = payload.title;
			this.predefinedAnswers = payload.predefinedAnswers;
			this.allowCustomAnswer = payload.allowCustomAnswer;
			this.allowMultipleAnswers = payload.allowMultipleAnswers;
			this.selectFirstAnswerByDefault = payload.selectFirstAnswerByDefault;
		}
	}

	public static class StartConversationResponse {
		public String conversationId;

		public StartConversationResponse(String conversationId) {
			this.conversationId = conversationId;
		}
	}

	/**
	 * Pairs the payload that ended the wait with the most recent plan update seen before it.
	 */
	private record WaitForResponseResult(CobuildBackendToFrontendPayload payload, @Nullable CobuildPlan updatedPlan) {}

	/**
	 * One instance is created per waiting request. It is subscribed to a channel that carries
	 * every conversation's updates, so it filters by conversation id and keeps plan state only for
	 * its own conversation.
	 */
	private static final class WaitForResponseListener implements DSSEventListener<CobuildStreamUpdateEvent> {
		private final String conversationId;
		/**
		 * Completed by the first terminal payload; later complete calls on an already completed
		 * future have no effect, so any later terminal payloads are ignored.
		 */
		private final CompletableFuture<WaitForResponseResult> future = new CompletableFuture<>();
		/**
		 * Overwritten by each plan update, so only the latest plan is reported with the terminal
		 * payload.
		 */
		@Nullable
		private CobuildPlan updatedPlan;

		private WaitForResponseListener(String conversationId) {
			this.conversationId = conversationId;
		}

		/**
		 * synchronized so that updates to updatedPlan and completion of the future happen one
		 * event at a time, even when events are delivered from different threads.
		 */
		@Override
		public synchronized void on(CobuildStreamUpdateEvent event) {
			// Events for other conversations on the shared channel are dropped here.
			if (!conversationId.equals(event.getConversationId())) {
				return;
			}
			CobuildBackendToFrontendPayload payload = event.getPayload();
			// A plan update is not terminal, so it is only remembered and the wait continues.
			if (payload instanceof PlanUpdatedPayload planUpdatedPayload) {
				updatedPlan = planUpdatedPayload.plan;
			}
			// The plan captured so far is bundled with the terminal payload. For example, a plan
			// update followed by a final assistant message yields that message together with the
			// plan.
			if (isTerminalPayload(payload)) {
				future.complete(new WaitForResponseResult(payload, updatedPlan));
			}
		}
	}

	/**
	 * Reports availability rather than throwing: {"enabled": true} when authorized, otherwise
	 * enabled false plus the reason from the access check. No project is given, so null is passed
	 * as the second argument.
	 */
	@RequestMapping(value = "/cobuild/status", method = RequestMethod.GET)
	@ResponseBody
	public void getCobuildStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		try (var tx = transactionService.beginRead()) {
			var accessCheck = cobuildPermissionsService.checkCobuildAccess(authService.getTicketOrKey(req), null);
			Map<String, Object> status = accessCheck.authorized() ? Map.of("enabled", true) : Map.of("enabled", false, "reason", accessCheck.unauthorizedReason());
			writeJSON(resp, status);
		}
	}

	@AuditedCall({
		"msgType", "cobuild-conversation-create",
		"projectKey", "${projectKey}"
	})
	@RequestMapping(value = "/projects/{projectKey}/cobuild/conversations", method = RequestMethod.POST)
	@ResponseBody
	public void createConversation(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
		// The id is generated on the server before any check runs, and the ownership check is
		// performed against this new id.
		String conversationId = UUID.randomUUID().toString();
		DSSAuthCtx authCtx = checkReadAccessAndOwnershipNoRunId(req, projectKey, conversationId);
		// Even though StartConversationRequest has no fields, the body must parse to a non-null
		// object or checkNotNull rejects the call.
		StartConversationRequest body = JSON.parse(new String(getRequestBodyData(req)), StartConversationRequest.class);
		checkNotNull(body, "body is required");
		// The conversation is initialized with the caller's auth context, and its id is returned
		// for use in later message, plan, confirmation and question calls.
		conversationUIStoreService.initializeConversation(projectKey, conversationId, authCtx);
		writeJSON(resp, new StartConversationResponse(conversationId));
	}

	@AuditedCall({
		"msgType", "cobuild-message-send",
		"projectKey", "${projectKey}",
		"conversationId", "${conversationId}"
	})
	@RequestMapping(value = "/projects/{projectKey}/cobuild/conversations/{conversationId}/messages", method = RequestMethod.POST)
	@ResponseBody
	public void sendMessage(
			HttpServletRequest req,
			HttpServletResponse resp,
			@PathVariable String projectKey,
			@PathVariable String conversationId) throws Exception {
		// Each message gets a new run id, which checkReadAccessAndOwnership stores in the auth
		// context. The same id keys the tool grants and the execution context.
		String runId = CobuildRuntimeService.newRunId();
		DSSAuthCtx authCtx = checkReadAccessAndOwnership(req, projectKey, conversationId, runId);
		SendMessageRequest body = JSON.parse(new String(getRequestBodyData(req)), SendMessageRequest.class);
		checkNotNull(body, "body is required");
		checkNotBlank(body.message, "message is required");
		checkNotNull(body.conversationMode, "conversationMode must not be null");
		checkNotNull(body.selectedObjects, "selectedObjects must not be null");
		// Runs before any grant is made or event is stored, so if it throws, nothing has been
		// recorded for this run.
		planLifecycleService.validateModeTransition(authCtx, projectKey, conversationId, body.conversationMode);
		writeJSON(resp, sendMessageAndWait(authCtx, projectKey, conversationId, runId, body.message, body.conversationMode, body.selectedObjects, body.allowEditProject, body.allowEditManagedFolderContents, body.intelligenceLevel));
	}

	@AuditedCall({
		"msgType", "approve-cobuild-plan",
		"projectKey", "${projectKey}",
		"conversationId", "${conversationId}"
	})
	@RequestMapping(value = "/projects/{projectKey}/cobuild/conversations/{conversationId}/plan/approve", method = RequestMethod.POST)
	@ResponseBody
	public void approvePlan(
			HttpServletRequest req,
			HttpServletResponse resp,
			@PathVariable String projectKey,
			@PathVariable String conversationId) throws Exception {
		// A new run id is used for the approval, in the same way as for a message.
		String runId = CobuildRuntimeService.newRunId();
		DSSAuthCtx authCtx = checkReadAccessAndOwnership(req, projectKey, conversationId, runId);
		ApprovePlanRequest body = JSON.parse(new String(getRequestBodyData(req)), ApprovePlanRequest.class);
		checkNotNull(body, "body is required");
		// Grants are keyed by the new run id, so they apply only to the run this approval starts.
		if (body.allowEditProject) {
			conversationUIStoreService.grantPromptOrConversationToolPermission(projectKey, conversationId, runId, "edit_project");
		}
		if (body.allowEditManagedFolderContents != null) {
			for (String folderId : body.allowEditManagedFolderContents) {
				conversationUIStoreService.grantPromptOrConversationToolPermission(projectKey, conversationId, runId, editManagedFolderContentPermissionDefinitionGrant(folderId));
			}
		}
		// The approval call is passed as the sender, so the listener is subscribed before approval
		// can emit any stream update.
		writeJSON(resp, waitForResponse(projectKey, conversationId, authCtx, () -> planLifecycleService.approvePlan(authCtx, projectKey, conversationId, runId, body.intelligenceLevel, null, true)));
	}

	@AuditedCall({
		"msgType", "discard-cobuild-plan",
		"projectKey", "${projectKey}",
		"conversationId", "${conversationId}"
	})
	@RequestMapping(value = "/projects/{projectKey}/cobuild/conversations/{conversationId}/plan/discard", method = RequestMethod.POST)
	@ResponseBody
	public void discardPlan(
			HttpServletRequest req,
			HttpServletResponse resp,
			@PathVariable String projectKey,
			@PathVariable String conversationId) throws Exception {
		// Discarding does not wait for the runtime; the response is an empty JSON object.
		DSSAuthCtx authCtx = checkReadAccessAndOwnershipNoRunId(req, projectKey, conversationId);
		planLifecycleService.discardPlan(authCtx, projectKey, conversationId, null);
		writeEmptyJSONObj(resp);
	}

	@AuditedCall({
		"msgType", "cobuild-confirmation-answer",
		"projectKey", "${projectKey}",
		"conversationId", "${conversationId}",
		"confirmationId", "${confirmationId}"
	})
	@RequestMapping(value = "/projects/{projectKey}/cobuild/conversations/{conversationId}/confirmation/{confirmationId}", method = RequestMethod.POST)
	@ResponseBody
	public void answerConfirmation(
			HttpServletRequest req,
			HttpServletResponse resp,
			@PathVariable String projectKey,
			@PathVariable String conversationId,
			@PathVariable String confirmationId) throws Exception {
		DSSAuthCtx authCtx = checkReadAccessAndOwnershipNoRunId(req, projectKey, conversationId);
		DeleteConfirmationAnswerRequest body = JSON.parse(new String(getRequestBodyData(req)), DeleteConfirmationAnswerRequest.class);
		checkConversationOwnership(authCtx, projectKey, conversationId);

		checkNotNull(body, "body is required");
		checkNotNull(body.choice, "choice is required");

		// Looks up the confirmation by id alone; an unknown id is reported as an invalid
		// parameter.
		PendingConfirmation confirmation = objectsDeletionConfirmationService.getConfirmation(confirmationId);
		if (confirmation == null) {
			throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER, "No pending confirmation found for confirmationId=" + confirmationId);
		}
		// A confirmation that exists but belongs to another conversation is rejected with the same
		// kind of error, so this URL cannot answer another conversation's confirmation.
		if (!confirmation.executionContext().conversationId().equals(conversationId)) {
			throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER, "No pending confirmationId=" + confirmationId + " for conversationId=" + conversationId);
		}

		// overwrite the context with the run id of the pending confirmation
		authCtx.aiAssistantContext = new CobuildContext(conversationId, confirmation.executionContext().runId());
		// From here on, the auth context carries the run id of the run that is waiting on this
		// confirmation, not a new one.
		writeJSON(resp, sendDeleteConfirmationAndWait(authCtx, projectKey, confirmation, body));
	}

	@AuditedCall({
		"msgType", "cobuild-question-answer",
		"projectKey", "${projectKey}",
		"conversationId", "${conversationId}",
		"questionId", "${questionId}"
	})
	@RequestMapping(value = "/projects/{projectKey}/cobuild/conversations/{conversationId}/question/{questionId}", method = RequestMethod.POST)
	@ResponseBody
	public void answerQuestion(
			HttpServletRequest req,
			HttpServletResponse resp,
			@PathVariable String projectKey,
			@PathVariable String conversationId,
			@PathVariable String questionId) throws Exception {
		// No new run id is created, because answering a question resumes the run that asked it.
		DSSAuthCtx authCtx = checkReadAccessAndOwnershipNoRunId(req, projectKey, conversationId);
		QuestionResponseRequest body = JSON.parse(new String(getRequestBodyData(req)), QuestionResponseRequest.class);
		checkNotNull(body, "body is required");
		checkNotNull(body.answers, "answers must not be null");
		checkNotNull(body.selectedObjects, "selectedObjects must not be null");

		PendingQuestion question = askQuestionToUserService.findPendingQuestion(questionId);
		// An unknown question id is rejected through checkNotNull, unlike the confirmation path,
		// which throws APIIllegalArgumentException directly.
		checkNotNull(question, "No pending question found for questionId=" + questionId);
		// The question must belong to the conversation in the URL; otherwise the request is
		// rejected as an invalid parameter.
		if (!question.executionContext().conversationId().equals(conversationId)) {
			throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER, "No pending questionId=" + questionId + " for conversationId=" + conversationId);
		}

		// overwrite the context with the run id of the pending question
		authCtx.aiAssistantContext = new CobuildContext(conversationId, question.executionContext().runId());
		// The context now carries the run id of the run that asked the question.
		writeJSON(resp, sendQuestionResponseAndWait(authCtx, projectKey, question, body));
	}

	/**
	 * Builds the UI context and the user message payload, grants the requested tool permissions to
	 * runId, stores the user event, and then starts the turn through waitForResponse so the
	 * listener is already in place.
	 */
	private ConversationResponse sendMessageAndWait(DSSAuthCtx authCtx, String projectKey, String conversationId, String runId, String message, CobuildConversationMode conversationMode, List<UiContext.FlowNode> selectedObjects, boolean allowEditProject, List<String> allowEditManagedFolderContents, IntelligenceLevel intelligenceLevel) throws Exception {
		UiContext uiContext = createUiContext(projectKey, selectedObjects);
		UserMessagePayload payload = new UserMessagePayload();
		payload.runId = runId;
		// A new message id is stored in the event and also passed to runTurnAsync, which ties the
		// turn to the stored message.
		payload.messageId = UUID.randomUUID().toString();
		payload.message = message;
		payload.conversationMode = conversationMode;
		payload.uiContext = uiContext;
		payload.intelligenceLevel = intelligenceLevel;
		UserMessageEvent userMessageEvent = new UserMessageEvent(payload);
		if (allowEditProject) {
			conversationUIStoreService.grantPromptOrConversationToolPermission(projectKey, conversationId, runId, "edit_project");
		}
		if (allowEditManagedFolderContents != null) {
			for (String folderId : allowEditManagedFolderContents) {
				conversationUIStoreService.grantPromptOrConversationToolPermission(projectKey, conversationId, runId, editManagedFolderContentPermissionDefinitionGrant(folderId));
			}
		}
		// A failure to store the event is only logged; the turn still runs, so a store error does
		// not block the reply.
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

		// runTurnAsync is the sender, so it runs only after the listener is subscribed; the turn's
		// terminal payload completes the wait.
		return waitForResponse(projectKey, conversationId, authCtx, () -> cobuildRuntimeService.runTurnAsync(context, payload.messageId, message));
	}

	/**
	 * Reads the project flow graph only when something is selected, inside its own read
	 * transaction, and fills zoneId and name on each given node. The same list is then placed in
	 * the context, so the caller's nodes end up in their enriched form.
	 */
	private UiContext createUiContext(String projectKey, List<UiContext.FlowNode> selectedObjects) throws IOException {
		UiContext uiContext = new UiContext();
		uiContext.projectKey = projectKey;
		if (!selectedObjects.isEmpty()) {
			ProjectFlowGraph projectGraph;
			try (Transaction ignored = transactionService.beginRead()) {
				projectGraph = flowGraphService.getProjectGraphUnsafe(projectKey);
			}
			selectedObjects.forEach(node -> {
				// valueOf throws IllegalArgumentException for a type string that names no
				// TaggableType constant, which aborts the whole request before any event is
				// stored.
				TaggableType type = TaggableType.valueOf(node.type);
				SmartObjectRef ref = SmartObjectRef.fromSmartName(type, node.id);
				// zoneId is set only when the project uses zones; an object with no zone in the
				// graph gets Zone.DEFAULT_ZONE_ID.
				if (projectGraph.hasZones) {
					Zone zone = projectGraph.getZone(ref);
					node.zoneId = zone != null ? zone.getId() : Zone.DEFAULT_ZONE_ID;
				}
				// Despite its name, the variable holds the node's display name. Datasets, recipes
				// and streaming endpoints use the id part of the smart name, the listed object
				// types use the display name looked up in the graph, and any other type gets an
				// empty string.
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
		// An empty selection skips the graph lookup but is still attached, as an empty list.
		uiContext.selectedFlowNodes = selectedObjects;
		uiContext.routerState = new RouterState();
		// Marks the context as coming from the public API rather than a UI route, and gives it an
		// empty parameter map.
		uiContext.routerState.routeName = "Not using the UI, but querying through the public API";
		uiContext.routerState.parameters = new HashMap<>();
		return uiContext;
	}

	/**
	 * Stores the user's answer, then resolves the pending confirmation inside the sender. Because
	 * of that order, the runtime resumes only after the listener is subscribed, and the wait ends
	 * at the next terminal payload.
	 */
	private ConversationResponse sendDeleteConfirmationAndWait(AuthCtx authCtx, String projectKey, PendingConfirmation confirmation, DeleteConfirmationAnswerRequest body) throws Exception {
		ConfirmationChoice choice = body.choice;
		DeleteConfirmationResponseEvent event = new DeleteConfirmationResponseEvent();
		event.choice = choice;
		event.confirmationId = confirmation.confirmationId();
		String conversationId = confirmation.executionContext().conversationId();
		// As with messages, a store failure is logged and does not stop the answer from being
		// delivered.
		try {
			conversationUIStoreService.appendEvent(projectKey, conversationId, authCtx, event, null);
		} catch (Exception e) {
			logger.warn("Failed to persist delete confirmation response event for conversationId=" + conversationId, e);
		}
		return waitForResponse(projectKey, conversationId, authCtx, () -> {
			ConfirmationResponse response = new ConfirmationResponse(confirmation.confirmationId(), choice, body.options);
			boolean resolved = objectsDeletionConfirmationService.resolve(confirmation.confirmationId(), response);
			// resolve returns false when the confirmation is no longer pending at this point, even
			// though the lookup in answerConfirmation found it; this is reported as an invalid
			// state.
			if (!resolved) {
				throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_STATE, "No pending delete confirmation request found for conversationId=" + conversationId);
			}
		});
	}

	/**
	 * Builds the UI context before storing the event, so an unknown selected object type fails
	 * before anything is recorded. The answer is then delivered to the waiting run inside the
	 * sender.
	 */
	private ConversationResponse sendQuestionResponseAndWait(AuthCtx authCtx, String projectKey, PendingQuestion question, QuestionResponseRequest body) throws Exception {
		UiContext uiContext = createUiContext(projectKey, body.selectedObjects);
		AskQuestionToUserResponseEvent event = new AskQuestionToUserResponseEvent();
		event.questionId = question.questionId();
		event.rejected = body.rejected;
		event.answers = body.answers;
		event.usedCustomAnswer = body.usedCustomAnswer;
		String conversationId = question.executionContext().conversationId();
		try {
			conversationUIStoreService.appendEvent(projectKey, conversationId, authCtx, event, null);
		} catch (Exception e) {
			logger.warn("Failed to persist question response event for conversationId=" + conversationId, e);
		}
		return waitForResponse(projectKey, conversationId, authCtx, () -> {
			QuestionResponse response = new QuestionResponse(
					question.questionId(),
					body.rejected,
					body.answers,
					body.usedCustomAnswer,
					uiContext
			);
			// Resolving hands the answer and UI context to the run that asked the question; false
			// means the question was no longer pending, which is reported as an invalid state.
			boolean resolved = askQuestionToUserService.resolve(question.questionId(), response);
			if (!resolved) {
				throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_STATE, "No pending question request found for conversationId=" + conversationId);
			}
		});
	}

	/**
	 * Subscribes the listener, runs the sender, and blocks until a terminal payload or the
	 * timeout. The unsubscribe in finally runs on every path, including when the sender throws, as
	 * it does when a resolve fails.
	 */
	private ConversationResponse waitForResponse(String projectKey, String conversationId, AuthCtx authCtx, ThrowingRunnable<Exception> sender) throws Exception {
		WaitForResponseListener listener = new WaitForResponseListener(conversationId);
		// Subscription must happen before sender.run; otherwise a terminal payload emitted quickly
		// by the sender could be published before anyone is listening, and the wait would run
		// until the timeout.
		pubsub.subscribe("cobuild-stream-update", listener);
		try {
			sender.run();
			WaitForResponseResult result = listener.future.get(RESPONSE_TIMEOUT_MINUTES, TimeUnit.MINUTES);
			return toAssistantResponse(projectKey, conversationId, authCtx, result);
		} catch (TimeoutException e) {
			cobuildRuntimeService.cancelActiveRun(conversationId, true);
			if (!listener.future.isDone()) {
				listener.future.cancel(true);
			}
			throw new RuntimeException("Cobuild response timed out after " + RESPONSE_TIMEOUT_MINUTES + " minutes for conversationId=" + conversationId);
		} finally {
			pubsub.unsubscribe("cobuild-stream-update", listener);
		}
	}

	/**
	 * A terminal payload ends the wait. Assistant messages count only when isFinalMessage is set,
	 * so partial messages keep the request waiting; question, deletion confirmation, tool
	 * permission and error payloads always end it.
	 */
	private static boolean isTerminalPayload(CobuildBackendToFrontendPayload payload) {
		return (payload instanceof AssistantMessagePayload assistantMessage && assistantMessage.isFinalMessage)
				|| payload instanceof AskQuestionToUserRequestPayload
				|| payload instanceof DeleteConfirmationRequestPayload
				|| payload instanceof ToolPermissionRequestPayload
				|| payload instanceof ErrorPayload;
	}

	/**
	 * Maps the terminal payload to a response type, attaching the latest plan in every case. An
	 * assistant message reaching here is always final because of isTerminalPayload.
	 */
	private ConversationResponse toAssistantResponse(String projectKey, String conversationId, AuthCtx authCtx, WaitForResponseResult result) {
		CobuildBackendToFrontendPayload payload = result.payload;
		CobuildPlan updatedPlan = result.updatedPlan;
		if (payload instanceof AssistantMessagePayload msg) {
			return new ConversationResponse("assistant_message", msg.message, false, updatedPlan);
		}
		if (payload instanceof AskQuestionToUserRequestPayload question) {
			return new QuestionRequestResponse(question, updatedPlan);
		}
		if (payload instanceof DeleteConfirmationRequestPayload confirmation) {
			return new DeleteConfirmationResponse(confirmation.confirmationId, confirmation.objectsToDelete, confirmation.deletionImpacts, updatedPlan);
		}
		// A permission request is denied at once, so the waiting run is not left blocked. The
		// caller receives an error explaining which flag to resend with.
		if (payload instanceof ToolPermissionRequestPayload permission) {
			denyPendingPermissionRequest(projectKey, conversationId, authCtx, permission.permissionId);
			return new ConversationResponse("error", buildMissingPermissionMessage(permission), true, updatedPlan);
		}
		if (payload instanceof ErrorPayload error) {
			return new ConversationResponse("error", error.message, true, updatedPlan);
		}
		return new ConversationResponse("unknown", null, true, updatedPlan);
	}

	/**
	 * Records the DENY decision in the conversation, logging a store failure only, and then
	 * applies it to the pending permission. The run is released even if storing the event failed.
	 */
	private void denyPendingPermissionRequest(String projectKey, String conversationId, AuthCtx authCtx, String permissionId) {
		DecisionChoice choice = DecisionChoice.DENY;
		try {
			ToolPermissionResponseEvent event = new ToolPermissionResponseEvent(permissionId, choice, null);
			conversationUIStoreService.appendEvent(projectKey, conversationId, authCtx, event, null);
		} catch (Exception e) {
			logger.warn("Failed to persist permission deny event for conversationId=" + conversationId, e);
		}
		toolPermissionService.applyUserDecision(permissionId, new PermissionDecision(permissionId, choice));
	}

	/**
	 * A null group is treated like "edit_project". A group is recognised as a managed folder grant
	 * when it starts with the grant string built for an empty folder id; any other group is named
	 * as it stands.
	 */
	private static String buildMissingPermissionMessage(ToolPermissionRequestPayload permission) {
		if (permission.permissionGroup == null || permission.permissionGroup.equals("edit_project")) {
			return "Missing required Cobuild tool permission. Re-send the message with allow_edit_project=True to allow Cobuild to create and edit objects for that message.";
		}
		if (permission.permissionGroup.startsWith(editManagedFolderContentPermissionDefinitionGrant(""))) {
			return "Missing required Cobuild tool permission: " + permission.permissionGroup + ". Re-send the message using allow_edit_managed_folder_contents to allow Cobuild to edit files in managed folders.";
		}

		return "Missing required Cobuild tool permission: " + permission.permissionGroup;
	}

	/**
	 * Used by endpoints that do not start a new run; the CobuildContext is created with a null run
	 * id.
	 */
	private DSSAuthCtx checkReadAccessAndOwnershipNoRunId(HttpServletRequest req, String projectKey, String conversationId) throws Exception {
		return checkReadAccessAndOwnership(req, projectKey, conversationId, null);
	}

	/**
	 * Inside one read transaction, the checks run in this order: resolve the caller, require
	 * project READ_CONF, require Cobuild use, then require conversation ownership. The Cobuild
	 * context is set on the auth context, which must be a DSSAuthCtx or an IllegalStateException
	 * is thrown.
	 */
	private DSSAuthCtx checkReadAccessAndOwnership(HttpServletRequest req, String projectKey, String conversationId, @Nullable String runId) throws Exception {
		try (var tx = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
			cobuildPermissionsService.checkCanUseCobuild(authCtx);
			checkConversationOwnership(authCtx, projectKey, conversationId);
			authCtx.aiAssistantContext = new CobuildContext(conversationId, runId);
			if (!(authCtx instanceof DSSAuthCtx ctx)) {
				throw new IllegalStateException("Expected DSSAuthCtx, got " + authCtx.getClass().getName());
			}
			return ctx;
		}
	}

	/**
	 * A conversation with a null ownerLogin is open to any caller who passed the earlier checks.
	 * Otherwise the owner login must equal the caller's identifier, or a DKUSecurityException is
	 * thrown.
	 */
	private void checkConversationOwnership(AuthCtx authCtx, String projectKey, String conversationId) throws Exception {
		CobuildConversationRecord conversation = conversationUIStoreService.getConversationUnsafe(projectKey, conversationId);
		if (conversation.ownerLogin != null && !conversation.ownerLogin.equals(authCtx.getIdentifier())) {
			throw new DKUSecurityException("You may not access another user's conversation");
		}
	}

	/**
	 * All warnings about failed event persistence in this controller go to this logger.
	 */
	private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.publicapi");
}
