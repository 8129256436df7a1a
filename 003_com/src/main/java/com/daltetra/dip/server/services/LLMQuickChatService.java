/*
 * Relays a quick chat turn to an LLM, streaming the reply to the caller through a
 * server-sent-events emitter, and returns the final state of the conversation. The caller's
 * messages and context are copied into a PromptChatClient.PromptChat, which a PromptChatClient
 * streams to the emitter. The fields of the returned prompt response are then copied into an
 * LLMQuickChatResponse.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.PromptChatClient;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.promptstudio.PromptResponse;
import com.daltetra.dip.llm.promptstudio.PromptStudio;
import com.daltetra.dip.recipes.nlp.common.LLMCompletionSettings;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.streaming.endpoints.httpsse.MiniSSEEmitter;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class LLMQuickChatService {

    public LLMQuickChatResponse streamChatResponse(AuthCtx authCtx, String projectKey, EnrichedLLMStructuredRef enrichedLLMRef, LLMQuickChatInput chatInput, MiniSSEEmitter emitter) throws Exception {
        // Every setting comes from the arguments except the completion settings and two flags,
        // which are fixed. The completion settings are a fresh default LLMCompletionSettings, so
        // the caller cannot tune them.
        PromptChatClient.PromptChat promptChat = new PromptChatClient.PromptChat();
        promptChat.projectKey = projectKey;
        promptChat.enrichedLLMRef = enrichedLLMRef;
        promptChat.messages = chatInput.chatMessages;
        promptChat.llmSettings = new LLMCompletionSettings();
        promptChat.lastUserMessage = chatInput.lastUserMessage;
        promptChat.context = chatInput.context;
        // The chat always streams, and always sets useDevKernel to true.
        promptChat.streamingDisabled = false;
        promptChat.useDevKernel = true;
        PromptChatClient pcc = new PromptChatClient(authCtx, promptChat);
        // This blocks until streaming ends. The emitter has already received the chunks by the
        // time the summary response is built below.
        PromptResponse.SingleInputPromptResponse chatResponse = pcc.streamChatResponse(emitter);

        // Only the listed fields are copied across. The traceOfPython field is not set here.
        LLMQuickChatResponse llmQuickChatResponse = new LLMQuickChatResponse();
        llmQuickChatResponse.lastMessageId = chatResponse.lastMessageId;
        llmQuickChatResponse.chatMessages = chatResponse.chatMessages;
        llmQuickChatResponse.fullTrace = chatResponse.fullTrace;
        llmQuickChatResponse.llmError = chatResponse.llmError;
        llmQuickChatResponse.log = chatResponse.log;
        llmQuickChatResponse.contextUpsert = chatResponse.contextUpsert;
        return llmQuickChatResponse;
    }

    /**
     * Request body. chatMessages is the conversation so far, keyed by message id. lastUserMessage
     * is the new turn.
     */
    public static class LLMQuickChatInput {
        public Map<String, PromptStudio.ConversationMessage> chatMessages;
        public PromptStudio.ConversationMessage lastUserMessage;
        public JsonObject context;

    }

    /**
     * Summary returned once streaming ends. contextUpsert carries the context changes from the
     * chat response back to the caller.
     */
    public static class LLMQuickChatResponse {
        public String llmError;
        public String lastMessageId;
        public Map<String, PromptStudio.ConversationMessage> chatMessages = new HashMap<>();
        public LLMClient.LLMMeshTraceSpan fullTrace;
        public LLMClient.LLMMeshTraceSpan traceOfPython;
        public SmartLogTail log;
        public JsonObject contextUpsert;
    }

}
