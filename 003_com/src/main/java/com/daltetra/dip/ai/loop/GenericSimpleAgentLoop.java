/*
 * Runs one turn of a tool-using chat agent: each iteration builds a request from the conversation
 * so far, sends it to the chat backend, and then either runs the tool calls the model asked for or
 * stops on a plain assistant reply. Tool results go back into the history as tool messages, so the
 * next request sees them, and the loop repeats up to a configured cap. The caller's
 * ConversationState is changed in place: each message made during the turn is appended both to it
 * and to the returned TurnResult, along with usage figures and trace spans. SimpleRequestBuilder
 * assembles each request, and SimpleTool implementations do the actual work.
 */
package com.daltetra.dip.ai.loop;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMAllocationTagsUtils;
import com.daltetra.dip.llm.LLMAuditHelper;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.governance.GuardrailsPipelineUtils;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMMeshClient;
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
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayToolCall;
import com.daltetra.dip.server.cobuild.skills.CobuildSkill;
import com.daltetra.dip.server.cobuild.tools.CobuildToolIO;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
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

public class GenericSimpleAgentLoop {
    private static final DKULogger logger = DKULogger.getLogger("dku.ai.loop.simple");

    /**
     * Read once, when the class loads, from the app parameters, with 500 as the default; the cap
     * counts only iterations that end in tool calls.
     */
    private static final int MAX_ITERATIONS_PER_TURN = DKUApp.getParams().getIntParam("dku.ai.loop.simple.maxIterations", 500);
    @Autowired
    private ChatGatewayClient gatewayClient;
    @Autowired
    private CobuildToolIO cobuildToolIO;
    @Autowired
    private ComputeResourceUsageReportingService cruReportingService;
    @Autowired
    private AuditTrailService auditTrailService;

    private final DSSAuthCtx authCtx;
    private final RuntimeConfig runtimeConfig;
    private final String baseSystemPrompt;
    private final List<CobuildSkill> allSkills;
    private final Map<String, SimpleTool<?, ?>> allTools;

    public GenericSimpleAgentLoop(DSSAuthCtx authCtx, String baseSystemPrompt, List<CobuildSkill> allSkills, List<SimpleTool<?, ?>> allTools, RuntimeConfig runtimeConfig) {
        this.authCtx = authCtx;
        this.baseSystemPrompt = baseSystemPrompt;
        this.allSkills = allSkills;
        // Tools are indexed by toolName so that executeTool can resolve the name the model sends
        // back; Collectors.toMap throws IllegalStateException if two tools share a name.
        this.allTools = allTools.stream().collect(Collectors.toMap(SimpleTool::toolName, Function.identity()));
        this.runtimeConfig = runtimeConfig;
    }

    public enum Mode {
        LLM_MESH,
        AI_SERVICES
    }

    /**
     * Chooses the chat backend and its scope; contextProjectKey is passed to the gateway and to
     * tool execution contexts, and llmId is read only by the LLM Mesh path.
     */
    public static class RuntimeConfig {
        public Mode mode;
        public @Nullable String contextProjectKey;
        public @Nullable String llmId;
    }

    /**
     * Owned by the caller and carried across turns; runTurn appends to messages, so it must be a
     * mutable list.
     */
    public static class ConversationState {
        public String conversationId;
        public List<CobuildGatewayChatRequest.Message> messages = new ArrayList<>();
        public List<String> activeSkillNames = new ArrayList<>();
        public CobuildLanguage language = CobuildLanguage.AUTODETECT;
        public @Nullable String toolLanguage;
    }

    /**
     * Everything one runTurn call produced: the new messages in order, summed usage, and trace
     * spans for both chat calls and tool calls.
     */
    public static class TurnResult {
        public String turnId;
        public List<CobuildGatewayChatRequest.Message> outputMessages = new ArrayList<>();
        public CobuildConversationRecord.UsageSummary usage = new CobuildConversationRecord.UsageSummary();
        public List<LLMClient.LLMMeshTraceSpan> traces = new ArrayList<>();
    }

