/*
 * Manages stored LLM conversations for a project: listing, reading, creating, updating properties
 * and deleting, plus recording each chat turn. A turn takes two calls in order. First,
 * persistInputMessages stores the input messages and returns a PreparedConversationTurn holding a
 * message-free conversation snapshot, the last input message id, its context and the history up to
 * it. Then persistPreparedResponse turns the LLM response into either a success append or an error
 * append chained to that input message. All storage goes through the ConversationStore the
 * injected provider returns at each call, and message ids are generated here.
 */
package com.daltetra.dip.llm.conversations;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.llm.online.LLMClient.ChatMessage;
import com.daltetra.dip.llm.online.LLMClient.LLMErrorType;
import com.daltetra.dip.llm.online.LLMClient.SimpleCompletionResponseOrError;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConversationService {

    /**
     * The store is fetched from this provider on every call rather than kept, so each operation
     * uses whatever store the provider currently returns.
     */
    @Autowired
    private ConversationStoreProvider storeProvider;

    public List<PersistedConversation> list(String projectKey, @Nullable String endUserId, boolean includeArchived) {
        // A blank or whitespace-only endUserId becomes null before reaching the store, so " " and
        // null behave the same.
        return store().listConversations(projectKey, StringUtils.trimToNull(endUserId), includeArchived);
    }

    public PersistedConversation get(String projectKey, String conversationId) {
        // A malformed id fails in validation before any store read. A null read becomes
        // ConversationNotFoundException, so callers never receive null.
        PersistedConversation.validateConversationId(conversationId);
        PersistedConversation conversation = store().getConversation(projectKey, conversationId);
        if (conversation == null) {
            throw new ConversationNotFoundException("Conversation not found: " + conversationId);
        }
        return conversation;
    }

    public List<PersistedConversationMessage> getMessages(String projectKey, String conversationId,
            @Nullable String messageId, boolean withThreads) {
        PersistedConversation.validateConversationId(conversationId);
        // A blank messageId is passed on as null, the same as omitting it.
        String trimmedMessageId = StringUtils.trimToNull(messageId);
        return store().getConversationMessages(projectKey, conversationId, trimmedMessageId, withThreads);
    }

    public PersistedConversation createEmptyConversation(String projectKey, AuthCtx authCtx,
            @Nullable String requestedConversationId, @Nullable String endUserId, @Nullable String defaultLlmId,
            @Nullable JsonObject metadata) {
        PersistedConversation conversation = initializeConversation(
                projectKey, authCtx, requestedConversationId, endUserId, defaultLlmId, metadata);
        // The store receives the freshly built object, while the caller gets a separate instance
        // built by the copy constructor.
        store().createConversation(conversation);
        return new PersistedConversation(conversation);
    }

    /**
     * Builds a new empty conversation in memory without storing it; createEmptyConversation adds
     * the store call. A blank requested id such as "  " is trimmed to null and replaced by a
     * generated one, while " abc " is used as "abc".
     */
    public PersistedConversation initializeConversation(String projectKey, AuthCtx authCtx,
            @Nullable String requestedConversationId, @Nullable String endUserId, @Nullable String defaultLlmId,
            @Nullable JsonObject metadata) {
        String conversationId = StringUtils.trimToNull(requestedConversationId);
        if (conversationId == null) {
            conversationId = SecretKeyGenerator.generate(16);
        }

        long now = System.currentTimeMillis();
        // The authenticated identity is recorded as the querying user, separate from the optional
        // endUserId supplied by the caller.
        String queryingUserId = authCtx.getIdentifier();
        PersistedConversation conversation = PersistedConversation.createEmpty(
                projectKey, conversationId, queryingUserId, endUserId, defaultLlmId, metadata, now);
        conversation.dssVersion = ApplicationConfigurator.getDSSVersion().product_version;
        return conversation;
    }

    public PreparedConversationTurn persistInputMessages(String projectKey, PersistedConversation conversation,
            AuthCtx authCtx, @Nullable String parentMessageId, List<ChatMessage> inputMessages) {
        // An empty turn is rejected up front; the code below reads the last element of the stored
        // list, so it depends on at least one message.
        if (inputMessages == null || inputMessages.isEmpty()) {
            throw new IllegalArgumentException("Field 'messages' must not be empty");
        }

        // One timestamp is shared by every input message of the turn and is also passed as the
        // conversation's update time.
        long createdAt = System.currentTimeMillis();
        List<PersistedConversationMessage> inputMessagesToPersist = new ArrayList<>();
        for (ChatMessage inputMessage : inputMessages) {
            inputMessagesToPersist.add(buildInputMessage(conversation, authCtx, inputMessage, createdAt));
        }

        // From here on the list returned by the store is used, not the locally built one, so the
        // prepared turn sees any values the store sets.
        List<PersistedConversationMessage> persistedInputMessages = store().appendInputMessages(projectKey, conversation.conversationId, parentMessageId,
                inputMessagesToPersist, createdAt);
        // Only the last input message matters for the rest of the turn: its id becomes the parent
        // of the response, and its context becomes the base that the response's context upsert is
        // merged into.
        PersistedConversationMessage lastInputMessage = persistedInputMessages.get(persistedInputMessages.size() - 1);
        PreparedConversationTurn prepared = new PreparedConversationTurn();
        // Re-reading through get throws ConversationNotFoundException if the conversation is gone,
        // and copyWithoutMessages keeps message lists out of the snapshot.
        prepared.conversation = get(projectKey, conversation.conversationId).copyWithoutMessages();
        prepared.inputMessageId = lastInputMessage.messageId;
        prepared.baseContext = JSON.deepCopy(lastInputMessage.context);
        // History is read up to the last input message without threads, and each entry is rebuilt
        // through the copy constructor; Stream.toList yields an unmodifiable list.
        prepared.historyMessages = store().getConversationMessages(projectKey, conversation.conversationId, lastInputMessage.messageId, false)
                .stream()
                .map(PersistedConversationMessage::new)
                .toList();
        return prepared;
    }

    public void persistPreparedResponse(PreparedConversationTurn prepared, AuthCtx authCtx,
            SimpleCompletionResponseOrError response) {
        // Only the prepared turn is null-checked here; its inputMessageId is checked later, when
        // the append is built.
        if (prepared == null) {
            throw new IllegalArgumentException("prepared turn cannot be null");
        }

        final ConversationAppend append;
        // On success the append records an optional memory fragment plus a final message; on
        // failure it records a single error message.
        if (response.ok) {
            append = buildAppend(prepared, authCtx, response);
        } else {
            append = buildFailedAppend(prepared, authCtx, response);
        }
        store().appendMessages(prepared.conversation.projectKey, prepared.conversation.conversationId, append);
    }

    public PersistedConversation updateProperties(String projectKey, String conversationId,
            @Nullable String endUserId, @Nullable Boolean archived, @Nullable String defaultLlmId,
            @Nullable JsonObject metadata) {
        PersistedConversation existing = get(projectKey, conversationId);
        long now = System.currentTimeMillis();
        // Tracing archived: TRUE gives archivedAt = now with the flag true; FALSE gives null with
        // the flag true; null gives null with the flag false. The flag passed on is whether
        // archived was supplied at all.
        Long archivedAt = Boolean.TRUE.equals(archived) ? now : null;
        existing.updateProperties(endUserId, archived != null, archivedAt, defaultLlmId, metadata, now);
        // All properties are written back from the in-memory conversation, which is then re-read
        // so the returned object reflects what the store holds.
        store().updateConversationProperties(ConversationPropertiesUpdate.fromConversation(existing));
        return get(projectKey, conversationId);
    }

    public void delete(String projectKey, String conversationId) {
        // Only the id format is checked; there is no prior get, so deleting never goes through the
        // not-found path.
        PersistedConversation.validateConversationId(conversationId);
        store().deleteConversation(projectKey, conversationId);
    }

    private ConversationStore store() {
        return storeProvider.getStore();
    }

    /**
     * Each input message gets its own generated id and a deep copy of the chat message as its
     * payload; no parent or context is set here.
     */
    private static PersistedConversationMessage buildInputMessage(PersistedConversation conversation, AuthCtx authCtx,
            ChatMessage inputMessage, long createdAt) {
        PersistedConversationMessage persistedInputMessage = new PersistedConversationMessage();
        persistedInputMessage.messageId = SecretKeyGenerator.generate(16);
        persistedInputMessage.queryingUserId = authCtx.getIdentifier();
        persistedInputMessage.endUserId = conversation.endUserId;
        persistedInputMessage.role = inputMessage.role;
        persistedInputMessage.messagePayload = JSON.deepCopy(inputMessage);
        persistedInputMessage.createdAt = createdAt;
        return persistedInputMessage;
    }

    /**
     * Builds the success append as a chain hanging off the input message. With a memory fragment
     * the list is [fragment, final], where fragment.parent = input and final.parent = fragment.
     * Without one the list is just [final], with final.parent = input.
     */
    private static ConversationAppend buildAppend(PreparedConversationTurn prepared, AuthCtx authCtx,
            SimpleCompletionResponseOrError response) {
        long createdAt = System.currentTimeMillis();
        // The context is merged once, then deep-copied into each message and into currentContext,
        // so no two of them share one JsonObject.
        JsonObject mergedContext = mergeContext(prepared.baseContext, response.contextUpsert);
        String inputMessageId = requireInputMessageId(prepared);
        List<PersistedConversationMessage> messages = new ArrayList<>();
        String parentMessageId = inputMessageId;

        if (response.memoryFragment != null) {
            PersistedConversationMessage memoryFragmentMessage = new PersistedConversationMessage();
            memoryFragmentMessage.messageId = SecretKeyGenerator.generate(16);
            memoryFragmentMessage.parentMessageId = parentMessageId;
            memoryFragmentMessage.queryingUserId = authCtx.getIdentifier();
            memoryFragmentMessage.dssVersion = ApplicationConfigurator.getDSSVersion().product_version;
            memoryFragmentMessage.endUserId = prepared.conversation.endUserId;
            memoryFragmentMessage.role = "memoryFragment";

            ChatMessage memoryFragmentPayload = new ChatMessage();
            memoryFragmentPayload.role = "memoryFragment";
            memoryFragmentPayload.memoryFragment = response.memoryFragment;

            memoryFragmentMessage.messagePayload = JSON.deepCopy(memoryFragmentPayload);
            memoryFragmentMessage.context = JSON.deepCopy(mergedContext);
            memoryFragmentMessage.createdAt = createdAt;
            messages.add(memoryFragmentMessage);
            parentMessageId = memoryFragmentMessage.messageId;
        }

        PersistedConversationMessage finalMessage = new PersistedConversationMessage();
        finalMessage.messageId = SecretKeyGenerator.generate(16);
        finalMessage.parentMessageId = parentMessageId;
        finalMessage.queryingUserId = authCtx.getIdentifier();
        finalMessage.dssVersion = ApplicationConfigurator.getDSSVersion().product_version;
        finalMessage.endUserId = prepared.conversation.endUserId;
        // A non-empty toolValidationRequests list makes the final message a validation request
        // instead of an assistant reply; an empty list counts as none.
        finalMessage.role = hasToolValidationRequests(response) ? "toolValidationRequests" : "assistant";
        finalMessage.messagePayload = buildFinalMessagePayload(response, finalMessage.role);
        finalMessage.context = JSON.deepCopy(mergedContext);
        finalMessage.trace = response.trace == null ? null : JSON.toJsonObject(response.trace);
        finalMessage.createdAt = createdAt;
        messages.add(finalMessage);

        ConversationAppend append = new ConversationAppend();
        // The input message id is given as the expected current head of the conversation for these
        // appended messages.
        append.expectedCurrentHeadMessageId = inputMessageId;
        append.messages = messages;
        append.currentContext = JSON.deepCopy(mergedContext);
        append.updatedAt = createdAt;
        return append;
    }

    private static boolean hasToolValidationRequests(SimpleCompletionResponseOrError response) {
        return response.toolValidationRequests != null && !response.toolValidationRequests.isEmpty();
    }

    /**
     * The text always goes into the payload. Tool calls are copied only for assistant replies, and
     * validation requests only for the other role. The result is deep-copied before it is stored.
     */
    private static ChatMessage buildFinalMessagePayload(SimpleCompletionResponseOrError response, String role) {
        ChatMessage message = new ChatMessage(role, response.text);
        if ("assistant".equals(role)) {
            message.toolCalls = response.toolCalls;
        } else {
            message.toolValidationRequests = response.toolValidationRequests;
        }
        return JSON.deepCopy(message);
    }

    private static ConversationAppend buildFailedAppend(PreparedConversationTurn prepared, AuthCtx authCtx,
            SimpleCompletionResponseOrError response) {
        long createdAt = System.currentTimeMillis();
        JsonObject mergedContext = mergeContext(prepared.baseContext, response.contextUpsert);
        String inputMessageId = requireInputMessageId(prepared);
        PersistedConversationMessage errorMessage = new PersistedConversationMessage();
        errorMessage.messageId = SecretKeyGenerator.generate(16);
        // The error message is parented directly to the input message; no memory fragment is
        // written on failure.
        errorMessage.parentMessageId = inputMessageId;
        errorMessage.queryingUserId = authCtx.getIdentifier();
        errorMessage.endUserId = prepared.conversation.endUserId;
        errorMessage.role = "assistant";
        errorMessage.status = "ERROR";
        errorMessage.messagePayload = buildErrorMessagePayload(response);
        errorMessage.context = JSON.deepCopy(mergedContext);
        errorMessage.trace = response.trace == null ? null : JSON.toJsonObject(response.trace);
        errorMessage.errorMetadata = buildErrorMetadata(response);
        errorMessage.createdAt = createdAt;

        ConversationAppend append = new ConversationAppend();
        append.expectedCurrentHeadMessageId = inputMessageId;
        append.messages = List.of(errorMessage);
        append.currentContext = JSON.deepCopy(mergedContext);
        append.updatedAt = createdAt;
        return append;
    }

    private static ChatMessage buildErrorMessagePayload(SimpleCompletionResponseOrError response) {
        // Only a refusal puts the provider's error text into the conversation; every other failure
        // stores a fixed generic sentence, with the details kept in errorMetadata.
        String content = response.errorType == LLMErrorType.REFUSAL ? response.errorMessage
                : "The previous assistant turn failed during LLM execution.";
        return new ChatMessage("assistant", content);
    }

    /**
     * Always sets ok=false and adds each error field only when it is non-null. For example,
     * errorType REFUSAL with message "x" and no source or code gives {ok:false,
     * errorType:"REFUSAL", errorMessage:"x"}.
     */
    private static JsonObject buildErrorMetadata(SimpleCompletionResponseOrError response) {
        JsonObject metadata = new JsonObject();
        metadata.addProperty("ok", false);
        if (response.errorSource != null) {
            metadata.addProperty("errorSource", response.errorSource.name());
        }
        if (response.errorCode != null) {
            metadata.addProperty("errorCode", response.errorCode);
        }
        if (response.errorType != null) {
            metadata.addProperty("errorType", response.errorType.name());
        }
        if (response.errorMessage != null) {
            metadata.addProperty("errorMessage", response.errorMessage);
        }
        return metadata;
    }

    private static String requireInputMessageId(PreparedConversationTurn prepared) {
        // Both build paths need the input message id as parent and expected head, so a turn
        // without one is rejected.
        if (prepared.inputMessageId == null) {
            throw new IllegalArgumentException("prepared turn has no persisted input message");
        }
        return prepared.inputMessageId;
    }

    /**
     * Shallow merge: if both arguments are null the result is null; otherwise top-level keys from
     * the upsert replace the base's. For example, base {a:1,b:{x:1}} with upsert {b:{y:2}} gives
     * {a:1,b:{y:2}}. The base is deep-copied first, so the prepared turn's context is not
     * modified.
     */
    private static @Nullable JsonObject mergeContext(@Nullable JsonObject baseContext, @Nullable JsonObject contextUpsert) {
        if (baseContext == null && contextUpsert == null) {
            return null;
        }

        JsonObject merged = baseContext == null ? new JsonObject() : JSON.deepCopy(baseContext);
        if (contextUpsert != null) {
            contextUpsert.entrySet().forEach(entry -> merged.add(entry.getKey(), JSON.deepCopy(entry.getValue())));
        }
        return merged;
    }
}
