/*
 * Exposes Cobuild conversations over the public REST API as blocking calls: a client creates a
 * conversation, sends a message, or answers a pending delete confirmation or question, and each
 * request waits until the assistant reaches a point that needs the client. Every endpoint first
 * checks project READ_CONF and Cobuild access, and all but creation also check that the caller
 * owns the conversation. The three reply paths persist a user event to the conversation store,
 * then hand a sender to waitForResponse, which subscribes to stream updates before starting the
 * work and turns the first terminal payload for that conversation into a ConversationResponse.
 * Tool permission requests cannot be answered through this API, so they are denied automatically
 * and reported as errors.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.ProjectFlowGraph;
import com.daltetra.dip.exceptions.APIIllegalArgumentException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.cobuild.CobuildAskQuestionToUserService;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.CobuildObjectsDeletionConfirmationService;
import com.daltetra.dip.server.cobuild.CobuildPermissionsService;
import com.daltetra.dip.server.cobuild.CobuildRunStateManager;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionService;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.cobuild.runtime.CobuildRuntimeService;
import com.daltetra.dip.server.controllers.AuditedCall;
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

@Controller
@RequestMapping({"/publicapi/projects/{projectKey}/cobuild"})
public class PublicAPICobuildController extends PublicAPIControllerBase {
  private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.publicapi");
  private static final int RESPONSE_TIMEOUT_MINUTES = 30;

  @Autowired
  private MetaAuthService authService;
  @Autowired
  private IPermissionsService permissionsService;
  @Autowired
  private CobuildPermissionsService cobuildPermissionsService;
  @Autowired
  private TransactionService transactionService;
  @Autowired
  private CobuildConversationUIStoreService conversationUIStoreService;
  @Autowired
  private CobuildRunStateManager runStateManager;
  @Autowired
  private CobuildAskQuestionToUserService askQuestionToUserService;
  @Autowired
  private CobuildObjectsDeletionConfirmationService objectsDeletionConfirmationService;
  @Autowired
  private CobuildToolPermissionService toolPermissionService;
  // Carries the cobuild-stream-update events that waitForResponse listens to while a request is
  // blocked.
  @Autowired
  private PubSubService pubSubService;
  @Autowired
  private CobuildRuntimeService cobuildRuntimeService;
  @Autowired
  private FlowGraphService flowGraphService;

  // Only read access is needed; the parsed body carries no fields but must be present, so a body
  // that parses to null is rejected. The conversation id is a fresh random UUID, registered with
  // the store under the caller's auth context before it is returned.
  @AuditedCall({"msgType", "cobuild-conversation-create", "projectKey", "${projectKey}"})
  @RequestMapping(path = {"/conversations"}, method = RequestMethod.POST)
  @ResponseBody
  public void createConversation(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
    DSSAuthCtx authCtx = checkReadAccess(req, projectKey);
    StartConversationRequest body = JSON.parse(new String(getRequestBodyData(req)), StartConversationRequest.class);
    checkNotNull(body, "body is required");
    String conversationId = UUID.randomUUID().toString();
    conversationUIStoreService.initializeConversation(projectKey, conversationId, authCtx);
    writeJSON(resp, new StartConversationResponse(conversationId));
  }

  // Ownership is checked before the body is parsed. The message must be non-blank and
  // selectedObjects non-null; allowEditProject is false when omitted, in which case any tool
  // needing the edit permission comes back as an error response rather than a prompt.
  @AuditedCall({"msgType", "cobuild-message-send", "projectKey", "${projectKey}", "conversationId", "${conversationId}"})
  @RequestMapping(path = {"/conversations/{conversationId}/messages"}, method = RequestMethod.POST)
  @ResponseBody
  public void sendMessage(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String conversationId) throws Exception {
    DSSAuthCtx authCtx = checkReadAccess(req, projectKey);
    checkConversationOwnership(authCtx, projectKey, conversationId);
    SendMessageRequest body = JSON.parse(new String(getRequestBodyData(req)), SendMessageRequest.class);
    checkNotNull(body, "message is required");
    checkNotBlank(body.message, "message is required");
    checkNotNull(body.selectedObjects, "selectedObjects must not be null");
    writeJSON(resp, sendMessageAndWait(authCtx, projectKey, conversationId, body.message, body.selectedObjects, body.allowEditProject));
  }

  // Only APPROVE and CANCEL are accepted, compared case-sensitively, so "approve" is rejected. The
  // confirmation must still be pending and must belong to the conversation in the path, so a
  // confirmation id from another conversation cannot be answered through a conversation the caller
  // owns.
  @AuditedCall({"msgType", "cobuild-confirmation-answer", "projectKey", "${projectKey}", "conversationId", "${conversationId}", "confirmationId", "${confirmationId}"})
  @RequestMapping(path = {"/conversations/{conversationId}/confirmation/{confirmationId}"}, method = RequestMethod.POST)
  @ResponseBody
  public void answerConfirmation(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String conversationId, @PathVariable String confirmationId) throws Exception {
    DSSAuthCtx authCtx = checkReadAccess(req, projectKey);
    DeleteConfirmationResponseRequest body = JSON.parse(new String(getRequestBodyData(req)), DeleteConfirmationResponseRequest.class);
    checkConversationOwnership(authCtx, projectKey, conversationId);

    checkNotNull(body, "body is required");
    checkNotBlank(body.choice, "choice is required");
    if (!"APPROVE".equals(body.choice) && !"CANCEL".equals(body.choice)) {
      throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "choice must be either APPROVE or CANCEL");
    }
    CobuildObjectsDeletionConfirmationService.PendingConfirmation confirmation = objectsDeletionConfirmationService.getConfirmation(confirmationId);
    if (confirmation == null) {
      throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "No pending confirmation found for confirmationId=" + confirmationId);
    }
    if (!confirmation.executionContext().conversationId().equals(conversationId)) {
      throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "No pending confirmationId=" + confirmationId + " for conversationId=" + conversationId);
    }
    writeJSON(resp, sendDeleteConfirmationAndWait(authCtx, projectKey, confirmation, body));
  }

  // Same checks as answerConfirmation, except that a missing question is reported through
  // checkNotNull rather than an explicit exception, and answers may be an empty list but not null.
  @AuditedCall({"msgType", "cobuild-question-answer", "projectKey", "${projectKey}", "conversationId", "${conversationId}", "questionId", "${questionId}"})
  @RequestMapping(path = {"/conversations/{conversationId}/question/{questionId}"}, method = RequestMethod.POST)
  @ResponseBody
  public void answerQuestion(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String conversationId, @PathVariable String questionId) throws Exception {
    DSSAuthCtx authCtx = checkReadAccess(req, projectKey);
    QuestionResponseRequest body = JSON.parse(new String(getRequestBodyData(req)), QuestionResponseRequest.class);
    checkConversationOwnership(authCtx, projectKey, conversationId);

    checkNotNull(body, "body is required");
    checkNotNull(body.answers, "answers must not be null");
    CobuildAskQuestionToUserService.PendingQuestion question = askQuestionToUserService.findPendingQuestion(questionId);
    checkNotNull(question, "No pending question found for questionId=" + questionId);
    if (!question.executionContext().conversationId().equals(conversationId)) {
      throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "No pending questionId=" + questionId + " for conversationId=" + conversationId);
    }
    writeJSON(resp, sendQuestionResponseAndWait(authCtx, projectKey, question, body));
  }

  // Each message starts a new run with its own random id. The run is registered and, when allowed,
  // granted the "edit_project" tool permission before the turn starts, so the grant is already in
  // place when the runtime first needs it.
  private ConversationResponse sendMessageAndWait(DSSAuthCtx authCtx, String projectKey, String conversationId, String message, List<UiContext.FlowNode> selectedObjects, boolean allowEditProject) throws Exception {
    String runId = UUID.randomUUID().toString();
    UiContext uiContext = createUiContext(projectKey, selectedObjects);

    CobuildFrontendPayload.UserMessagePayload payload = new CobuildFrontendPayload.UserMessagePayload();
    payload.runId = runId;
    payload.message = message;
    payload.uiContext = uiContext;
    CobuildConversationRecord.Event.UserMessageEvent event = new CobuildConversationRecord.Event.UserMessageEvent(payload);

    runStateManager.registerRun(conversationId, runId);
    if (allowEditProject) {
      conversationUIStoreService.grantPromptToolPermission(projectKey, conversationId, runId, "edit_project");
    }
    // A failure to persist the user event is only logged: the turn still runs, so the stored
    // history may lack this message while the reply is still produced.
    try {
      conversationUIStoreService.appendEvent(projectKey, conversationId, authCtx, event, null);
    } catch (Exception e) {
      logger.warn("Failed to persist user event for conversationId=" + conversationId, e);
    }
    // The turn is started inside the sender, after waitForResponse has subscribed, so a fast
    // terminal update cannot be published before the listener exists.
    return waitForResponse(projectKey, conversationId, authCtx, () ->
      cobuildRuntimeService.runTurnAsync(authCtx, projectKey, conversationId, runId, message, uiContext, null)
    );
  }

  // Builds the context the assistant sees for a message, filling zoneId and name on each selected
  // FlowNode in place; the caller's list is mutated and then attached as selectedFlowNodes. With
  // an empty list the flow graph is never loaded.
  private UiContext createUiContext(String projectKey, List<UiContext.FlowNode> selectedObjects) throws IOException {
    UiContext uiContext = new UiContext();
    uiContext.projectKey = projectKey;
    if (!selectedObjects.isEmpty()) {
      ProjectFlowGraph projectGraph;
      // The project graph is read once, inside a read transaction, and every selected object is
      // then resolved against that same graph.
      try (Transaction ignored = this.transactionService.beginRead()) {
        // TODO cobuild can the downstream methods make a safe-less call?
        projectGraph = this.flowGraphService.getProjectGraphUnsafe(projectKey);
      }
      selectedObjects.forEach((selectedObject) -> {
          // valueOf throws IllegalArgumentException when the type string is not an exact
          // TaggableType constant name, which aborts the whole request.
          ITaggingService.TaggableType type = ITaggingService.TaggableType.valueOf(selectedObject.type);
          SmartObjectRef ref = SmartObjectRef.fromSmartName(type, selectedObject.id);
          String name;
          // zoneId is set only for projects that use zones; an object with no zone in the graph
          // gets the default zone's id, and in a project without zones zoneId keeps whatever the
          // client sent.
          if (projectGraph.hasZones) {
            Zone zone = projectGraph.getZone(ref);
            selectedObject.zoneId = zone != null ? zone.getId() : Zone.DEFAULT_ZONE.getId();
          }
          // Datasets, recipes and streaming endpoints use the object id from the parsed smart name
          // as their name; the other listed types look up their display name in the graph, and any
          // unlisted type gets an empty name.
          switch (type) {
            case DATASET:
            case RECIPE:
            case STREAMING_ENDPOINT:
              name = ref.objectId;
              break;
            case MANAGED_FOLDER:
              name = projectGraph.getFolder(projectKey, selectedObject.id).getManagedFolder().getDisplayName();
              break;
            case SAVED_MODEL:
              name = projectGraph.getModel(projectKey, selectedObject.id).getSavedModel().getDisplayName();
              break;
            case RETRIEVABLE_KNOWLEDGE:
              name = projectGraph.getRetrievableKnowledge(projectKey, selectedObject.id).getRetrievableKnowledge().getDisplayName();
              break;
            case MODEL_EVALUATION_STORE:
              name = projectGraph.getEvaluationStore(projectKey, selectedObject.id).getModelEvaluationStore().getDisplayName();
              break;
            case LABELING_TASK:
              name = projectGraph.getLabelingTask(projectKey, selectedObject.id).getLabelingTask().getDisplayName();
              break;
            case FLOW_ZONE:
              name = projectGraph.getFlowZone(selectedObject.id).getZone().getDisplayName();
              break;
            default:
              name = "";
          }
          selectedObject.name = name;
      });
    }
    uiContext.selectedFlowNodes = selectedObjects;
    // The context needs a router state but no UI page exists here, so it carries a fixed
    // descriptive route name and no parameters.
    uiContext.routerState = new UiContext.RouterState();
    uiContext.routerState.routeName = "Not using the UI, but querying through the public API";
    uiContext.routerState.parameters = new HashMap<>();
    return uiContext;
  }

  // Persists the user's choice as a conversation event, then resolves the pending confirmation
  // inside the sender, so the paused run resumes only after the listener is subscribed. The
  // conversation id comes from the confirmation, which answerConfirmation already matched against
  // the path.
  private ConversationResponse sendDeleteConfirmationAndWait(AuthCtx authCtx, String projectKey,
      CobuildObjectsDeletionConfirmationService.PendingConfirmation confirmation, DeleteConfirmationResponseRequest body) throws Exception {
    CobuildConversationRecord.Event.DeleteConfirmationResponseEvent event = new CobuildConversationRecord.Event.DeleteConfirmationResponseEvent();
    event.choice = body.choice;
    event.confirmationId = confirmation.confirmationId();
    String conversationId = confirmation.executionContext().conversationId();
    try {
      this.conversationUIStoreService.appendEvent(projectKey, conversationId, authCtx, event, null);
    } catch (Exception e) {
      logger.warn("Failed to persist delete confirmation response event for conversationId=" + conversationId, e);
    }
    return waitForResponse(projectKey, conversationId, authCtx, () -> {
          CobuildObjectsDeletionConfirmationService.ConfirmationResponse response =
            new CobuildObjectsDeletionConfirmationService.ConfirmationResponse(confirmation.confirmationId(), body.choice, body.options);
          // resolve returns false when nothing is pending under that id; the exception thrown from
          // the sender propagates out of waitForResponse, which still unsubscribes in its finally
          // block.
          boolean resolved = this.objectsDeletionConfirmationService.resolve(confirmation.confirmationId(), response);
          if (!resolved) {
            throw new APIIllegalArgumentException(
              PublicAPICodes.ERR_PUBLICAPI_INVALID_STATE,
              "No pending delete confirmation request found for conversationId=" + conversationId
            );
          }
    });
  }

  // Mirrors sendDeleteConfirmationAndWait for question answers: rejected, answers and
  // usedCustomAnswer are both recorded in the event and passed to resolve, which resumes the run
  // waiting on that question.
  private ConversationResponse sendQuestionResponseAndWait(AuthCtx authCtx, String projectKey,
      CobuildAskQuestionToUserService.PendingQuestion question, QuestionResponseRequest body) throws Exception {
    CobuildConversationRecord.Event.AskQuestionToUserResponseEvent event = new CobuildConversationRecord.Event.AskQuestionToUserResponseEvent();
    event.questionId = question.questionId();
    event.rejected = body.rejected;
    event.answers = body.answers;
    event.usedCustomAnswer = body.usedCustomAnswer;
    String conversationId = question.executionContext().conversationId();
    try {
      this.conversationUIStoreService.appendEvent(projectKey, conversationId, authCtx, event, null);
    } catch (Exception e) {
      logger.warn("Failed to persist question response event for conversationId=" + conversationId, e);
    }
    return waitForResponse(projectKey, conversationId, authCtx, () -> {
          CobuildAskQuestionToUserService.QuestionResponse response =
            new CobuildAskQuestionToUserService.QuestionResponse(question.questionId(), body.rejected, body.answers, body.usedCustomAnswer);
          // A false result means no pending question was found under the id, reported as an
          // invalid-state error.
          boolean resolved = this.askQuestionToUserService.resolve(question.questionId(), response);
          if (!resolved) {
            throw new APIIllegalArgumentException(
              PublicAPICodes.ERR_PUBLICAPI_INVALID_STATE,
              "No pending question request found for conversationId=" + conversationId
            );
          }
    });
  }

  // Blocks the request thread until a terminal payload arrives for conversationId, for at most 30
  // minutes. The listener ignores updates for other conversations and non-terminal payloads, and
  // only the first terminal payload counts, since later complete calls on an already completed
  // future have no effect.
  private ConversationResponse waitForResponse(String projectKey, String conversationId, AuthCtx authCtx, Runnable sender) throws Exception {
    CompletableFuture<CobuildBackendToFrontendPayload> future = new CompletableFuture<>();
    DSSEventListener<CobuildStreamUpdateEvent> listener =
      event -> {
        if (!conversationId.equals(event.getConversationId())) {
          return;
        }
        CobuildBackendToFrontendPayload payload = event.getPayload();
        if (isTerminalPayload(payload)) {
            future.complete(payload);
        }
      };
    // Subscribing before sender.run ensures no terminal update is missed; the finally block
    // removes the listener on every exit path, including a timeout or an exception thrown by the
    // sender.
    this.pubSubService.subscribe("cobuild-stream-update", listener);
    try {
      sender.run();
      CobuildBackendToFrontendPayload payload = future.get(30L, TimeUnit.MINUTES);
      return toAssistantResponse(projectKey, conversationId, authCtx, payload);
    } catch (TimeoutException e) {
      // On timeout the active run for the conversation is cancelled, and the future too if still
      // open, then the client gets a RuntimeException.
      this.cobuildRuntimeService.cancelActiveRun(conversationId, true);
      if (!future.isDone()) {
        future.cancel(true);
      }
      throw new RuntimeException("Cobuild response timed out after " + 30 + " minutes for conversationId=" + conversationId);
    } finally {
      this.pubSubService.unsubscribe("cobuild-stream-update", listener);
    }
  }

  // Terminal means the assistant finished, failed, or paused for user input (a question, a delete
  // confirmation or a tool permission); each of these ends a blocking API call.
  private static boolean isTerminalPayload(CobuildBackendToFrontendPayload payload) {
    return (payload instanceof CobuildBackendToFrontendPayload.AssistantMessagePayload || payload instanceof CobuildBackendToFrontendPayload.AskQuestionToUserRequestPayload || payload instanceof CobuildBackendToFrontendPayload.DeleteConfirmationRequestPayload || payload instanceof CobuildBackendToFrontendPayload.ToolPermissionRequestPayload || payload instanceof CobuildBackendToFrontendPayload.ErrorPayload);
  }

  // Maps the terminal payload to the API response: a final message, a question or delete
  // confirmation the client must answer through the matching endpoint, or an error.
  private ConversationResponse toAssistantResponse(String projectKey, String conversationId, AuthCtx authCtx, CobuildBackendToFrontendPayload payload) {
    if (payload instanceof CobuildBackendToFrontendPayload.AssistantMessagePayload) {
      CobuildBackendToFrontendPayload.AssistantMessagePayload msg = (CobuildBackendToFrontendPayload.AssistantMessagePayload)payload;
      return new ConversationResponse("assistant_message", msg.message, false);
    }
    if (payload instanceof CobuildBackendToFrontendPayload.AskQuestionToUserRequestPayload) {
      CobuildBackendToFrontendPayload.AskQuestionToUserRequestPayload question = (CobuildBackendToFrontendPayload.AskQuestionToUserRequestPayload)payload;
      return new QuestionRequestResponse(question);
    }
    if (payload instanceof CobuildBackendToFrontendPayload.DeleteConfirmationRequestPayload) {
      CobuildBackendToFrontendPayload.DeleteConfirmationRequestPayload confirmation = (CobuildBackendToFrontendPayload.DeleteConfirmationRequestPayload)payload;
      return new DeleteConfirmationRequestResponse(confirmation.confirmationId, confirmation.objectsToDelete, confirmation.deletionImpacts);
    }
    if (payload instanceof CobuildBackendToFrontendPayload.ToolPermissionRequestPayload) {
      CobuildBackendToFrontendPayload.ToolPermissionRequestPayload permission = (CobuildBackendToFrontendPayload.ToolPermissionRequestPayload)payload;

      // The API offers no endpoint to grant a tool permission during a run, so the waiting request
      // is resolved with a denial at once and the client is told to resend with
      // allow_edit_project.
      denyPendingPermissionRequest(projectKey, conversationId, authCtx, permission.permissionId);
      return new ConversationResponse("error", buildMissingPermissionMessage(permission), true);
    }
    if (payload instanceof CobuildBackendToFrontendPayload.ErrorPayload) {
      CobuildBackendToFrontendPayload.ErrorPayload error = (CobuildBackendToFrontendPayload.ErrorPayload)payload;
      return new ConversationResponse("error", error.message, true);
    }
    // Fallback for any other payload type, flagged as an error with no message.
    return new ConversationResponse("unknown", null, true);
  }

  // The deny event is persisted first, with failures only logged, then the decision is applied to
  // the permission service whether or not persisting succeeded.
  private void denyPendingPermissionRequest(String projectKey, String conversationId, AuthCtx authCtx, String permissionId) {
    CobuildToolPermissionService.DecisionChoice choice = CobuildToolPermissionService.DecisionChoice.DENY;
    try {
      CobuildConversationRecord.Event.ToolPermissionResponseEvent event =
        new CobuildConversationRecord.Event.ToolPermissionResponseEvent(permissionId, choice, null);
      this.conversationUIStoreService.appendEvent(projectKey, conversationId, authCtx, event, null);
    } catch (Exception e) {
      logger.warn("Failed to persist permission deny event for conversationId=" + conversationId, e);
    }
    this.toolPermissionService.applyUserDecision(
      permissionId,
      new CobuildToolPermissionService.PermissionDecision(permissionId, choice)
    );
  }

  // With permissionGroup "edit_project" the text reads "Missing required Cobuild tool permission:
  // edit_project. Re-send ..."; with a null group that part is left out.
  private static String buildMissingPermissionMessage(CobuildBackendToFrontendPayload.ToolPermissionRequestPayload permission) {
    if (permission.permissionGroup == null) {
      return "Missing required Cobuild tool permission. Re-send the message with allow_edit_project=True to allow Cobuild to create and edit objects for that message.";
    }
    return "Missing required Cobuild tool permission: " + permission.permissionGroup + ". Re-send the message with allow_edit_project=True to allow Cobuild to create and edit objects for that message.";
  }

  // Resolves the caller from the request's ticket or API key, then requires the project READ_CONF
  // privilege and permission to use Cobuild, all inside one read transaction. A context that
  // passes these checks but is not a DSSAuthCtx is still rejected, because conversation
  // initialisation and runTurnAsync are given a DSSAuthCtx.
  private DSSAuthCtx checkReadAccess(HttpServletRequest req, String projectKey) throws Exception {
    try (Transaction ignored = this.transactionService.beginRead()) {
      AuthCtx authCtx = this.authService.getTicketOrKey(req);
      this.permissionsService.checkProjectPrivileges(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
      this.cobuildPermissionsService.checkCanUseCobuild(authCtx);
      if (!(authCtx instanceof DSSAuthCtx)) {
        throw new IllegalStateException("Expected DSSAuthCtx, got " + authCtx.getClass().getName());
      }
      return (DSSAuthCtx)authCtx;
    }
  }

  // Compares the stored owner login with the caller's identifier; a conversation without a
  // recorded owner passes for any caller who has read access.
  private void checkConversationOwnership(AuthCtx authCtx, String projectKey, String conversationId) throws Exception {
    // TODO cobuild: should the getConversation call be changed?
    CobuildConversationRecord conversation = this.conversationUIStoreService.getConversationUnsafe(projectKey, conversationId);
    if (conversation.ownerLogin != null && !conversation.ownerLogin.equals(authCtx.getIdentifier())) {
      throw new DKUSecurityException("You may not access another user's conversation");
    }
  }

  // Returned by createConversation; the id goes into every later conversation path.
  public static class StartConversationResponse {
    public String conversationId;

    public StartConversationResponse(String conversationId) {
      this.conversationId = conversationId;
    }
  }

  // Carries no fields; createConversation only requires that a body is present.
  public static class StartConversationRequest {}

  public static class SendMessageRequest {
    public String message;
    public boolean allowEditProject;
    /**
     * Package-private, with an empty list by default; each entry needs a type and an id, and
     * createUiContext fills in its zoneId and name.
     */
    List<UiContext.FlowNode> selectedObjects = new ArrayList<>();
  }

  // choice is APPROVE or CANCEL; options is passed unchanged into the confirmation response and
  // may be null.
  public static class DeleteConfirmationResponseRequest {
    public String choice;
    public List<TaggableObjectsDeletionService.DeletionRequestItem> options;
  }

  // answers defaults to an empty list; rejected and usedCustomAnswer are false when omitted.
  public static class QuestionResponseRequest {
    public boolean rejected;
    public List<String> answers = new ArrayList<>();
    public boolean usedCustomAnswer;
  }

  // type is "assistant_message", "error", "unknown" or a subclass's fixed value, and error is true
  // only for the "error" and "unknown" cases.
  public static class ConversationResponse {
    public String type;
    public String message;
    public boolean error;

    public ConversationResponse(String type, String message, boolean error) {
      this.type = type;
      this.message = message;
      this.error = error;
    }
  }

  // Returned when the run pauses before deleting objects; the client answers with confirmationId
  // through the confirmation endpoint.
  public static class DeleteConfirmationRequestResponse extends ConversationResponse {
    public String confirmationId;
    public List<TaggableObjectsService.TaggableObjectRefWithName> objectsToDelete;
    public TaggableObjectsDeletionService.DeletionImpact deletionImpacts;

    public DeleteConfirmationRequestResponse(String confirmationId, List<TaggableObjectsService.TaggableObjectRefWithName> objectsToDelete, TaggableObjectsDeletionService.DeletionImpact deletionImpacts) {
      super("delete_confirmation_request", null, false);
      this.confirmationId = confirmationId;
      this.objectsToDelete = objectsToDelete;
      this.deletionImpacts = deletionImpacts;
    }
  }

  // Returned when the run asks the user a question; the fields are copied from the payload so the
  // client can show the choices and answer through the question endpoint with questionId.
  public static class QuestionRequestResponse extends ConversationResponse {
    public String questionId;
    public String title;
    public List<String> predefinedAnswers;
    public boolean allowCustomAnswer;
    public boolean allowMultipleAnswers;
    public boolean selectFirstAnswerByDefault;

    public QuestionRequestResponse(CobuildBackendToFrontendPayload.AskQuestionToUserRequestPayload payload) {
      super("ask_question_to_user_request", null, false);
      this.questionId = payload.questionId;
      this.title = payload.title;
      this.predefinedAnswers = payload.predefinedAnswers;
      this.allowCustomAnswer = payload.allowCustomAnswer;
      this.allowMultipleAnswers = payload.allowMultipleAnswers;
      this.selectFirstAnswerByDefault = payload.selectFirstAnswerByDefault;
    }
  }
}
