/*
 * Serves the public REST API for assistant ("cobuild") conversations: a status check, creating
 * conversations, sending messages, approving or discarding plans, and answering pending deletion
 * confirmations and questions. Each conversation endpoint first calls checkReadAccessAndOwnership,
 * which checks project READ_CONF privilege, the right to use cobuild and conversation ownership
 * inside a read transaction, then tags the caller's auth context with the conversation id and, if
 * one applies, a run id. Each handler then parses its JSON body, rejects missing fields, and hands
 * off to the inherited services and wait helpers, writing their result back as JSON.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.exceptions.APIIllegalArgumentException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildObjectsDeletionConfirmationService;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.runtime.CobuildRuntimeService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/publicapi")
public class PublicAPICobuildController extends PublicAPICobuildControllerBase {

    /**
     * GET /cobuild/status
     */
    @RequestMapping(value = "/cobuild/status", method = RequestMethod.GET)
    public @ResponseBody void getCobuildStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The read transaction is held only while access is checked and the status is written;
        // try-with-resources closes it even when a call throws.
        try (var ignored = transactionService.beginRead()) {
            var accessCheck = cobuildPermissionsService.checkCobuildAccess(authService.getTicketOrKey(req), null);
            // Unlike the other endpoints, a caller without access gets a normal answer with
            // enabled=false and the reason, not an exception. Map.of rejects null values, so this
            // branch needs a non-null reason.
            Map<String, Object> status = accessCheck.authorized() ? Map.of("enabled", true)
                    : Map.of("enabled", false, "reason", accessCheck.unauthorizedReason());
            writeJSON(resp, status);
        }
    }

    /**
     * POST /projects/{projectKey}/cobuild/conversations
     */
    @AuditedCall({"msgType", "cobuild-conversation-create", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/projects/{projectKey}/cobuild/conversations", method = RequestMethod.POST)
    public @ResponseBody void createConversation(HttpServletRequest req, HttpServletResponse resp,
                                                @PathVariable String projectKey) throws Exception {
        // The server generates the conversation id before the ownership check, so that check and
        // the new auth context both use the fresh id. There is no run id yet because no run has
        // started.
        String conversationId = UUID.randomUUID().toString();
        DSSAuthCtx authCtx = checkReadAccessAndOwnershipNoRunId(req, projectKey, conversationId);
        // The body bytes are decoded with the platform default charset. Only its presence is
        // checked here.
        StartConversationRequest body = JSON.parse(new String(getRequestBodyData(req)), StartConversationRequest.class);
        checkNotNull(body, "body is required");
        // The conversation store is initialized before the id is returned, so later calls that use
        // this id find an existing conversation.
        conversationUIStoreService.initializeConversation(projectKey, conversationId, authCtx);
        writeJSON(resp, new StartConversationResponse(conversationId));
    }

    /**
     * POST /projects/{projectKey}/cobuild/conversations/{conversationId}/messages
     */
    @AuditedCall({"msgType", "cobuild-message-send", "projectKey", "${projectKey}", "conversationId", "${conversationId}"})
    @RequestMapping(value = "/projects/{projectKey}/cobuild/conversations/{conversationId}/messages", method = RequestMethod.POST)
    public @ResponseBody void sendMessage(HttpServletRequest req, HttpServletResponse resp,
                                          @PathVariable String projectKey,
                                          @PathVariable String conversationId) throws Exception {
        // Each message gets its own run id, and the ownership check stores it in the auth context
        // so all work for this message belongs to one run.
        String runId = CobuildRuntimeService.newRunId();
        DSSAuthCtx authCtx = checkReadAccessAndOwnership(req, projectKey, conversationId, runId);
        SendMessageRequest body = JSON.parse(new String(getRequestBodyData(req)), SendMessageRequest.class);
        checkNotNull(body, "body is required");
        // Checks run in order and the first failure is reported. The message must be non-blank,
        // and the mode and object selection must be present.
        checkNotBlank(body.message, "message is required");
        checkNotNull(body.conversationMode, "conversationMode must not be null");
        checkNotNull(body.selectedObjects, "selectedObjects must not be null");
        // An invalid mode change is rejected here, before any message reaches the runtime.
        planLifecycleService.validateModeTransition(authCtx, projectKey, conversationId, body.conversationMode);
        // The call blocks until the conversation produces a response, and that response becomes
        // the HTTP body.
        writeJSON(resp, sendMessageAndWait(authCtx, projectKey, conversationId, runId,
                body.message, body.conversationMode, body.selectedObjects,
                body.allowEditProject, body.allowEditManagedFolderContents, body.intelligenceLevel));
    }

    /**
     * POST /projects/{projectKey}/cobuild/conversations/{conversationId}/plan/approve
     */
    @AuditedCall({"msgType", "approve-cobuild-plan", "projectKey", "${projectKey}", "conversationId", "${conversationId}"})
    @RequestMapping(value = "/projects/{projectKey}/cobuild/conversations/{conversationId}/plan/approve", method = RequestMethod.POST)
    public @ResponseBody void approvePlan(HttpServletRequest req, HttpServletResponse resp,
                                          @PathVariable String projectKey,
                                          @PathVariable String conversationId) throws Exception {
        String runId = CobuildRuntimeService.newRunId();
        DSSAuthCtx authCtx = checkReadAccessAndOwnership(req, projectKey, conversationId, runId);
        ApprovePlanRequest body = JSON.parse(new String(getRequestBodyData(req)), ApprovePlanRequest.class);
        checkNotNull(body, "body is required");
        // Tool permissions are granted against the new run id before the plan is approved, so the
        // approved run already holds them when it executes.
        if (body.allowEditProject) {
            conversationUIStoreService.grantPromptOrConversationToolPermission(projectKey, conversationId, runId, "edit_project");
        }
        // A null folder list grants nothing, the same as an empty one. Each listed folder id gets
        // its own managed-folder edit grant.
        if (body.allowEditManagedFolderContents != null) {
            for (String folderId : body.allowEditManagedFolderContents) {
                conversationUIStoreService.grantPromptOrConversationToolPermission(projectKey, conversationId, runId, CobuildPermissionGroups.editManagedFolderContentPermissionDefinitionGrant(folderId));
            }
        }
        // Approval is handed to waitForResponse as a callback, and the response that helper waits
        // for is what gets written.
        writeJSON(resp, waitForResponse(projectKey, conversationId, authCtx,
                () -> planLifecycleService.approvePlan(authCtx, projectKey, conversationId, runId, body.intelligenceLevel, null, true)));
    }

    /**
     * POST /projects/{projectKey}/cobuild/conversations/{conversationId}/plan/discard
     */
    @AuditedCall({"msgType", "discard-cobuild-plan", "projectKey", "${projectKey}", "conversationId", "${conversationId}"})
    @RequestMapping(value = "/projects/{projectKey}/cobuild/conversations/{conversationId}/plan/discard", method = RequestMethod.POST)
    public @ResponseBody void discardPlan(HttpServletRequest req, HttpServletResponse resp,
                                          @PathVariable String projectKey,
                                          @PathVariable String conversationId) throws Exception {
        // Discarding starts no run, so the context carries only the conversation id.
        DSSAuthCtx authCtx = checkReadAccessAndOwnershipNoRunId(req, projectKey, conversationId);
        planLifecycleService.discardPlan(authCtx, projectKey, conversationId, null);
        // On success the reply is an empty JSON object.
        writeEmptyJSONObj(resp);
    }

    /**
     * POST /projects/{projectKey}/cobuild/conversations/{conversationId}/confirmation/{confirmationId}
     */
    @AuditedCall({"msgType", "cobuild-confirmation-answer", "projectKey", "${projectKey}", "conversationId", "${conversationId}", "confirmationId", "${confirmationId}"})
    @RequestMapping(value = "/projects/{projectKey}/cobuild/conversations/{conversationId}/confirmation/{confirmationId}", method = RequestMethod.POST)
    public @ResponseBody void answerConfirmation(HttpServletRequest req, HttpServletResponse resp,
                                                 @PathVariable String projectKey,
                                                 @PathVariable String conversationId,
                                                 @PathVariable String confirmationId) throws Exception {
        DSSAuthCtx authCtx = checkReadAccessAndOwnershipNoRunId(req, projectKey, conversationId);
        DeleteConfirmationAnswerRequest body = JSON.parse(new String(getRequestBodyData(req)), DeleteConfirmationAnswerRequest.class);
        checkConversationOwnership(authCtx, projectKey, conversationId);
        checkNotNull(body, "body is required");
        checkNotNull(body.choice, "choice is required");
        // The confirmation is looked up by both conversation id and confirmation id. Null means
        // nothing is pending for that pair, and the caller gets an invalid-parameter error instead
        // of a null dereference below.
        CobuildObjectsDeletionConfirmationService.PendingConfirmation confirmation = objectsDeletionConfirmationService.getConfirmation(conversationId, confirmationId);
        if (confirmation == null) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "No pending confirmationId=" + confirmationId + " for conversationId=" + conversationId);
        }
        // The run-less context from the access check is replaced by one carrying the run id of the
        // run that raised the confirmation, so the answer goes back to that run.
        authCtx.aiAssistantContext = new AuthCtx.CobuildContext(conversationId, confirmation.executionContext().runId());
        writeJSON(resp, sendDeleteConfirmationAndWait(authCtx, projectKey, confirmation, body));
    }

    /**
     * POST /projects/{projectKey}/cobuild/conversations/{conversationId}/question/{questionId}
     */
    @AuditedCall({"msgType", "cobuild-question-answer", "projectKey", "${projectKey}", "conversationId", "${conversationId}", "questionId", "${questionId}"})
    @RequestMapping(value = "/projects/{projectKey}/cobuild/conversations/{conversationId}/question/{questionId}", method = RequestMethod.POST)
    public @ResponseBody void answerQuestion(HttpServletRequest req, HttpServletResponse resp,
                                             @PathVariable String projectKey,
                                             @PathVariable String conversationId,
                                             @PathVariable String questionId) throws Exception {
        DSSAuthCtx authCtx = checkReadAccessAndOwnershipNoRunId(req, projectKey, conversationId);
        QuestionResponseRequest body = JSON.parse(new String(getRequestBodyData(req)), QuestionResponseRequest.class);
        checkNotNull(body, "body is required");
        checkNotNull(body.answers, "answers must not be null");
        checkNotNull(body.selectedObjects, "selectedObjects must not be null");
        // Questions are looked up by question id alone, so the check below compares the question's
        // conversation with the path value. This rejects an answer sent through another
        // conversation's URL.
        var question = askQuestionToUserService.findPendingQuestion(questionId);
        checkNotNull(question, "No pending question found for questionId=" + questionId);
        if (!question.executionContext().conversationId().equals(conversationId)) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "No pending questionId=" + questionId + " for conversationId=" + conversationId);
        }
        // As with confirmations, the context takes the run id of the run that asked the question.
        authCtx.aiAssistantContext = new AuthCtx.CobuildContext(conversationId, question.executionContext().runId());
        writeJSON(resp, sendQuestionResponseAndWait(authCtx, projectKey, question, body));
    }

    /**
     * Used by endpoints that start no new run, or that resume an existing run whose id is only
     * known after a lookup.
     */
    private DSSAuthCtx checkReadAccessAndOwnershipNoRunId(HttpServletRequest req, String projectKey, String conversationId) throws Exception {
        return checkReadAccessAndOwnership(req, projectKey, conversationId, null);
    }

    /**
     * The checks run in a fixed order: project privilege, then cobuild usage, then conversation
     * ownership. The first failure throws and stops the request. The returned context is the same
     * object the checks saw, now tagged with the conversation and run ids.
     */
    private DSSAuthCtx checkReadAccessAndOwnership(HttpServletRequest req, String projectKey, String conversationId, @Nullable String runId) throws Exception {
        try (var ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            cobuildPermissionsService.checkCanUseCobuild(authCtx);
            checkConversationOwnership(authCtx, projectKey, conversationId);
            // runId may be null. In that case the context names only the conversation until a
            // handler replaces it.
            authCtx.aiAssistantContext = new AuthCtx.CobuildContext(conversationId, runId);
            // Handlers need the DSSAuthCtx subtype. Any other kind of context fails here with
            // IllegalStateException, after it has already been tagged.
            if (!(authCtx instanceof DSSAuthCtx ctx)) {
                throw new IllegalStateException("Expected DSSAuthCtx, got " + authCtx.getClass().getName());
            }
            return ctx;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.publicapi");

}