    /**
     * The loop ends only by returning after a text reply or by throwing; messages from earlier
     * iterations remain in conversationState even if a later iteration throws.
     */
    public TurnResult runTurn(ConversationState conversationState) throws Exception {
        var turnResult = new TurnResult();
        turnResult.turnId = UUID.randomUUID().toString();
        logger.info("Running turn for simple agent loop conversationId=" + conversationState.conversationId + " turnId=" + turnResult.turnId);
        try {
            // Resolved once per turn, so the active skill set stays fixed for all iterations of
            // this turn.
            var activeSkills = getActiveSkills(conversationState.activeSkillNames);
            int iteration = 0;
            while (iteration < MAX_ITERATIONS_PER_TURN) {
                logger.infoV("Running iteration for simple agent loop conversationId=%s turnId=%s iteration=%d", conversationState.conversationId, turnResult.turnId, iteration);
                // The request is rebuilt from the full history on every iteration, so tool results
                // appended in the previous pass are sent to the model; the turn id doubles as the
                // request's run id.
                var request = SimpleRequestBuilder.buildRequest(authCtx, conversationState.conversationId, turnResult.turnId, conversationState.messages, baseSystemPrompt, null, activeSkills, allSkills, allTools.values(), conversationState.language);
                var response = chat(conversationState, request);
                if (response == null) {
                    throw new IllegalStateException("Chat backend returned no response");
                }
                // Reasoning is attached to the span before it is stored; responses without a trace
                // add no span.
                CobuildTraceService.attachReasoning(response.trace, response.reasoning);
                if (response.trace != null) {
                    turnResult.traces.add(response.trace);
                }
                // Usage is added for every model call, including those that only request tools, so
                // the total covers the whole turn.
                turnResult.usage.add(toUsageSummary(response));
                // Tool calls take priority: if a response has both tool calls and text, the text
                // is not used as the final reply and the loop goes round again.
                if (response.toolCalls != null && !response.toolCalls.isEmpty()) {
                    var newMessages = handleToolCalls(conversationState, turnResult, response);
                    appendMessages(conversationState, turnResult, newMessages);
                    // For example, with the default cap, 500 rounds of tool calls in a row without
                    // a text reply end in the exception below.
                    iteration += 1;
                    continue;
                }
                String text = CobuildGatewayResponseUtils.extractResponseText(response);
                // A response with no tool calls and only blank text is treated as a failure, not
                // as an empty reply.
                if (StringUtils.isBlank(text)) {
                    throw new IllegalStateException("Chat backend returned neither tool calls nor assistant text");
                }
                var assistantMessage = new CobuildGatewayChatRequest.Message();
                assistantMessage.role = RuntimeMessageRole.assistant;
                assistantMessage.content = new JsonPrimitive(text);
                appendMessages(conversationState, turnResult, List.of(assistantMessage));
                logger.info("Simple agent loop completed conversationId=" + conversationState.conversationId + " turnId=" + turnResult.turnId);
                return turnResult;
            }
        } catch (Exception e) {
            logger.error("Simple agent loop failed conversationId=" + conversationState.conversationId + " turnId=" + turnResult.turnId, e);
            throw e;
        }
        throw new IllegalStateException(
                "Simple agent loop reached the maximum number of iterations (" + MAX_ITERATIONS_PER_TURN + ")");
    }

    /**
     * Sends one request to the backend selected by runtimeConfig.mode; in LLM_MESH mode it throws
     * UnsupportedOperationException, so only AI_SERVICES reaches a backend here.
     */
    private CobuildGatewayChatResponse chat(ConversationState state, CobuildGatewayChatRequest request) throws Exception {
        return switch (runtimeConfig.mode) {
            case LLM_MESH -> {
                throw new UnsupportedOperationException("LLM Mesh mode is not implemented yet");
            }
            case AI_SERVICES -> gatewayClient.chat(authCtx, runtimeConfig.contextProjectKey, request);
        };
    }

