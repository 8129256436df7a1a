/*
 * Serves the public REST API for a project's LLM conversations: listing, reading, creating,
 * updating and deleting conversations, reading their messages, and running a turn either as one
 * JSON response or as a stream. Every handler first authenticates the caller and checks a
 * project-level privilege. It then hands the work to ConversationService or
 * ConversationTurnService and turns the persisted objects into the response classes declared here.
 * Reads run inside a read transaction. Creates, updates and deletes run in a write transaction
 * that commits with a descriptive message before returning. The two turn handlers check access in
 * a short read transaction and call the turn service only after it has closed. Conversation
 * service exceptions become NotFoundException or MalformedRequestException.
 */
package com.daltetra.dip.server.api;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.conversations.ConversationAlreadyExistsException;
import com.daltetra.dip.llm.conversations.ConversationArchivedException;
import com.daltetra.dip.llm.conversations.ConversationNotFoundException;
import com.daltetra.dip.llm.conversations.ConversationService;
import com.daltetra.dip.llm.conversations.ConversationStateConflictException;
import com.daltetra.dip.llm.conversations.PersistedConversation;
import com.daltetra.dip.llm.conversations.PersistedConversationMessage;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ConversationTurnService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping({"/publicapi/projects/{projectKey}/conversations"})
public class PublicAPIConversationsController extends PublicAPIControllerBase {
    // Allowed top-level keys of a create body; it matches the public fields of
    // ConversationCreateRequest, so a new field there must also be added here or
    // parseConversationCreateRequest will reject it.
    private static final List<String> CONVERSATION_CREATE_REQUEST_FIELDS = List.of("conversationId", "endUserId", "defaultLlmId", "metadata");
    // Names of the ConversationTurnRequest fields, used only to give a more helpful error when a
    // client sends turn data to the create endpoint.
    private static final List<String> TURN_REQUEST_FIELDS = List.of(
        "parentMessageId",
        "llmId",
        "messages",
        "settings",
        "guardrails"
    );

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private ConversationService conversationService;

    @Autowired
    private ConversationTurnService conversationTurnService;

    // Body of the create endpoint, filled by JSON.parse only after its keys have been checked
    // against CONVERSATION_CREATE_REQUEST_FIELDS.
    public static class ConversationCreateRequest {
        public String conversationId;
        public String endUserId;
        public String defaultLlmId;
        public JsonObject metadata;
    }

    // Body of the update endpoint; every field is passed straight to updateProperties, and the
    // handler checks no keys, so unknown fields are not rejected the way they are on create.
    public static class ConversationUpdateRequest {
        public String endUserId;
        /**
         * Boxed so it can stay null when the body leaves it out; the handler passes the null on as
         * is.
         */
        public Boolean archived;
        public String defaultLlmId;
        public JsonObject metadata;
    }

    // Body shared by the turn endpoints (executeTurn and streamMessage); both hand its five fields
    // to ConversationTurnService in the same order.
    public static class ConversationTurnRequest {
        public String parentMessageId;
        public String llmId;
        public List<LLMClient.ChatMessage> messages;
        /**
         * Starts as a fresh instance, so settings is not null unless the deserialized body sets it
         * to null.
         */
        public LLMClient.CompletionSettings settings = new LLMClient.CompletionSettings();
        public GuardrailsPipelineSettings guardrails;
    }

    // Outgoing view of a PersistedConversation, filled field by field in toConversationResponse.
    public static class ConversationResponse {
        public String conversationId;
        public String queryingUserId;
        public String endUserId;
        /**
         * archivedAt and lastMessageAt are boxed so they can carry null, unlike createdAt and
         * updatedAt, which are always numbers.
         */
        public Long archivedAt;
        public long createdAt;
        public long updatedAt;
        public Long lastMessageAt;
        public String lastMessageId;
        public JsonObject currentContext;
        public String defaultLlmId;
        public JsonObject metadata;
    }

    // Outgoing view of one PersistedConversationMessage, built by toConversationMessageResponse.
    public static class ConversationMessageResponse {
        public String messageId;
        public String parentMessageId;
        public String queryingUserId;
        public String endUserId;
        public String role;
        public String status;
        public LLMClient.ChatMessage message;
        public JsonObject context;
        public JsonObject trace;
        public JsonObject errorMetadata;
        public long createdAt;
    }

