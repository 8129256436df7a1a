/*
 * Exposes the public API for cobuild assistant conversations, all under one fixed project key. It
 * covers creating a conversation, sending messages, approving or discarding a plan, and answering
 * pending deletion confirmations and questions. Every handler starts with
 * checkReadAccessAndOwnership, which resolves the caller in a short read transaction, checks
 * cobuild rights and conversation ownership, and stamps a cobuild context onto the auth context.
 * Handlers that start a run mint a run id before that check so the context carries it, and the
 * others pass null. The answer handlers later replace the context with the run id stored on the
 * pending item. Bodies are parsed from JSON and validated before any service call, and replies
 * wait on the run through base-class helpers.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.exceptions.APIIllegalArgumentException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.runtime.CobuildRuntimeService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.UUID;

import javax.annotation.Nullable;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPIMiraCobuildController extends PublicAPICobuildControllerBase {

    @AuditedCall({ "msgType", "agent-management-cobuild-conversation-create"})
    @RequestMapping(value = "/publicapi/agent-management/cobuild/conversations", method = RequestMethod.POST)
    @ResponseBody
    public void createConversation(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The id is minted here, before the access check, so the ownership check sees a
        // conversation that initializeConversation has not created yet.
        String conversationId = UUID.randomUUID().toString();
        DSSAuthCtx authCtx = checkReadAccessAndOwnership(req, conversationId, null);

        // new String(bytes) decodes the body with the platform default charset. The parsed body is
        // only required to be non-null; none of its fields are read in this handler.
        StartConversationRequest body = JSON.parse(new String(getRequestBodyData(req)), StartConversationRequest.class);
        checkNotNull(body, "body is required");

        // Creation happens only after the access and body checks pass, and the reply carries
        // nothing but the new id.
        conversationUIStoreService.initializeConversation("__DKU_MIRA_COBUILD__", conversationId, authCtx);
        writeJSON(resp, new StartConversationResponse(conversationId));
    }

    @AuditedCall({ "msgType", "agent-management-cobuild-message-send", "conversationId", "${conversationId}"})
    @RequestMapping(value = "/publicapi/agent-management/cobuild/conversations/{conversationId}/messages", method = RequestMethod.POST)
    @ResponseBody
    public void sendMessage(HttpServletRequest req, HttpServletResponse resp, @PathVariable String conversationId) throws Exception {
        // Each message gets its own run id. The access check stamps this id into the auth context,
        // so the run started by sendMessageAndWait is tied to it.
        String runId = CobuildRuntimeService.newRunId();
        DSSAuthCtx authCtx = checkReadAccessAndOwnership(req, conversationId, runId);

        var body = JSON.parse(new String(getRequestBodyData(req)), SendMessageRequest.class);
        checkNotNull(body, "body is required");
        // The message must be non-blank, while the other required fields only need to be non-null,
        // so an empty selectedObjects list is accepted.
        checkNotBlank(body.message, "message is required");
        checkNotNull(body.conversationMode, "conversationMode must not be null");
        checkNotNull(body.selectedObjects, "selectedObjects must not be null");
        // The mode switch is validated before anything is sent, so a rejected transition never
        // starts a run.
        planLifecycleService.validateModeTransition(authCtx, "__DKU_MIRA_COBUILD__", conversationId, body.conversationMode);

        // The edit permissions and intelligence level are passed through unchecked and may be
        // null.
        writeJSON(resp, sendMessageAndWait(authCtx, "__DKU_MIRA_COBUILD__", conversationId, runId, body.message, body.conversationMode, body.selectedObjects, body.allowEditProject, body.allowEditManagedFolderContents, body.intelligenceLevel));
    }

    @AuditedCall({ "msgType", "agent-management-cobuild-approve-plan", "conversationId", "${conversationId}"})
    @RequestMapping(value = "/publicapi/agent-management/cobuild/conversations/{conversationId}/plan/approve", method = RequestMethod.POST)
    @ResponseBody
    public void approvePlan(HttpServletRequest req, HttpServletResponse resp, @PathVariable String conversationId) throws Exception {
        String projectKey = "__DKU_MIRA_COBUILD__";
        String runId = CobuildRuntimeService.newRunId();
        DSSAuthCtx authCtx = checkReadAccessAndOwnership(req, conversationId, runId);

        ApprovePlanRequest body = JSON.parse(new String(getRequestBodyData(req)), ApprovePlanRequest.class);
        checkNotNull(body, "body is required");

        // Grants are recorded against this run id before the plan is approved, so the run started
        // by approvePlan can already use them. Each managed folder gets its own grant.
        if (body.allowEditProject)
            conversationUIStoreService.grantPromptOrConversationToolPermission(projectKey, conversationId, runId, "edit_project");
        // A null folder list means no folder grants, the same as an empty list.
        if (body.allowEditManagedFolderContents != null) {
            for (String folderId : body.allowEditManagedFolderContents)
                conversationUIStoreService.grantPromptOrConversationToolPermission(projectKey, conversationId, runId, CobuildPermissionGroups.editManagedFolderContentPermissionDefinitionGrant(folderId));
        }

        // The approval is handed to waitForResponse as a callback, and the reply that the callback
        // produces is written as JSON.
        writeJSON(resp, waitForResponse(projectKey, conversationId, authCtx, () -> planLifecycleService.approvePlan(authCtx, projectKey, conversationId, runId, body.intelligenceLevel, null, true)));
    }

    @AuditedCall({ "msgType", "agent-management-cobuild-discard-plan", "conversationId", "${conversationId}"})
    @RequestMapping(value = "/publicapi/agent-management/cobuild/conversations/{conversationId}/plan/discard", method = RequestMethod.POST)
    @ResponseBody
    public void discardPlan(HttpServletRequest req, HttpServletResponse resp, @PathVariable String conversationId) throws Exception {
        String projectKey = "__DKU_MIRA_COBUILD__";
        // Discarding starts no run, so no run id is stamped, and the reply is an empty JSON
        // object.
        DSSAuthCtx authCtx = checkReadAccessAndOwnership(req, conversationId, null);
        planLifecycleService.discardPlan(authCtx, projectKey, conversationId, null);
        writeEmptyJSONObj(resp);
    }

    @AuditedCall({ "msgType", "agent-management-cobuild-confirmation-answer", "conversationId", "${conversationId}", "confirmationId", "${confirmationId}"})
    @RequestMapping(value = "/publicapi/agent-management/cobuild/conversations/{conversationId}/confirmation/{confirmationId}", method = RequestMethod.POST)
    @ResponseBody
    public void answerConfirmation(HttpServletRequest req, HttpServletResponse resp, @PathVariable String conversationId, @PathVariable String confirmationId) throws Exception {
        String projectKey = "__DKU_MIRA_COBUILD__";
        DSSAuthCtx authCtx = checkReadAccessAndOwnership(req, conversationId, null);

        DeleteConfirmationAnswerRequest body = JSON.parse(new String(getRequestBodyData(req)), DeleteConfirmationAnswerRequest.class);
        // Ownership is checked again against the same fixed project key, before the body is
        // validated.
        checkConversationOwnership(authCtx, projectKey, conversationId);
        checkNotNull(body, "body is required");
        checkNotNull(body.choice, "choice is required");

        // The lookup uses both ids, so a null result means nothing is pending for this exact pair;
        // that is reported as an invalid parameter.
        var confirmation = objectsDeletionConfirmationService.getConfirmation(conversationId, confirmationId);
        if(confirmation == null){
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "No pending confirmationId=" + confirmationId + " for conversationId=" + conversationId);
        }

        // The context is replaced so that it carries the run id of the run that raised the
        // confirmation, rather than the null run id set by the access check. The answer then
        // resumes that run.
        authCtx.aiAssistantContext = new AuthCtx.CobuildContext(conversationId, confirmation.executionContext().runId());
        writeJSON(resp, sendDeleteConfirmationAndWait(authCtx, projectKey, confirmation, body));
    }

    @AuditedCall({ "msgType", "agent-management-cobuild-question-answer", "conversationId", "${conversationId}", "questionId", "${questionId}"})
    @RequestMapping(value = "/publicapi/agent-management/cobuild/conversations/{conversationId}/question/{questionId}", method = RequestMethod.POST)
    @ResponseBody
    public void answerQuestion(HttpServletRequest req, HttpServletResponse resp, @PathVariable String conversationId, @PathVariable String questionId) throws Exception {
        String projectKey = "__DKU_MIRA_COBUILD__";
        DSSAuthCtx authCtx = checkReadAccessAndOwnership(req, conversationId, null);

        QuestionResponseRequest body = JSON.parse(new String(getRequestBodyData(req)), QuestionResponseRequest.class);
        checkNotNull(body, "body is required");
        checkNotNull(body.answers, "answers must not be null");
        checkNotNull(body.selectedObjects, "selectedObjects must not be null");

        // The question is found by its id alone. The conversation comparison below therefore
        // rejects a pending question that belongs to a different conversation.
        var q = askQuestionToUserService.findPendingQuestion(questionId);
        checkNotNull(q, "No pending question found for questionId=" + questionId);
        if (!q.executionContext().conversationId().equals(conversationId)) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "No pending questionId=" + questionId + " for conversationId=" + conversationId);
        }

        // As with confirmations, the context takes the run id of the run that asked the question,
        // so the answer reaches that run.
        authCtx.aiAssistantContext = new AuthCtx.CobuildContext(conversationId, q.executionContext().runId());
        writeJSON(resp, sendQuestionResponseAndWait(authCtx, projectKey, q, body));
    }

    /**
     * Resolves and checks the caller for the fixed cobuild project, then returns the same auth
     * object with its cobuild context set. runId may be null when no run is being started.
     */
    private DSSAuthCtx checkReadAccessAndOwnership(HttpServletRequest req, String conversationId,  @Nullable String runId) throws Exception {
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            cobuildPermissionsService.checkCanUseCobuild(authCtx);
            checkConversationOwnership(authCtx, "__DKU_MIRA_COBUILD__", conversationId);
            // The context is set on the resolved object itself, and the callers keep using and may
            // overwrite that same object.
            authCtx.aiAssistantContext = new AuthCtx.CobuildContext(conversationId, runId);

            // Only DSS auth contexts are returned. Any other kind fails with IllegalStateException
            // after the permission checks have already passed.
            if (!(authCtx instanceof DSSAuthCtx ctx))
                throw new IllegalStateException("Expected DSSAuthCtx, got " + authCtx.getClass().getName());

            return ctx;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.publicapi");
}