    /**
     * Returns the messages for one round of tool calls: first the assistant message that carries
     * the calls, then one tool message per call, in the order the model gave them, so each result
     * comes after the request its toolCallId refers to.
     */
    private List<CobuildGatewayChatRequest.Message> handleToolCalls(ConversationState state, TurnResult turnResult, CobuildGatewayChatResponse response) {
        List<CobuildGatewayChatRequest.Message> toolMessages = new ArrayList<>();
        toolMessages.add(CobuildRuntimeService.buildToolCallAssistantMessage(response));
        for (CobuildGatewayToolCall toolCall : response.toolCalls) {
            // The gateway tool call is converted into a payload with a request id, and that id
            // becomes both the execution context's requestId and the result message's toolCallId.
            var effectiveToolCall = CobuildRuntimeService.toToolCallPayload(turnResult.turnId, toolCall, null);
            LLMClient.LLMMeshTraceSpan toolTraceSpan = CobuildTraceService.startToolCallSpan(toolCall);
            CobuildFrontendToBackendPayload.ToolResultPayload toolResult;
            try {
                var toolExecutionContext = new SimpleTool.ToolExecutionContext(authCtx, state.toolLanguage, runtimeConfig.contextProjectKey, state.conversationId, turnResult.turnId, effectiveToolCall.requestId, null);
                toolResult = executeTool(toolExecutionContext, effectiveToolCall);
            } catch (Exception e) {
                logger.error("Simple agent tool execution failed conversationId=" + state.conversationId + " turnId=" + turnResult.turnId + " requestId=" + effectiveToolCall.requestId + " tool=" + effectiveToolCall.tool, e);
                toolResult = CobuildFrontendToBackendPayload.ToolResultPayload.createError(effectiveToolCall, ExceptionUtils.getMessageWithCauses(e));
            }
            // The span is completed with whichever result was produced, success or error payload,
            // then closed and added to the turn's traces.
            CobuildTraceService.completeToolCallSpanSuccess(toolTraceSpan, toolResult);
            toolTraceSpan.close();
            turnResult.traces.add(toolTraceSpan);
            toolMessages.add(toolResultMessage(toolResult));
        }
        return toolMessages;
    }


    /**
     * Resolves the tool by name, checks the parameters against its request class, runs it, and
     * wraps the return value as a success payload; every exception reaches handleToolCalls.
     */
    @SuppressWarnings("unchecked")
    private <Req, Res> CobuildFrontendToBackendPayload.ToolResultPayload executeTool(SimpleTool.ToolExecutionContext context, CobuildBackendToFrontendPayload.ToolCallPayload payload) throws Exception {
        // The cast is unchecked; it holds because each map entry is keyed by its own tool's name
        // and requestClass fixes the Req type.
        var tool = (SimpleTool<Req, Res>) allTools.get(payload.tool);
        if (tool == null) {
            throw new CobuildToolValidationException("Unknown tool: " + payload.tool);
        }
        // Missing parameters are parsed as an empty object, so tools whose request has no required
        // fields can still be called without arguments.
        JsonElement parameters = payload.parameters == null ? new JsonObject() : payload.parameters;
        Req request = cobuildToolIO.parseAndValidate(parameters, tool.requestClass());
        return cobuildToolIO.success(payload, tool.execute(context, request));
    }