    // Completion result plus the conversation identifiers; the inherited completion fields are
    // filled by copyTo, and the error fields below come from the SimpleCompletionResponseOrError.
    public static class ConversationTurnResponse extends LLMClient.SimpleCompletionResponse {
        public String conversationId;
        public String lastMessageId;
        public boolean ok;
        public LLMClient.LLMResponseErrorSource errorSource;
        public String errorCode;
        public LLMClient.LLMErrorType errorType;
        public String errorMessage;
    }

    // GET on the collection root; endUserId is an optional filter passed as null when absent, and
    // archived conversations are left out unless includeArchived=true.
    @AuditedCall({"msgType", "llm-conversations-list", "projectKey", "${projectKey}"})
    @RequestMapping(method = RequestMethod.GET, value = {"/"})
    @ResponseBody
    public List<ConversationResponse> listConversations(HttpServletRequest req,
            @PathVariable String projectKey,
            @RequestParam(value = "endUserId", required = false) String endUserId,
            @RequestParam(value = "includeArchived", required = false, defaultValue = "false") boolean includeArchived)
            throws DKUSecurityException, IOException {
        // The transaction is opened before authentication, so the identity lookup and privilege
        // check run inside it and it is closed on every exit path by try-with-resources.
        try (Transaction tx = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
            // Stream.toList gives an unmodifiable list, which is only serialized, never changed.
            return conversationService.list(projectKey, endUserId, includeArchived)
                .stream()
                .map(PublicAPIConversationsController::toConversationResponse)
                .toList();
        } catch (IllegalArgumentException e) {
            // Argument errors from the service become a malformed-request error rather than a
            // server error.
            throw new DKUControllerBase.MalformedRequestException(e.getMessage(), e);
        }
    }

