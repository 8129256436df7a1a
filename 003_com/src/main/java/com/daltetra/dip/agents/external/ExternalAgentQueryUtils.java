/*
 * Static helpers that external agent executors use to read values from a query's JSON context and
 * to write provider conversation state into a footer's contextUpsert. Provider keys are built per
 * provider name from two format patterns. The id written by propagateProviderConversationId is
 * therefore stored under the same key that getProviderConversationId reads for that name.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

final class ExternalAgentQueryUtils {
    /**
     * With provider name x this becomes xProviderConversationId. The scope key is built the same
     * way.
     */
    static final String PROVIDER_CONVERSATION_KEY = "%sProviderConversationId";
    static final String PROVIDER_CONVERSATION_SCOPE_KEY = "%sProviderConversationScope";

    private ExternalAgentQueryUtils() {
    }

    /**
     * Walks messages from last to first and returns the most recent user message with non-blank
     * text, passing over later blank user messages. It throws IllegalArgumentException with the
     * given text when the query or its message list is null, or when no user message has text.
     */
    static String getLatestUserMessage(LLMClient.SingleCompletionQuery query, String missingMessageError) {
        if (query != null && query.messages != null) {
            for (int i = query.messages.size() - 1; i >= 0; i--) {
                LLMClient.ChatMessage message = query.messages.get(i);
                if (message == null || !LLMClient.ChatMessage.Role.USER.getValue().equals(message.role)) {
                    continue;
                }
                String content = message.getTextEvenIfNotTextOnly();
                if (StringUtils.isNotBlank(content)) {
                    return content;
                }
            }
        }
        throw new IllegalArgumentException(missingMessageError);
    }

    static @Nullable String getConversationId(LLMClient.SingleCompletionQuery query) {
        return getContextString(query,"conversationId");
    }

    static @Nullable String getProviderConversationId(@NonNull String providerName, LLMClient.@NonNull SingleCompletionQuery query) {
        return getContextString(query,String.format(PROVIDER_CONVERSATION_KEY, providerName));
    }

    /**
     * A stored scope that is not a JSON object, such as a string, is treated as absent.
     */
    static @Nullable JsonObject getProviderConversationScope(@NonNull String providerName, LLMClient.@NonNull SingleCompletionQuery query) {
        JsonElement storedScope = getContextElement(query, String.format(PROVIDER_CONVERSATION_SCOPE_KEY, providerName));
        return storedScope != null && storedScope.isJsonObject() ? storedScope.getAsJsonObject() : null;
    }

    static void propagateProviderConversationId(LLMClient.@NonNull StreamedCompletionResponseFooter footer, @NonNull String providerName, @NonNull String providerConversationId) {
        addPropertyInContextUpsert(footer, String.format(PROVIDER_CONVERSATION_KEY, providerName), providerConversationId);
    }

    /**
     * Writes the id and the scope under their two keys in the same footer. An existing entry under
     * either key is replaced.
     */
    static void propagateScopedProviderConversationId(LLMClient.@NonNull StreamedCompletionResponseFooter footer, @NonNull String providerName, @NonNull String providerConversationId, @NonNull JsonObject providerConversationScope) {
        propagateProviderConversationId(footer, providerName, providerConversationId);
        addPropertyInContextUpsert(footer, String.format(PROVIDER_CONVERSATION_SCOPE_KEY, providerName), providerConversationScope);
    }

    /**
     * A non-blank dkuOnBehalfOf value in the query context takes precedence over the caller's
     * identity. With neither available the result is null.
     */
    static String getUserId(DSSAuthCtx authCtx, LLMClient.SingleCompletionQuery query) {
        String onBehalfOf = getContextString(query, "dkuOnBehalfOf");
        if (StringUtils.isNotBlank(onBehalfOf)) {
            return onBehalfOf;
        }
        return authCtx == null ? null : authCtx.getIdentifier();
    }

    private static String getContextString(LLMClient.SingleCompletionQuery query, String fieldName) {
        JsonObject context = query == null ? null : query.context;
        if (context == null) {
            return null;
        }
        return JsonUtils.getOrNullStr(context, fieldName);
    }

    /**
     * Unlike getContextString, this returns the raw element of any JSON type. It gives null when
     * the query, its context or the key is missing.
     */
    private static @Nullable JsonElement getContextElement(LLMClient.SingleCompletionQuery query, String fieldName) {
        if (query == null) {
            return null;
        }
        JsonObject context = query.context;
        if (context == null) {
            return null;
        }
        return context.get(fieldName);
    }

    private static void addPropertyInContextUpsert(LLMClient.@NonNull StreamedCompletionResponseFooter footer, String fieldName, String fieldValue) {
        // Wraps the string with JSON.toJsonElement before storing it.
        addPropertyInContextUpsert(footer, fieldName, JSON.toJsonElement(fieldValue));
    }

    private static void addPropertyInContextUpsert(LLMClient.@NonNull StreamedCompletionResponseFooter footer, String fieldName, JsonElement fieldValue) {
        // Created lazily, so a footer carries a contextUpsert object only once a property has been
        // added.
        if (footer.contextUpsert == null) {
            footer.contextUpsert = new JsonObject();
        }
        // Stores a deep copy, so later changes to the caller's element, such as a scope object, do
        // not alter the footer.
        footer.contextUpsert.add(fieldName, fieldValue.deepCopy());
    }
}