    /**
     * Sends one completion through an LLM Mesh client: it decodes llmId, applies connection- and
     * LLM-level guardrail settings, reports compute usage, emits the completion audit and converts
     * the first response into the gateway response shape.
     */
    private CobuildGatewayChatResponse chatUsingLLMMesh(CobuildGatewayChatRequest request) throws Exception {
        // These asserts run only when assertions are enabled; otherwise a null llmId or project
        // key reaches decodeId or the guardrails lookup.
        assert runtimeConfig.mode == Mode.LLM_MESH;
        assert runtimeConfig.llmId != null;
        assert runtimeConfig.contextProjectKey != null;
        LLMStructuredRef llmRef = LLMStructuredRef.decodeId(runtimeConfig.llmId);
        var connectionAndLLMGuardrailSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(authCtx, runtimeConfig.contextProjectKey, llmRef);
        var guardrailsPipelineSettings = GuardrailsPipelineUtils.mergeEnforcementSettings(connectionAndLLMGuardrailSettings, null);
        // try-with-resources closes the client once the response has been converted, even when an
        // exception is thrown.
        try (LLMMeshClient llmMeshClient = LLMMeshClientFactory.get(authCtx, runtimeConfig.contextProjectKey, llmRef, guardrailsPipelineSettings, null, 1)) {
            var query = new LLMClient.SingleCompletionQuery();
            query.messages = ChatGatewayClient.toLLMMessages(request.messages);

            // The whole request is sent as a single query, so only responses.get(0) is used below.
            List<LLMClient.SimpleCompletionResponseOrError> responses = llmMeshClient.completeQueries(Collections.singletonList(query), ChatGatewayClient.toCompletionSettings(request));
            if (responses == null || responses.isEmpty()) {
                throw new IllegalStateException("LLM Mesh returned no response");
            }

            // Usage is read from the client after the call and reported only when present, tagged
            // with the query's allocation tags.
            ComputeResourceUsage cru = llmMeshClient.getTotalCRU(ComputeResourceUsage.LLMUsageType.COMPLETION);
            if (cru != null) {
                LLMAllocationTagsUtils.addAllocationTagsToCRU(query, cru);
                cruReportingService.reportComplete(cru);
            }
            var enrichedLLMRef = llmMeshClient.getEnrichedRef();
            LLMAuditHelper.emitLLMCompletionAuditFromBackendIfNeeded(auditTrailService, enrichedLLMRef, llmMeshClient.getConnection(), query, responses.get(0), new ArrayList<>());
            return ChatGatewayClient.toGatewayResponse(responses.get(0), enrichedLLMRef);
        }
    }

    /**
     * Wraps a tool result as a tool-role message whose content is a JSON string with ok, result
     * and error keys; the absent side is explicitly null, so the model always sees all three keys.
     */
    private static CobuildGatewayChatRequest.Message toolResultMessage(CobuildFrontendToBackendPayload.ToolResultPayload payload) {
        JsonObject output = new JsonObject();
        output.addProperty("ok", payload.ok);
        output.add("result", payload.result != null ? payload.result : JsonNull.INSTANCE);
        output.add("error", payload.error != null ? new JsonPrimitive(payload.error) : JsonNull.INSTANCE);

        var message = new CobuildGatewayChatRequest.Message();
        message.role = RuntimeMessageRole.tool;
        message.toolCallId = payload.requestId;
        message.name = payload.tool;
        // A status of "success" or "error" mirrors payload.ok, so the status and the ok key in the
        // content always agree.
        message.status = payload.ok ? "success" : "error";
        message.content = new JsonPrimitive(JSON.json(output));
        return message;
    }

    /**
     * Keeps the order of allSkills rather than the requested order; names that match no skill are
     * ignored, and a duplicated name yields the skill only once.
     */
    private List<CobuildSkill> getActiveSkills(Collection<String> skillNames) {
        if (skillNames == null || skillNames.isEmpty()) {
            return List.of();
        }
        var requestedSkillNames = new HashSet<>(skillNames);
        return allSkills.stream().filter(skill -> requestedSkillNames.contains(skill.skillName())).toList();
    }

    private static void appendMessages(ConversationState conversationState, TurnResult turnResult, List<CobuildGatewayChatRequest.Message> newMessages) {
        conversationState.messages.addAll(newMessages);
        turnResult.outputMessages.addAll(newMessages);
    }

    /**
     * Returns null when the response has no token counts; totalCredits keeps its default when no
     * credit details come back.
     */
    private static CobuildConversationRecord.@Nullable UsageSummary toUsageSummary(CobuildGatewayChatResponse response) {
        if (response.tokensUsage == null) {
            return null;
        }
        var usage = new CobuildConversationRecord.UsageSummary();
        usage.provider = response.provider;
        usage.model = response.model;
        usage.inputTokens = response.tokensUsage.inputTokens;
        usage.cacheReadTokens = response.tokensUsage.cacheReadTokens;
        usage.outputTokens = response.tokensUsage.outputTokens;
        usage.reasoningTokens = response.tokensUsage.reasoningTokens;
        usage.totalTokens = response.tokensUsage.totalTokens;
        if (response.creditsConsumptionDetails != null) {
            usage.totalCredits = response.creditsConsumptionDetails.totalCredits;
        }
        return usage;
    }

}
