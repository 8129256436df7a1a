/*
 * Runs one conversation turn of a tool-using agent on the server. Each iteration builds a chat
 * request from the conversation's messages, the active skills and all tools. It sends the request
 * to the AI services gateway or through an LLM Mesh client, then records trace and usage.
 * Requested tools are parsed, validated and run in order, and the assistant message plus one
 * result message per call are appended before looping; non-blank text ends the turn. Messages go
 * both into the caller's ConversationState, mutated in place, and into the TurnResult. Interrupts
 * are checked between steps and raise InterruptedException.
 */
package com.daltetra.dip.ai.loop;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMAllocationTagsUtils;
import com.daltetra.dip.llm.LLMAuditHelper;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.governance.GuardrailsPipelineUtils;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMMeshClientFactory;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageReportingService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.CobuildLanguage;
import com.daltetra.dip.server.cobuild.models.RuntimeMessageRole;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildFrontendToBackendPayload;
import com.daltetra.dip.server.cobuild.runtime.CobuildGatewayResponseUtils;
import com.daltetra.dip.server.cobuild.runtime.CobuildRuntimeService;
import com.daltetra.dip.server.cobuild.runtime.CobuildTraceService;
import com.daltetra.dip.server.cobuild.runtime.gateway.ChatGatewayClient;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatResponse;
import com.daltetra.dip.server.cobuild.skills.CobuildSkill;
import com.daltetra.dip.server.cobuild.tools.CobuildToolIO;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A simple agent loop: the model is called repeatedly, and the tools it requests are executed
 * one by one on the server, until it answers with text.
 */
public class GenericSimpleAgentLoop {
    private static final DKULogger logger = DKULogger.getLogger("dku.ai.loop.simple");

    /**
     * Cap on model calls in one turn, read once when the class loads, default 500. Each round of
     * tool calls uses one iteration, so a model that keeps asking for tools ends the turn with
     * IllegalStateException after this many calls.
     */
    private static final int MAX_ITERATIONS_PER_TURN = DKUApp.getParams().
            getIntParam("dku.ai.loop.simple.maxIterations", 500);

    /**
     * The constructor does not set these; they are filled by Spring field injection. gatewayClient
     * is used only in AI_SERVICES mode, cobuildToolIO for every tool call, and the usage and audit
     * services only in LLM_MESH mode.
     */
    @Autowired private ChatGatewayClient gatewayClient;
    @Autowired private CobuildToolIO cobuildToolIO;
    @Autowired private ComputeResourceUsageReportingService cruReportingService;
    @Autowired private AuditTrailService auditTrailService;

    private final DSSAuthCtx authCtx;
    private final RuntimeConfig runtimeConfig;

    private final String baseSystemPrompt;
    private final List<CobuildSkill> allSkills;
    /**
     * Keyed by tool name, the same key executeTool looks up from each tool call.
     */
    private final Map<String, SimpleTool<?, ?>> allTools;

    /**
     * Chooses the chat backend in chat(): AI_SERVICES goes through the gateway client, LLM_MESH
     * through a mesh client built from llmId.
     */
    public enum Mode {
        LLM_MESH,
        AI_SERVICES
    }

    /**
     * contextProjectKey goes to the gateway, the guardrail lookup, the LLM client and every tool
     * context; llmId must be set and non-blank only in LLM_MESH mode.
     */
    public static class RuntimeConfig {
        public Mode mode;
        public @Nullable String contextProjectKey;
        public @Nullable String llmId;

        /**
         * Leaves contextProjectKey and llmId null, which the AI_SERVICES path accepts since only
         * the mesh path checks llmId.
         */
        public static RuntimeConfig newAIServices() {
            RuntimeConfig r = new RuntimeConfig();
            r.mode = Mode.AI_SERVICES;
            return r;
        }
    }

    /**
     * Owned by the caller; runTurn appends to messages in place, so the same object carries the
     * history into the next turn.
     */
    public static class ConversationState {
        public String  conversationId;
        /**
         * All the input messages, including those that were returned in previous turns.
         */
        public List<CobuildGatewayChatRequest.Message> messages = new ArrayList<>();
        /**
         * The names of the skills that are being requested right now
         */
        public List<String> activeSkillNames = new ArrayList<>();
        public CobuildLanguage language = CobuildLanguage.AUTODETECT;
        /**
         * Passed to each tool's execution context, separately from language, which only goes into
         * the request builder.
         */
        public @Nullable String toolLanguage;
    }

    /**
     * outputMessages holds only the messages produced in this turn, in append order; usage sums
     * each model call, and traces collects both model spans and tool spans.
     */
    public static class TurnResult {
        public String turnId;
        public List<CobuildGatewayChatRequest.Message> outputMessages = new ArrayList<>();
        public CobuildConversationRecord.UsageSummary usage = new CobuildConversationRecord.UsageSummary();
        public List<LLMClient.LLMMeshTraceSpan> traces = new ArrayList<>();
    }

