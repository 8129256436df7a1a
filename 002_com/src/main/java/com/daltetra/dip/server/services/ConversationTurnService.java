/*
 * Runs one turn of a persisted LLM conversation, either as a single blocking completion or as a
 * server-sent-event stream. Both entry points first validate and normalize the incoming messages,
 * resolve the model id from the request or the conversation default, validate access, and store
 * the inputs as a prepared turn. The completion query is then built from that turn's stored
 * history and context. Whatever the model call returns, including a failure turned into an error
 * response, is persisted against the prepared turn before the conversation is reloaded for its
 * last message id. The streaming path then sends that id as a metadata event, followed by an error
 * event when the response was not ok.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.llm.conversations.ConversationService;
import com.daltetra.dip.llm.conversations.PersistedConversation;
import com.daltetra.dip.llm.conversations.PersistedConversationMessage;
import com.daltetra.dip.llm.conversations.PreparedConversationTurn;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.utils.StreamingChunkEmitter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.streaming.endpoints.httpsse.MiniSSEEmitter;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConversationTurnService {

    @Autowired
    private ConversationService conversationService;

    @Autowired
    private PublicAPILLMCompletionService llmCompletionService;

    /**
     * Returned by appendAndExecute; its only construction passes persisted as true because it
     * happens after persistence succeeded, and lastMessageId comes from the conversation reloaded
     * after that write.
     */
    public static class ConversationTurnExecutionResult {
        public final String conversationId;
        public final @Nullable String lastMessageId;
        public final LLMClient.SimpleCompletionResponseOrError response;
        public final boolean persisted;

        private ConversationTurnExecutionResult(String conversationId,
                                                @Nullable String lastMessageId,
                                                LLMClient.SimpleCompletionResponseOrError response,
                                                boolean persisted) {
            this.conversationId = conversationId;
            this.lastMessageId = lastMessageId;
            this.response = response;
            this.persisted = persisted;
        }
    }

    /**
     * Serialized with JSON.json as the data of the "conversation-metadata" event, so its field
     * names become the JSON keys a client reads.
     */
    private static final class ConversationStreamMetadata {
        public String conversationId;
        public String lastMessageId;
    }

    /**
     * Carries the resolved model id together with the turn whose inputs are already stored, from
     * prepareExecution through query building to response persistence.
     */
    private static final class PreparedExecution {
        private final String llmId;
        private final PreparedConversationTurn turn;

        private PreparedExecution(String llmId, PreparedConversationTurn turn) {
            this.llmId = llmId;
            this.turn = turn;
        }
    }

    /**
     * Adds two closing events to the chunk emitter that streamSingleCompletion writes into, using
     * the inherited miniSSEEmitter so they follow the completion chunks on the same response.
     */
    private static final class ConversationStreamingChunkEmitter extends StreamingChunkEmitter {
        private ConversationStreamingChunkEmitter(MiniSSEEmitter miniSSEEmitter) {
            super(miniSSEEmitter);
        }

        private void emitConversationMetadata(String conversationId, String lastMessageId) throws Exception {
            ConversationStreamMetadata metadata = new ConversationStreamMetadata();
            metadata.conversationId = conversationId;
            metadata.lastMessageId = lastMessageId;
            miniSSEEmitter.sendEventWithData("conversation-metadata", JSON.json(metadata), false);
        }

        /**
         * Copies the four error fields of a failed response into a streamed error chunk, so a
         * streaming client sees the failure in the same shape as other streamed errors.
         */
        private void emitCompletionError(LLMClient.SimpleCompletionResponseOrError response) throws Exception {
            LLMClient.StreamedCompletionResponseError errorChunk = new LLMClient.StreamedCompletionResponseError();
            errorChunk.errorCode = response.errorCode;
            errorChunk.errorMessage = response.errorMessage;
            errorChunk.errorType = response.errorType;
            errorChunk.errorSource = response.errorSource;
            miniSSEEmitter.sendEventWithData("error-chunk", JSON.json(errorChunk), true);
        }
    }

    /**
     * Validation, model resolution and access checks in prepareExecution throw before
     * persistInputMessages runs, while a failure of the model call itself still ends with a stored
     * error response.
     */
    public ConversationTurnExecutionResult appendAndExecute(HttpServletRequest req,
                                                            String projectKey,
                                                            String conversationId,
                                                            AuthCtx authCtx,
                                                            @Nullable String parentMessageId,
                                                            @Nullable String llmId,
                                                            @Nullable List<LLMClient.ChatMessage> inputMessages,
                                                            LLMClient.@Nullable CompletionSettings settings,
                                                            @Nullable GuardrailsPipelineSettings guardrails) throws Exception {
        PreparedExecution prepared = prepareExecution(req, projectKey, conversationId, authCtx, parentMessageId, llmId, inputMessages);

        Exception executionException = null;
        LLMClient.SimpleCompletionResponseOrError response;
        try {
            LLMClient.SingleCompletionQuery query = buildQuery(prepared.turn);
            // Null settings become a fresh default CompletionSettings; guardrails are passed on as
            // given, null included.
            response = llmCompletionService.executeSingleCompletion(req, projectKey, prepared.llmId, query,
                    settings == null ? new LLMClient.CompletionSettings() : settings, guardrails);
        } catch (Exception e) {
            // The exception is kept only so it can be rethrown if persistence fails; when
            // persistence succeeds the caller receives just the error response, not the exception.
            executionException = e;
            response = LLMClient.SimpleCompletionResponseOrError.fromError(e);
        }

        // Only RuntimeException is caught here; anything else thrown by persistence passes out
        // without the execution exception attached.
        try {
            conversationService.persistPreparedResponse(prepared.turn, authCtx, response);
        } catch (RuntimeException e) {
            // Prefer surfacing the original execution failure, keeping the persistence failure attached
            if (executionException != null) {
                executionException.addSuppressed(e);
                throw executionException;
            }
            // When the model call succeeded, the persistence failure is thrown on its own and the
            // completed response never reaches the caller.
            throw e;
        }
        // Reloaded so lastMessageId reflects the response just persisted; conversationId is also
        // read from this reloaded record.
        PersistedConversation conversation = conversationService.get(projectKey, conversationId);
        return new ConversationTurnExecutionResult(conversation.conversationId, conversation.lastMessageId, response, true);
    }

    /**
     * prepareExecution runs before the emitter is created, so rejected input throws without an SSE
     * emitter. An exception from the stream call is not kept, and an exception from persistence
     * leaves the try-with-resources with no metadata or error event sent.
     */
    public void appendAndStream(HttpServletRequest req,
                                HttpServletResponse resp,
                                String projectKey,
                                String conversationId,
                                AuthCtx authCtx,
                                @Nullable String parentMessageId,
                                @Nullable String llmId,
                                @Nullable List<LLMClient.ChatMessage> inputMessages,
                                LLMClient.@Nullable CompletionSettings settings,
                                @Nullable GuardrailsPipelineSettings guardrails) throws Exception {
        PreparedExecution prepared = prepareExecution(req, projectKey, conversationId, authCtx, parentMessageId, llmId, inputMessages);

        // try-with-resources closes the emitter after the final events, and also when persistence
        // or the reload throws.
        try (MiniSSEEmitter miniSSEEmitter = new MiniSSEEmitter(resp, false)) {
            ConversationStreamingChunkEmitter emitter = new ConversationStreamingChunkEmitter(miniSSEEmitter);
            LLMClient.SingleCompletionQuery query = buildQuery(prepared.turn);
            // A failed stream call is turned into an error response so the turn is still closed in
            // storage.
            LLMClient.SimpleCompletionResponseOrError response;
            try {
                response = llmCompletionService.streamSingleCompletion(
                        req,
                        projectKey,
                        prepared.llmId,
                        query,
                        settings == null ? new LLMClient.CompletionSettings() : settings,
                        guardrails,
                        emitter
                );
            } catch (Exception e) {
                response = LLMClient.SimpleCompletionResponseOrError.fromError(e);
            }

            conversationService.persistPreparedResponse(prepared.turn, authCtx, response);
            PersistedConversation persistedConversation = conversationService.get(projectKey, conversationId);
            // Sent only after persistence so lastMessageId is the stored response's id; the
            // conversationId argument is used here, not the reloaded record's.
            emitter.emitConversationMetadata(conversationId, persistedConversation.lastMessageId);
            // The error event is the last one written; an ok response ends with the metadata
            // event.
            if (!response.ok) {
                emitter.emitCompletionError(response);
            }
        }
    }

    /**
     * Checks run before any write: messages are normalized, the conversation is loaded for its
     * default model, the id is resolved and access is validated, and only then are the inputs
     * stored.
     */
    private PreparedExecution prepareExecution(HttpServletRequest req,
                                               String projectKey,
                                               String conversationId,
                                               AuthCtx authCtx,
                                               @Nullable String parentMessageId,
                                               @Nullable String llmId,
                                               @Nullable List<LLMClient.ChatMessage> inputMessages) throws Exception {
        List<LLMClient.ChatMessage> normalizedInputMessages = normalizeInputMessages(inputMessages);
        PersistedConversation conversation = conversationService.get(projectKey, conversationId);
        // Both ids are trimmed to null, so a blank request llmId falls back to the default: "  "
        // with default "m1" resolves to "m1", and blanks on both sides throw.
        String effectiveLlmId = requireEffectiveLlmId(StringUtils.trimToNull(llmId), StringUtils.trimToNull(conversation.defaultLlmId));
        llmCompletionService.validateSingleCompletionAccess(req, projectKey, effectiveLlmId);

        // parentMessageId is passed through unchecked and may be null.
        PreparedConversationTurn preparedTurn = conversationService.persistInputMessages(
                projectKey,
                conversation,
                authCtx,
                parentMessageId,
                normalizedInputMessages
        );
        return new PreparedExecution(effectiveLlmId, preparedTurn);
    }

    /**
     * The query is built only from the prepared turn's stored history and base context, not from
     * the request's raw messages.
     */
    private static LLMClient.SingleCompletionQuery buildQuery(PreparedConversationTurn preparedTurn) {
        LLMClient.SingleCompletionQuery query = new LLMClient.SingleCompletionQuery();
        // The deep copy keeps later edits to the query context from changing the prepared turn's
        // baseContext; a missing context becomes an empty object.
        query.context = preparedTurn.baseContext == null ? new JsonObject() : preparedTurn.baseContext.deepCopy();
        query.messages = new ArrayList<>();
        for (PersistedConversationMessage persistedMessage : preparedTurn.historyMessages) {
            query.messages.add(new LLMClient.ChatMessage(persistedMessage.messagePayload));
        }
        return query;
    }

    /**
     * Returns either a one-element list merging a pure tool or pure validation-response
     * continuation, or the input list itself. Two tool messages with 1 and 2 outputs become one
     * tool message with 3 outputs, in input order.
     */
    private static List<LLMClient.ChatMessage> normalizeInputMessages(@Nullable List<LLMClient.ChatMessage> inputMessages) {
        if (inputMessages == null || inputMessages.isEmpty()) {
            throw new IllegalArgumentException("Field 'messages' must not be empty");
        }
        // Nulls are rejected first because every role check below reads message.role.
        for (LLMClient.ChatMessage inputMessage : inputMessages) {
            if (inputMessage == null) {
                throw new IllegalArgumentException("Conversation input messages must not contain null entries");
            }
        }

        // A continuation made only of tool messages is merged into a single tool message
        if (inputMessages.stream().allMatch(message -> "tool".equals(message.role))) {
            LLMClient.ChatMessage normalizedMessage = new LLMClient.ChatMessage();
            normalizedMessage.role = "tool";
            normalizedMessage.toolOutputs = new ArrayList<>();
            for (LLMClient.ChatMessage inputMessage : inputMessages) {
                validateToolInputMessage(inputMessage);
                // Each message is validated before its outputs are appended, so the first invalid
                // one throws and no merged message is returned.
                normalizedMessage.toolOutputs.addAll(inputMessage.toolOutputs);
            }
            // List.of returns an immutable list, unlike the input list returned at the end.
            return List.of(normalizedMessage);
        }

        // Same for a continuation made only of tool validation responses
        if (inputMessages.stream().allMatch(message -> "toolValidationResponses".equals(message.role))) {
            LLMClient.ChatMessage normalizedMessage = new LLMClient.ChatMessage();
            normalizedMessage.role = "toolValidationResponses";
            normalizedMessage.toolValidationResponses = new ArrayList<>();
            for (LLMClient.ChatMessage inputMessage : inputMessages) {
                validateToolValidationResponsesMessage(inputMessage);
                normalizedMessage.toolValidationResponses.addAll(inputMessage.toolValidationResponses);
            }
            return List.of(normalizedMessage);
        }

        // Reached only when the messages do not all share one continuation role, so any tool or
        // validation-response message here means a mix, for example one user message with one tool
        // message.
        if (inputMessages.stream().anyMatch(message -> "tool".equals(message.role)
                || "toolValidationResponses".equals(message.role))) {
            throw new IllegalArgumentException("Persisted conversations do not accept tool continuations mixed with other message types");
        }

        // Every remaining message must be a user or system message with no tool fields or memory
        // fragment.
        for (LLMClient.ChatMessage inputMessage : inputMessages) {
            validateUserOrSystemInputMessage(inputMessage);
        }
        // A turn needs at least one user message: [system, user] passes, [system] alone is
        // rejected.
        if (inputMessages.stream().allMatch(message -> "system".equals(message.role))) {
            throw new IllegalArgumentException("Persisted conversation turns cannot contain only system messages");
        }
        // The caller's list is returned as given, without copying.
        return inputMessages;
    }

    /**
     * Repeats the null check because the parameter is marked Nullable; only the user and system
     * roles pass, and every tool field must be null or empty.
     */
    private static void validateUserOrSystemInputMessage(LLMClient.@Nullable ChatMessage inputMessage) {
        if (inputMessage == null) {
            throw new IllegalArgumentException("Conversation input messages must not contain null entries");
        }
        if (!"user".equals(inputMessage.role) && !"system".equals(inputMessage.role)) {
            throw new IllegalArgumentException("Conversation input message roles must be either 'user' or 'system'");
        }
        if (inputMessage.toolCalls != null && !inputMessage.toolCalls.isEmpty()) {
            throw new IllegalArgumentException("Conversation input messages do not accept toolCalls");
        }
        if (inputMessage.toolOutputs != null && !inputMessage.toolOutputs.isEmpty()) {
            throw new IllegalArgumentException("Conversation input messages do not accept toolOutputs");
        }
        if (inputMessage.toolValidationRequests != null && !inputMessage.toolValidationRequests.isEmpty()) {
            throw new IllegalArgumentException("Conversation input messages do not accept toolValidationRequests");
        }
        if (inputMessage.toolValidationResponses != null && !inputMessage.toolValidationResponses.isEmpty()) {
            throw new IllegalArgumentException("Conversation input messages do not accept toolValidationResponses");
        }
        if (inputMessage.memoryFragment != null || inputMessage.memoryFragmentTarget != null) {
            throw new IllegalArgumentException("Conversation input messages do not accept memory fragments");
        }
    }

    /**
     * A tool message must carry at least one tool output; all other tool fields must be null or
     * empty and both memory fragment fields null.
     */
    private static void validateToolInputMessage(LLMClient.ChatMessage inputMessage) {
        if (inputMessage.toolOutputs == null || inputMessage.toolOutputs.isEmpty()) {
            throw new IllegalArgumentException("Tool messages must contain tool outputs");
        }
        if (inputMessage.toolCalls != null && !inputMessage.toolCalls.isEmpty()) {
            throw new IllegalArgumentException("Tool continuations do not accept toolCalls");
        }
        if (inputMessage.toolValidationRequests != null && !inputMessage.toolValidationRequests.isEmpty()) {
            throw new IllegalArgumentException("Tool continuations do not accept toolValidationRequests");
        }
        if (inputMessage.toolValidationResponses != null && !inputMessage.toolValidationResponses.isEmpty()) {
            throw new IllegalArgumentException("Tool continuations do not accept toolValidationResponses");
        }
        if (inputMessage.memoryFragment != null || inputMessage.memoryFragmentTarget != null) {
            throw new IllegalArgumentException("Tool continuations do not accept memory fragments");
        }
    }

    /**
     * Mirrors validateToolInputMessage: at least one validation response is required and every
     * other tool field and the memory fragment must be absent.
     */
    private static void validateToolValidationResponsesMessage(LLMClient.ChatMessage inputMessage) {
        if (inputMessage.toolValidationResponses == null || inputMessage.toolValidationResponses.isEmpty()) {
            throw new IllegalArgumentException("Tool validation response messages must not be empty");
        }
        if (inputMessage.toolCalls != null && !inputMessage.toolCalls.isEmpty()) {
            throw new IllegalArgumentException("Tool validation continuations do not accept toolCalls");
        }
        if (inputMessage.toolOutputs != null && !inputMessage.toolOutputs.isEmpty()) {
            throw new IllegalArgumentException("Tool validation continuations do not accept toolOutputs");
        }
        if (inputMessage.toolValidationRequests != null && !inputMessage.toolValidationRequests.isEmpty()) {
            throw new IllegalArgumentException("Tool validation continuations do not accept toolValidationRequests");
        }
        if (inputMessage.memoryFragment != null || inputMessage.memoryFragmentTarget != null) {
            throw new IllegalArgumentException("Tool validation continuations do not accept memory fragments");
        }
    }

    /**
     * The request's id wins whenever it is non-null; the fallback is used only when the request
     * gave none, and both missing throws.
     */
    private static String requireEffectiveLlmId(@Nullable String preferredLlmId, @Nullable String fallbackLlmId) {
        String effectiveLlmId = preferredLlmId != null ? preferredLlmId : fallbackLlmId;
        if (effectiveLlmId == null) {
            throw new IllegalArgumentException("Field 'llmId' is required");
        }
        return effectiveLlmId;
    }
}
