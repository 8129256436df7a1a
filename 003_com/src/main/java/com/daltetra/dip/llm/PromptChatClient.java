/*
 * Runs one turn of a prompt chat. It appends the user's message to a tree of conversation
 * messages, rebuilds the prompt from that message's ancestor chain, and streams the LLM completion
 * to a server-sent-events emitter. The reply is then stored as a new child node. Messages live in
 * a map keyed by id and are linked by parentId, and each carries a version that counts earlier
 * siblings under the same parent. Guardrail settings from the connection and from the chat are
 * merged before the call; afterwards the completion is audited and logged whether it succeeded or
 * failed, and compute usage is reported when the stream client returns it. The returned response
 * carries the whole updated message map and the id of the new leaf.
 */
package com.daltetra.dip.llm;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.governance.GuardrailsPipelineUtils;
import com.daltetra.dip.llm.logging.LLMInteractionLoggingService;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMMeshStreamClient;
import com.daltetra.dip.llm.operationalmetrics.AgentOperationalMetricsHelper;
import com.daltetra.dip.llm.promptstudio.PromptResponse.SingleInputPromptResponse;
import com.daltetra.dip.llm.promptstudio.PromptStudio;
import com.daltetra.dip.llm.promptstudio.PromptStudio.ConversationMessage;
import com.daltetra.dip.llm.promptstudio.PromptStudiosCRUDService;
import com.daltetra.dip.llm.utils.CollectingStreamingChunkEmitter;
import com.daltetra.dip.llm.utils.StreamingChunkEmitter;
import com.daltetra.dip.recipes.nlp.common.LLMCompletionSettings;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageReportingService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.streaming.endpoints.httpsse.MiniSSEEmitter;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Each instance wraps one caller's auth context and one chat, and changes that chat's message map
 * in place.
 */
public class PromptChatClient {
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private LLMInteractionLoggingService llmInteractionLoggingService;
    @Autowired private ComputeResourceUsageReportingService cruReportingService;
    @Autowired private PromptStudiosCRUDService promptStudiosCrudService;

    private final AuthCtx authCtx;
    private final PromptChat promptChat;