    public GenericSimpleAgentLoop(DSSAuthCtx authCtx,
            String baseSystemPrompt, List<CobuildSkill> allSkills, List<SimpleTool<?, ?>> allTools,
            RuntimeConfig runtimeConfig) {
        this.authCtx = authCtx;
        this.baseSystemPrompt = baseSystemPrompt;
        this.allSkills = allSkills;
        // Collectors.toMap throws IllegalStateException when two tools share a name, so tool names
        // must be unique.
        this.allTools = allTools.stream()
                .collect(Collectors.toMap(SimpleTool::toolName, Function.identity()));
        this.runtimeConfig = runtimeConfig;
    }

    /**
     * Returns after the first model reply without tool calls; any exception is logged and rethrown
     * unchanged.
     */
    public TurnResult runTurn(ConversationState conversationState) throws Exception {
        var turnResult = new TurnResult();

        // New for every call, and sent with each request and tool context of this turn.
        turnResult.turnId = UUID.randomUUID().toString();

        logger.info("Running turn for simple agent loop conversationId=" + conversationState.conversationId +
                    " turnId=" + turnResult.turnId);

        List<CobuildSkill> activeSkills;

        try {
            // Resolved once before the loop; the same list is reused for every iteration of this
            // turn.
            activeSkills = getActiveSkills(conversationState.activeSkillNames);

            for (int iteration = 0; iteration < MAX_ITERATIONS_PER_TURN; iteration++) {
                // Checked before each model call, so a cancelled turn stops without sending
                // another request.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Simple agent loop interrupted");
                }

                logger.infoV("Running iteration for simple agent loop conversationId=%s turnId=%s iteration=%d",
                        conversationState.conversationId, turnResult.turnId, iteration);

                // Rebuilt each iteration from the whole message list, which by then includes this
                // turn's earlier tool calls and results.
                var chatRequest = SimpleRequestBuilder.buildRequest(
                        authCtx, conversationState.conversationId, turnResult.turnId,
                        conversationState.messages,
                        baseSystemPrompt,
                        null,
                        activeSkills,
                        allSkills,
                        allTools.values(),
                        conversationState.language);

                var chatResponse = chat(conversationState, chatRequest);
                // Checked again after the call, so a reply that arrives after cancellation is not
                // acted on.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Simple agent loop interrupted");
                }

                if (chatResponse == null) {
                    throw new IllegalStateException("Chat backend returned no response");
                }

                CobuildTraceService.attachReasoning(chatResponse.trace, chatResponse.reasoning);

                if (chatResponse.trace != null) {
                    turnResult.traces.add(chatResponse.trace);
                }
                // Adds null when the response reports no token usage.
                turnResult.usage.add(toUsageSummary(chatResponse));

                // Tool calls take priority: a reply with any tool calls continues the loop, and
                // its text is not extracted here.
                if (chatResponse.toolCalls != null && !chatResponse.toolCalls.isEmpty()) {
                    appendMessages(conversationState, turnResult, handleToolCalls(conversationState, turnResult, chatResponse));
                    continue;
                }

                // A reply with no tool calls and empty or whitespace-only text fails the turn
                // instead of adding a blank assistant message.
                var responseText = CobuildGatewayResponseUtils.extractResponseText(chatResponse);
                if (StringUtils.isBlank(responseText)) {
                    throw new IllegalStateException("Chat backend returned neither tool calls nor assistant text");
                }

                var assistantMessage = new CobuildGatewayChatRequest.Message();
                assistantMessage.role = RuntimeMessageRole.assistant;
                assistantMessage.content = new JsonPrimitive(responseText);
                appendMessages(conversationState, turnResult, List.of(assistantMessage));

                logger.info("Simple agent loop completed conversationId=" + conversationState.conversationId + " turnId=" + turnResult.turnId);
                return turnResult;
            }
        } catch (Exception e) {
            logger.error("Simple agent loop failed conversationId=" + conversationState.conversationId + " turnId=" + turnResult.turnId, e);
            throw e;
        }
        // Reached only when every iteration ended with tool calls.
        throw new IllegalStateException("Simple agent loop reached the maximum number of iterations (" + MAX_ITERATIONS_PER_TURN + ")");
    }

    /**
     * Dispatches on runtimeConfig.mode; a null mode makes the switch throw NullPointerException.
     */
    private CobuildGatewayChatResponse chat(ConversationState state, CobuildGatewayChatRequest request) throws Exception {
        return switch (runtimeConfig.mode) {
            case AI_SERVICES -> gatewayClient.chat(authCtx, runtimeConfig.contextProjectKey, request);
            case LLM_MESH -> chatUsingLLMMesh(request);
        };
    }

    /**
     * Returns the assistant message carrying the tool calls, followed by one result message per tool call
     */
    private List<CobuildGatewayChatRequest.Message> handleToolCalls(
            ConversationState state,
            TurnResult turnResult,
            CobuildGatewayChatResponse chatResponse) throws InterruptedException {
        var resultMsgs = new ArrayList<CobuildGatewayChatRequest.Message>();

        // First, we need to add an assistant message with all the tool calls
        var modelMessage = CobuildRuntimeService.buildToolCallAssistantMessage(chatResponse);
        resultMsgs.add(modelMessage);

        // Calls run one after another in the order the model listed them, so the result messages
        // keep that order.
        for (var toolCall: chatResponse.toolCalls) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Simple agent loop interrupted");
            }

            // Its requestId goes into the tool context and into the failure log.
            var toolCallPayload = CobuildRuntimeService.toToolCallPayload(turnResult.turnId, toolCall, null);

            var toolSpan = CobuildTraceService.startToolCallSpan(toolCall);
            CobuildFrontendToBackendPayload.ToolResultPayload toolResult;
            try {
                var toolExecutionContext = new SimpleTool.ToolExecutionContext(
                        authCtx, state.toolLanguage, runtimeConfig.contextProjectKey,
                        state.conversationId, turnResult.turnId, toolCallPayload.requestId, null
                );
                toolResult = executeTool(toolExecutionContext, toolCallPayload);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before rethrowing, so callers higher up still see
                // the cancellation.
                Thread.currentThread().interrupt();
                throw e;
            } catch (Exception e) {
                logger.error("Simple agent tool execution failed conversationId=" + state.conversationId
                        + " turnId=" + turnResult.turnId
                        + " requestId=" + toolCallPayload.requestId
                        + " tool=" + toolCallPayload.tool, e);
                toolResult = CobuildFrontendToBackendPayload.ToolResultPayload.createError(toolCallPayload, ExceptionUtils.getMessageWithCauses(e));
            }
            // Checked after each tool, so the remaining calls are skipped once the thread is
            // interrupted.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Simple agent loop interrupted");
            }

            // The span is completed as successful even when the tool failed; the error is carried in the result
            CobuildTraceService.completeToolCallSpanSuccess(toolSpan, toolResult);
            toolSpan.close();
            turnResult.traces.add(toolSpan);

            resultMsgs.add(toolResultMessage(toolResult));
        }

        return resultMsgs;
    }

    private <Req, Res> CobuildFrontendToBackendPayload.ToolResultPayload executeTool(SimpleTool.ToolExecutionContext context,
            CobuildBackendToFrontendPayload.ToolCallPayload toolCall) throws Exception {
        // The cast only binds the type variables; the request is parsed with this tool's own
        // requestClass, so it matches what execute expects.
        @SuppressWarnings("unchecked")
        var tool = (SimpleTool<Req, Res>)allTools.get(toolCall.tool);
        if (tool == null) {
            throw new CobuildToolValidationException("Unknown tool: " + toolCall.tool);
        }
        // Missing parameters are replaced by an empty object, so the call still goes through
        // parsing and validation.
        var parameters = toolCall.parameters != null ? toolCall.parameters : new JsonObject();
        var request = cobuildToolIO.parseAndValidate(parameters, tool.requestClass());
        var result = tool.execute(context, request);
        return cobuildToolIO.success(toolCall, result);
    }

    private CobuildGatewayChatResponse chatUsingLLMMesh(CobuildGatewayChatRequest chatRequest) throws Exception {
        // Takes effect only when assertions are enabled; chat() reaches this method only in
        // LLM_MESH mode.
        assert runtimeConfig.mode == Mode.LLM_MESH;

        // Fails before any guardrail lookup or client creation when llmId is null or blank.
        if (runtimeConfig.llmId == null || runtimeConfig.llmId.isBlank()) {
            throw new IllegalArgumentException("An LLM is required for LLM Mesh execution");
        }

        var llmRef = LLMStructuredRef.decodeId(runtimeConfig.llmId);
        var guardrailsPipelineSettingsDefault = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(authCtx, runtimeConfig.contextProjectKey, llmRef);
        var guardrailsPipelineSettings = GuardrailsPipelineUtils.mergeEnforcementSettings(guardrailsPipelineSettingsDefault, null);

        // Both resources close when the block ends, the hook first, then the client. The hook
        // closes the client too, logging a close failure instead of propagating it.
        try (var llmClient = LLMMeshClientFactory.get(
                authCtx, runtimeConfig.contextProjectKey,
                llmRef, guardrailsPipelineSettings, null,
                1
           );
           var fah = FutureAborter.pushAutoCloseableHook(() -> {
               try {
                   llmClient.close();
               } catch (Exception e) {
                   logger.warn("Failed to close interrupted AI analysis LLM client", e);
               }
           })) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Simple agent loop interrupted");
            }
            // One completion query carries the whole conversation, converted from gateway
            // messages; the request's settings are converted separately.
            var completionQuery = new LLMClient.SingleCompletionQuery();
            completionQuery.messages = ChatGatewayClient.toLLMMessages(chatRequest.messages);

            var queries = Collections.singletonList(completionQuery);
            var settings = ChatGatewayClient.toCompletionSettings(chatRequest);

            var responses = llmClient.completeQueries(queries, settings);
            // Only the first response is used, matching the single query sent.
            if (responses == null || responses.isEmpty()) {
                throw new IllegalStateException("LLM Mesh returned no response");
            }

            // Usage is reported only when the client returns compute usage, after the query's
            // allocation tags are added to it.
            ComputeResourceUsage cru = llmClient.getTotalCRU(ComputeResourceUsage.LLMUsageType.COMPLETION);
            if (cru != null) {
                LLMAllocationTagsUtils.addAllocationTagsToCRU(completionQuery, cru);
                cruReportingService.reportComplete(cru);
            }

            // The enriched reference feeds both the audit event and the converted gateway
            // response.
            EnrichedLLMStructuredRef enrichedLLMRef = llmClient.getEnrichedRef();
            LLMAuditHelper.emitLLMCompletionAuditFromBackendIfNeeded(
                    auditTrailService,
                    enrichedLLMRef,
                    llmClient.getConnection(),
                    completionQuery,
                    responses.get(0),
                    new ArrayList<>()
            );

            return ChatGatewayClient.toGatewayResponse(responses.get(0), enrichedLLMRef);
        }
    }

    /**
     * Wraps the outcome as a JSON string with ok, result and error, writing absent values as JSON
     * null. Example: a failed call gives ok false, a null result, the error text and status
     * "error".
     */
    private static CobuildGatewayChatRequest.Message toolResultMessage(CobuildFrontendToBackendPayload.ToolResultPayload result) {
        var payload = new JsonObject();
        payload.addProperty("ok", result.ok);
        payload.add("result", result.result != null ? result.result : JsonNull.INSTANCE);
        payload.add("error", result.error != null ? new JsonPrimitive(result.error) : JsonNull.INSTANCE);

        var message = new CobuildGatewayChatRequest.Message();
        message.role = RuntimeMessageRole.tool;
        // Pairs this result with the matching call in the assistant message appended just before.
        message.toolCallId = result.requestId;
        message.name = result.tool;
        message.status = result.ok ? "success" : "error";
        message.content = new JsonPrimitive(JSON.json(payload));
        return message;
    }

    /**
     * Keeps the order of allSkills, not of the requested names; unmatched names are ignored and
     * duplicates collapse. Example: names [b, a, x] with skills [a, b, c] give [a, b].
     */
    private List<CobuildSkill> getActiveSkills(Collection<String> activeSkillNames) {
        if (activeSkillNames == null || activeSkillNames.isEmpty()) {
            return List.of();
        }

        HashSet<String> activeSkillNamesSet = new HashSet<>(activeSkillNames);

        return allSkills.stream()
                .filter(skill -> activeSkillNamesSet.contains(skill.skillName()))
                .toList();
    }

    /**
     * Appends the same messages to both lists in the same order, so outputMessages mirrors what
     * this turn added to the conversation.
     */
    private static void appendMessages(
            ConversationState conversationState,
            TurnResult turnResult,
            List<CobuildGatewayChatRequest.Message> generatedMessages) {
        conversationState.messages.addAll(generatedMessages);
        turnResult.outputMessages.addAll(generatedMessages);
    }

    /**
     * Returns null when no token usage is reported; totalCredits keeps its default when no credit
     * details are present.
     */
    private static CobuildConversationRecord.@Nullable UsageSummary toUsageSummary(CobuildGatewayChatResponse chatResponse) {
        if (chatResponse.tokensUsage == null) {
            return null;
        }
        var usageSummary = new CobuildConversationRecord.UsageSummary();
        usageSummary.provider = chatResponse.provider;
        usageSummary.model = chatResponse.model;
        usageSummary.inputTokens = chatResponse.tokensUsage.inputTokens;
        usageSummary.cacheReadTokens = chatResponse.tokensUsage.cacheReadTokens;
        usageSummary.outputTokens = chatResponse.tokensUsage.outputTokens;
        usageSummary.reasoningTokens = chatResponse.tokensUsage.reasoningTokens;
        usageSummary.totalTokens = chatResponse.tokensUsage.totalTokens;
        if (chatResponse.creditsConsumptionDetails != null) {
            usageSummary.totalCredits = chatResponse.creditsConsumptionDetails.totalCredits;
        }
        return usageSummary;
    }
}