    @AuditedCall({"msgType", "llm-conversation-get", "projectKey", "${projectKey}", "conversationId",
            "${conversationId}"})
    @RequestMapping(method = RequestMethod.GET, value = {"/{conversationId}"})
    @ResponseBody
    public ConversationResponse getConversation(HttpServletRequest req,
            @PathVariable String projectKey,
            @PathVariable String conversationId)
            throws DKUSecurityException, IOException {
        // Same read-transaction and READ_CONF check as listConversations.
        try (Transaction tx = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
            // A missing conversation surfaces as ConversationNotFoundException and is turned into
            // NotFoundException below.
            return toConversationResponse(conversationService.get(projectKey, conversationId));
        } catch (ConversationNotFoundException e) {
            throw new NotFoundException(e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            throw new DKUControllerBase.MalformedRequestException(e.getMessage(), e);
        }
    }

    // Optional messageId is passed as null when absent, and withThreads defaults to false; both
    // are interpreted by ConversationService.getMessages.
    @AuditedCall({"msgType", "llm-conversation-messages-get", "projectKey", "${projectKey}", "conversationId",
            "${conversationId}"})
    @RequestMapping(method = RequestMethod.GET, value = {"/{conversationId}/messages"})
    @ResponseBody
    public List<ConversationMessageResponse> getConversationMessages(HttpServletRequest req,
            @PathVariable String projectKey,
            @PathVariable String conversationId,
            @RequestParam(value = "messageId", required = false) String messageId,
            @RequestParam(value = "withThreads", required = false, defaultValue = "false") boolean withThreads)
            throws DKUSecurityException, IOException {
        try (Transaction tx = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
            // Each persisted message goes through toConversationMessageResponse, so a message with
            // no payload shows up with message set to null.
            return conversationService.getMessages(projectKey, conversationId, messageId, withThreads)
                .stream()
                .map(PublicAPIConversationsController::toConversationMessageResponse)
                .toList();
        } catch (ConversationNotFoundException e) {
            throw new NotFoundException(e.getMessage(), e);
        } catch (ConversationStateConflictException | IllegalArgumentException e) {
            // A state conflict while reading messages is reported to the client in the same way as
            // a bad argument.
            throw new DKUControllerBase.MalformedRequestException(e.getMessage(), e);
        }
    }

    // POST on the collection root; the body is taken as a raw JsonObject rather than bound to
    // ConversationCreateRequest so that its keys can be checked before binding.
    @AuditedCall({"msgType", "llm-conversation-create", "projectKey", "${projectKey}"})
    @RequestMapping(method = RequestMethod.POST, value = {"/"})
    @ResponseBody
    public ConversationResponse createConversation(HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey,
            @RequestBody JsonObject rawBody)
            throws DKUSecurityException, IOException {
        // Parsed before the write transaction opens, so a body with an unknown or turn-only key is
        // rejected without starting a write.
        ConversationCreateRequest body = parseConversationCreateRequest(rawBody);
        // beginWriteForAPI receives the request and the caller's identity is read back from the
        // transaction, unlike the read handlers, which call authService themselves.
        try (RWTransaction tx = transactionService.beginWriteForAPI(req)) {
            // Creating a conversation checks READ_CONF, the same privilege the read handlers
            // check.
            AuthCtx authCtx = tx.getUser();
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
            PersistedConversation created = conversationService.createEmptyConversation(projectKey,
                authCtx,
                body.conversationId,
                body.endUserId,
                body.defaultLlmId,
                body.metadata);
            // The 201 status is set before commit; if commit or conversion throws, the error
            // handling decides the final response.
            resp.setStatus(HttpServletResponse.SC_CREATED);
            // The commit message names the conversation by its stored id, which is read from the
            // created object, not from the request body.
            tx.commit("Created LLM conversation "
                + projectKey
                + "."
                + created.conversationId);
            return toConversationResponse(created);
        } catch (ConversationAlreadyExistsException | ConversationStateConflictException | ConversationArchivedException e) {
            // Duplicate id, state conflict and archived errors all become a malformed-request
            // error.
            throw new DKUControllerBase.MalformedRequestException(e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            throw new DKUControllerBase.MalformedRequestException(e.getMessage(), e);
        }
    }

    // Rejects unknown fields, with a dedicated message for fields that belong to a turn request
    private ConversationCreateRequest parseConversationCreateRequest(JsonObject body) {
        // A null body covers a request with no JSON object at all.
        require(body != null, "Required request body is missing");
        // Keys are checked in keySet order and the first bad one stops the loop, so only one
        // offending key is ever reported.
        for (String field : body.keySet()) {
            if (!CONVERSATION_CREATE_REQUEST_FIELDS.contains(field)) {
                // For example {"conversationId":"c1","messages":[]} fails here: "messages" is not
                // a create field but is a turn field, so the client is pointed to the turns
                // endpoint; {"foo":1} instead gets "Unknown field 'foo'".
                if (TURN_REQUEST_FIELDS.contains(field)) {
                    throw new DKUControllerBase.MalformedRequestException(
                        "Conversation creation does not execute turns; use POST /conversations/{conversationId}/turns");
                }
                throw new DKUControllerBase.MalformedRequestException("Unknown field '" + field + "'");
            }
        }
        // Only reached when every key is one of the four create fields.
        return JSON.parse(body, ConversationCreateRequest.class);
    }

    // POST to /{conversationId}/turns runs one turn and returns its result as a single JSON
    // object.
    @AuditedCall({"msgType", "llm-conversation-turn", "projectKey", "${projectKey}", "conversationId",
            "${conversationId}"})
    @RequestMapping(method = RequestMethod.POST,
        value = {"/{conversationId}/turns"})
    @ResponseBody
    public ConversationTurnResponse executeTurn(HttpServletRequest req,
            @PathVariable String projectKey,
            @PathVariable String conversationId,
            @RequestBody ConversationTurnRequest body)
            throws DKUSecurityException, IOException {
        // Checked before any transaction is opened.
        require(body != null, "Required request body is missing");
        try {
            AuthCtx authCtx;
            // The read transaction covers only authentication and the privilege check; authCtx is
            // kept in a local so it stays usable after the transaction closes, and the turn
            // service call runs outside it.
            try (Transaction tx = transactionService.beginRead()) {
                authCtx = authService.getTicketOrKey(req);
                permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
            }
            // The whole servlet request is passed along with the body fields, so the turn service
            // has access to the original request.
            ConversationTurnService.ConversationTurnExecutionResult result = conversationTurnService.appendAndExecute(req,
                projectKey,
                conversationId,
                authCtx,
                body.parentMessageId,
                body.llmId,
                body.messages,
                body.settings,
                body.guardrails);
            // lastMessageId may be null; toConversationTurnResponse copies it through unchanged.
            return toConversationTurnResponse(result.conversationId, result.lastMessageId, result.response);
        } catch (ConversationNotFoundException e) {
            throw new NotFoundException(e.getMessage(), e);
        } catch (ConversationAlreadyExistsException | ConversationStateConflictException | ConversationArchivedException e) {
            throw new DKUControllerBase.MalformedRequestException(e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            throw new DKUControllerBase.MalformedRequestException(e.getMessage(), e);
        } catch (DKUSecurityException e) {
            // Rethrown as is so the broad Exception clause below does not wrap a security failure
            // in an IOException.
            throw e;
        } catch (Exception e) {
            // Any other failure, including a checked one, is wrapped in an IOException with the
            // original as cause.
            throw new IOException("Failed to execute conversation turn", e);
        }
    }

    // Streaming twin of executeTurn: same body, access check and exception mapping, but the result
    // is written to the response by the turn service, so there is no @ResponseBody and no return
    // value.
    @AuditedCall({"msgType", "llm-conversation-stream", "projectKey", "${projectKey}", "conversationId",
            "${conversationId}"})
    @RequestMapping(method = RequestMethod.POST, value = {"/{conversationId}/streamed-completion"})
    public void streamMessage(HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String conversationId,
            @RequestBody ConversationTurnRequest body)
            throws DKUSecurityException, IOException {
        require(body != null, "Required request body is missing");
        try {
            AuthCtx authCtx;
            try (Transaction tx = transactionService.beginRead()) {
                authCtx = authService.getTicketOrKey(req);
                permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
            }
            // The HttpServletResponse is handed over, and the turn service writes the streamed
            // output into it.
            conversationTurnService.appendAndStream(req,
                resp,
                projectKey,
                conversationId,
                authCtx,
                body.parentMessageId,
                body.llmId,
                body.messages,
                body.settings,
                body.guardrails);
        } catch (ConversationNotFoundException e) {
            throw new NotFoundException(e.getMessage(), e);
        } catch (ConversationAlreadyExistsException | ConversationStateConflictException | ConversationArchivedException e) {
            throw new DKUControllerBase.MalformedRequestException(e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            throw new DKUControllerBase.MalformedRequestException(e.getMessage(), e);
        } catch (DKUSecurityException e) {
            throw e;
        } catch (Exception e) {
            // Unlike the streamed output, failures reach the caller as an IOException whose
            // message says the stream failed.
            throw new IOException("Failed to stream conversation turn", e);
        }
    }

    // PUT on /{conversationId} changes the stored properties of an existing conversation.
    @AuditedCall({"msgType", "llm-conversation-update", "projectKey", "${projectKey}", "conversationId",
            "${conversationId}"})
    @RequestMapping(method = RequestMethod.PUT, value = {"/{conversationId}"})
    @ResponseBody
    public ConversationResponse updateConversation(HttpServletRequest req,
            @PathVariable String projectKey,
            @PathVariable String conversationId,
            @RequestBody ConversationUpdateRequest body)
            throws DKUSecurityException, IOException {
        // A null body is rejected before a write transaction is opened.
        require(body != null, "Required request body is missing");
        // Identity comes from the write transaction, as in createConversation, and updating also
        // checks only READ_CONF.
        try (RWTransaction tx = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = tx.getUser();
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
            // Every field is passed even when it is null; updateProperties decides which values to
            // apply, including whether archived changes the archive state.
            PersistedConversation updated = conversationService.updateProperties(projectKey,
                conversationId,
                body.endUserId,
                body.archived,
                body.defaultLlmId,
                body.metadata);
            tx.commit("Updated LLM conversation " + projectKey + "." + conversationId);
            return toConversationResponse(updated);
        } catch (ConversationNotFoundException e) {
            throw new NotFoundException(e.getMessage(), e);
        } catch (ConversationAlreadyExistsException | ConversationStateConflictException | ConversationArchivedException e) {
            throw new DKUControllerBase.MalformedRequestException(e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            throw new DKUControllerBase.MalformedRequestException(e.getMessage(), e);
        }
    }

    // DELETE on /{conversationId} answers 204 with no body when it succeeds.
    @AuditedCall({"msgType", "llm-conversation-delete", "projectKey", "${projectKey}", "conversationId",
            "${conversationId}"})
    @RequestMapping(method = RequestMethod.DELETE, value = {"/{conversationId}"})
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteConversation(HttpServletRequest req,
            @PathVariable String projectKey,
            @PathVariable String conversationId)
            throws DKUSecurityException, IOException {
        try (RWTransaction tx = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = tx.getUser();
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_CONF});
            // A missing conversation raises ConversationNotFoundException, which becomes
            // NotFoundException below, and the commit is skipped.
            conversationService.delete(projectKey, conversationId);
            tx.commit("Deleted LLM conversation " + projectKey + "." + conversationId);
        } catch (ConversationNotFoundException e) {
            throw new NotFoundException(e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            throw new DKUControllerBase.MalformedRequestException(e.getMessage(), e);
        }
    }

    // Copies a persisted conversation into the outgoing view; the two JSON fields go through
    // JSON.deepCopy instead of being assigned directly.
    private static ConversationResponse toConversationResponse(PersistedConversation c) {
        ConversationResponse response = new ConversationResponse();
        response.conversationId = c.conversationId;
        response.queryingUserId = c.queryingUserId;
        response.endUserId = c.endUserId;
        response.archivedAt = c.archivedAt;
        response.createdAt = c.createdAt;
        response.updatedAt = c.updatedAt;
        response.lastMessageAt = c.lastMessageAt;
        response.lastMessageId = c.lastMessageId;
        response.currentContext = JSON.deepCopy(c.currentContext);
        response.defaultLlmId = c.defaultLlmId;
        response.metadata = JSON.deepCopy(c.metadata);
        return response;
    }

    // Copies a persisted message into the outgoing view, with the same JSON.deepCopy treatment for
    // context, trace and errorMetadata.
    private static ConversationMessageResponse toConversationMessageResponse(PersistedConversationMessage m) {
        ConversationMessageResponse response = new ConversationMessageResponse();
        response.messageId = m.messageId;
        response.parentMessageId = m.parentMessageId;
        response.queryingUserId = m.queryingUserId;
        response.endUserId = m.endUserId;
        response.role = m.role;
        response.status = m.status;
        // A message with no stored payload gets a null message rather than an empty ChatMessage.
        response.message = m.messagePayload == null ? null : new LLMClient.ChatMessage(m.messagePayload);
        response.context = JSON.deepCopy(m.context);
        response.trace = JSON.deepCopy(m.trace);
        response.errorMetadata = JSON.deepCopy(m.errorMetadata);
        response.createdAt = m.createdAt;
        return response;
    }

    // Builds the turn reply: conversationId and lastMessageId come from the turn result, the error
    // fields from the completion result.
    private static ConversationTurnResponse toConversationTurnResponse(String conversationId,
            @Nullable String lastMessageId,
            LLMClient.SimpleCompletionResponseOrError response) {
        ConversationTurnResponse conversationResponse = new ConversationTurnResponse();
        conversationResponse.conversationId = conversationId;
        conversationResponse.lastMessageId = lastMessageId;
        conversationResponse.ok = response.ok;
        conversationResponse.errorSource = response.errorSource;
        conversationResponse.errorCode = response.errorCode;
        conversationResponse.errorType = response.errorType;
        conversationResponse.errorMessage = response.errorMessage;
        // copyTo runs last and fills the fields that ConversationTurnResponse inherits from
        // SimpleCompletionResponse, so the reply carries both the conversation ids and the
        // completion output.
        response.copyTo(conversationResponse);
        return conversationResponse;
    }
}