    public PromptChatClient(AuthCtx authCtx, PromptChat promptChat) {
        this.authCtx = authCtx;
        this.promptChat = promptChat;
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Input state of one chat turn. messages must be a mutable map, since new nodes are put into
     * it, and it must contain every ancestor of lastUserMessage.
     */
    public static class PromptChat {
        public String projectKey;
        public LLMCompletionSettings llmSettings;
        public EnrichedLLMStructuredRef enrichedLLMRef;
        public GuardrailsPipelineSettings guardrailsPipelineSettings;
        public Map<String, ConversationMessage> messages;
        public ConversationMessage lastUserMessage;
        public String systemMessage;
        public JsonObject context;
        public boolean streamingDisabled;
        public boolean useDevKernel;
    }

    /**
     * Order matters: the user message is added before the query is built, and the reply is added
     * only after the completion, so its version counts the siblings already present. A failed
     * completion does not throw; it yields an error node in the tree.
     */
    public SingleInputPromptResponse streamChatResponse(MiniSSEEmitter emitter) throws Exception {
        // Stamps the caller's identifier on the user message before it is stored.
        promptChat.lastUserMessage.runBy = authCtx.getIdentifier();
        // A message whose id is already in the map is not re-added, so its version is not
        // recomputed.
        if (!promptChat.messages.containsKey(promptChat.lastUserMessage.id)) {
            addNewChatMessage(promptChat.lastUserMessage);
        }
        LLMClient.SingleCompletionQuery query = getStreamableCompletionRequestFromPrompt();
        // Connection- and LLM-level guardrails are merged with the chat's own settings before the
        // stream client is created.
        GuardrailsPipelineSettings connectionGuardrailsPipelineSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(authCtx, promptChat.projectKey, promptChat.enrichedLLMRef);
        GuardrailsPipelineSettings guardrailsPipelineSettings = GuardrailsPipelineUtils.mergeEnforcementSettings(connectionGuardrailsPipelineSettings, promptChat.guardrailsPipelineSettings);
        // Stays null if the stream client cannot be created, and the completion audit then
        // receives a null connection.
        AbstractLLMConnection<?, ?, ?> connection = null;
        LLMClient.CompletionSettings completionSettings = promptChat.llmSettings.toFullSettings();
        logger.info("Sending single completion query to LLM "+promptChat.enrichedLLMRef.id+": " + JSON.log(query.getSafeForLoggingCopy()));
        LLMClient.SimpleCompletionResponseOrError scre;
        // The collecting wrapper records the events sent to the client so they can be attached to
        // the stored message as outputEvents.
        CollectingStreamingChunkEmitter streamingChunkEmitter = new CollectingStreamingChunkEmitter(new StreamingChunkEmitter(emitter));
        // Try-with-resources closes the stream client before the audits and logging below run.
        try (LLMMeshStreamClient streamClient = new LLMMeshStreamClient(authCtx, promptChat.projectKey, promptChat.enrichedLLMRef, guardrailsPipelineSettings, promptChat.streamingDisabled, promptChat.useDevKernel, streamingChunkEmitter)) {
            streamClient.enableEmulatedStreamingInfoChunk();
            connection = streamClient.getConnection();
            LLMAuditHelper.emitToolValidationAuditsIfNeeded(auditTrailService, promptChat.enrichedLLMRef, connection, query);
            scre = streamClient.streamComplete(query, completionSettings);
            ComputeResourceUsage cru = streamClient.getTotalCRU();
            // Compute usage is reported only when the stream client returns it, after allocation
            // tags from the query are added.
            if (cru != null) {
                LLMAllocationTagsUtils.addAllocationTagsToCRU(query, cru);
                cruReportingService.reportComplete(cru);
            }
        } catch (Exception e) {
            scre = LLMClient.SimpleCompletionResponseOrError.fromError(e);
        }
        // These run on both the success and the error path.
        LLMAuditHelper.emitLLMCompletionAuditFromBackendIfNeeded(auditTrailService, promptChat.enrichedLLMRef, connection, query, scre);
        LLMInteractionLoggingHelper.emitLLMInteractionLogFromBackendIfNeeded(authCtx, llmInteractionLoggingService, promptChat.projectKey, promptChat.enrichedLLMRef, query, scre);
        AgentOperationalMetricsHelper.emitFromBackendIfNeeded(promptChat.projectKey, promptChat.enrichedLLMRef, scre);

        // Tool validation requests take precedence: the turn ends with a tool-validation node
        // instead of an assistant reply, and the trace log below is skipped.
        if (scre.toolValidationRequests != null && !scre.toolValidationRequests.isEmpty()) {
            ConversationMessage toolValidationRequestsMessage = buildToolValidationRequestsMessage(scre);
            toolValidationRequestsMessage.outputEvents = streamingChunkEmitter.getOutputEvents();
            return buildSingleInputPromptResponse(toolValidationRequestsMessage, scre);
        }
        ConversationMessage assistantMessage = buildAssistantMessage(scre);
        assistantMessage.outputEvents = streamingChunkEmitter.getOutputEvents();
        // Logs sanitized copies of every message, keyed by id.
        Map<String, String> sanitizedMessagesForLogging = promptChat.messages.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getSanitizedForLoggingCopy()));
        logger.trace("Returning messages  " + JSON.log(sanitizedMessagesForLogging));
        return buildSingleInputPromptResponse(assistantMessage, scre);
    }

    /**
     * If the map is empty, a new ConversationMessage is inserted as root and set as the new
     * message's parent, replacing any parentId it had. The version is the number of messages
     * already sharing that parent, counted before insertion. For example, if parent P already has
     * children with versions 0 and 1, the new child gets version 2, and a first child gets 0.
     */
    private void addNewChatMessage(ConversationMessage newMessage) {
        if (promptChat.messages.isEmpty()) {
            ConversationMessage parentMessage = new PromptStudio.ConversationMessage();
            promptChat.messages.put(parentMessage.id, parentMessage);
            newMessage.parentId = parentMessage.id;
        }
        newMessage.version = (int)promptChat.messages.values().stream().filter(
                message -> Objects.equals(message.parentId, newMessage.parentId)).count();
        promptChat.messages.put(newMessage.id, newMessage);
    }

    /**
     * Walks up the parentId links from the last user message and puts each ancestor's chat message
     * at the front, so the list runs from oldest to newest. Nodes whose message is null are
     * skipped, while memory-fragment nodes on the chain are included. For example, the chain U1,
     * A1, U2 plus a system message gives [system, U1, A1, U2].
     */
    private LLMClient.SingleCompletionQuery getStreamableCompletionRequestFromPrompt() {
        LLMClient.SingleCompletionQuery query = new LLMClient.SingleCompletionQuery();

        query.messages = new ArrayList<>();
        query.messages.add(promptChat.lastUserMessage.message);
        String parentId = promptChat.lastUserMessage.parentId;
        // The loop ends at a node with a null parentId; every id reached on the way must be a key
        // in the map.
        while (parentId != null) {
            ConversationMessage parentMessage = promptChat.messages.get(parentId);
            if (parentMessage.message != null) {
                query.messages.add(0, parentMessage.message);
            }
            parentId = parentMessage.parentId;
        }

        // A null or blank system prompt is left out; otherwise it is inserted at index 0 after the
        // history, so it comes first.
        if (promptChat.systemMessage != null && !promptChat.systemMessage.isBlank()) {
            LLMClient.ChatMessage systemChatMessage = new LLMClient.ChatMessage();
            systemChatMessage.role = "system";
            systemChatMessage.setTextOnly(promptChat.systemMessage);
            query.messages.add(0, systemChatMessage);
        }
        query.context = promptChat.context;
        return query;
    }

    /**
     * When the completion returned a memory fragment, a fragment node is inserted under the user
     * message and the reply goes under it, giving user, fragment, assistant. A failed completion
     * still produces a node, flagged as an error and carrying the error text.
     */
    private ConversationMessage buildAssistantMessage(LLMClient.SimpleCompletionResponseOrError scre) {
        String parentId = promptChat.lastUserMessage.id;
        if (scre.memoryFragment != null) {
            ConversationMessage memoryFragmentMessage = buildMemoryFragmentMessage(scre);
            parentId = memoryFragmentMessage.id;
        }
        ConversationMessage assistantMessage = new ConversationMessage();

        assistantMessage.parentId = parentId;
        assistantMessage.message = new LLMClient.ChatMessage("assistant", scre.text);
        if (!scre.ok) {
            assistantMessage.error = true;
            assistantMessage.llmError = scre.errorMessage;
        }
        // Records on the reply node the settings, model, system message and context used for this
        // turn.
        assistantMessage.completionSettings = promptChat.llmSettings;
        assistantMessage.llmStructuredRef = promptChat.enrichedLLMRef;
        assistantMessage.systemMessage = promptChat.systemMessage;
        assistantMessage.context = promptChat.context;
        assistantMessage.fullTrace = scre.trace;
        assistantMessage.artifacts = scre.artifacts;
        assistantMessage.sources = scre.sources;
        assistantMessage.additionalInformation = scre.additionalInformation;
        // parentId is set before this call so the version counts siblings under the right parent.
        addNewChatMessage(assistantMessage);
        return assistantMessage;
    }

    /**
     * Placed in the tree as in buildAssistantMessage, but the node has role toolValidationRequests
     * and carries the pending requests. A failed completion reports its own error; a successful
     * one with a null or empty request list is flagged as an empty response.
     */
    private ConversationMessage buildToolValidationRequestsMessage(LLMClient.SimpleCompletionResponseOrError scre) {
        String parentId = promptChat.lastUserMessage.id;
        if (scre.memoryFragment != null) {
            ConversationMessage memoryFragmentMessage = buildMemoryFragmentMessage(scre);
            parentId = memoryFragmentMessage.id;
        }
        ConversationMessage toolValidationRequestsMessage = new ConversationMessage();

        toolValidationRequestsMessage.parentId = parentId;
        toolValidationRequestsMessage.message = new LLMClient.ChatMessage("toolValidationRequests", scre.text);
        toolValidationRequestsMessage.message.role = "toolValidationRequests";
        toolValidationRequestsMessage.message.toolValidationRequests = scre.toolValidationRequests;
        if (!scre.ok) {
            toolValidationRequestsMessage.error = true;
            toolValidationRequestsMessage.llmError = scre.errorMessage;
        } else if (scre.toolValidationRequests == null || scre.toolValidationRequests.isEmpty()) {
            toolValidationRequestsMessage.error = true;
            toolValidationRequestsMessage.llmError = "LLM response is empty.";
        }
        toolValidationRequestsMessage.completionSettings = promptChat.llmSettings;
        toolValidationRequestsMessage.llmStructuredRef = promptChat.enrichedLLMRef;
        toolValidationRequestsMessage.systemMessage = promptChat.systemMessage;
        toolValidationRequestsMessage.context = promptChat.context;
        toolValidationRequestsMessage.fullTrace = scre.trace;
        toolValidationRequestsMessage.artifacts = scre.artifacts;
        toolValidationRequestsMessage.sources = scre.sources;
        toolValidationRequestsMessage.additionalInformation = scre.additionalInformation;
        addNewChatMessage(toolValidationRequestsMessage);
        return toolValidationRequestsMessage;
    }

    /**
     * The parent is always the last user message. Only the settings, model reference and system
     * message are copied here, not context, trace, artifacts or sources.
     */
    private ConversationMessage buildMemoryFragmentMessage(LLMClient.SimpleCompletionResponseOrError scre) {
        ConversationMessage memoryFragmentMessage = new ConversationMessage();
        memoryFragmentMessage.parentId = promptChat.lastUserMessage.id;
        memoryFragmentMessage.message = new LLMClient.ChatMessage();
        memoryFragmentMessage.message.role = "memoryFragment";
        memoryFragmentMessage.message.memoryFragment = scre.memoryFragment;

        memoryFragmentMessage.completionSettings = promptChat.llmSettings;
        memoryFragmentMessage.llmStructuredRef = promptChat.enrichedLLMRef;
        memoryFragmentMessage.systemMessage = promptChat.systemMessage;
        addNewChatMessage(memoryFragmentMessage);
        return memoryFragmentMessage;
    }

    /**
     * Returns the whole message map, including nodes added this turn, with the id of the new leaf;
     * contextUpsert is set after the CRUD service fills the rest of the response from the
     * completion.
     */
    private SingleInputPromptResponse buildSingleInputPromptResponse(ConversationMessage assistantMessage, LLMClient.SimpleCompletionResponseOrError scre) {
        SingleInputPromptResponse sipr = new SingleInputPromptResponse();
        sipr.chatMessages = promptChat.messages;
        sipr.lastMessageId = assistantMessage.id;
        promptStudiosCrudService.fillSingleInputPromptResponse(sipr, scre, true);
        sipr.contextUpsert = scre.contextUpsert;
        return sipr;
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.llm.promptchat.client");
}
