/*
 * Sends a normalized chat request either to a remote AI server over HTTP or to a local LLM Mesh
 * client, chosen on each call from the general settings. The mesh path converts the gateway's
 * messages, tools, tool choice, response format and reasoning effort into LLM client types. It
 * runs one completion query and maps the first response back into a gateway response. A credit
 * check runs asynchronously alongside the mesh call and is awaited afterwards, so a denial is
 * reported in place of both a successful and a failed LLM result. Callers may pass an
 * AtomicReference that holds a cancel handle only while the request is in flight.
 */
package com.daltetra.dip.server.cobuild.runtime.gateway;

import com.daltetra.common.rpc.InternalAPIClient;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.dip.dao.GeneralSettingsDAO.LocalAIServerSettings;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.governance.GuardrailsPipelineUtils;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClient.AbstractTool;
import com.daltetra.dip.llm.online.LLMClient.AbstractToolCall;
import com.daltetra.dip.llm.online.LLMClient.AutoToolChoice;
import com.daltetra.dip.llm.online.LLMClient.ChatMessage;
import com.daltetra.dip.llm.online.LLMClient.CompletionSettings;
import com.daltetra.dip.llm.online.LLMClient.FunctionTool;
import com.daltetra.dip.llm.online.LLMClient.FunctionToolCall;
import com.daltetra.dip.llm.online.LLMClient.FunctionToolCallInfo;
import com.daltetra.dip.llm.online.LLMClient.FunctionToolDesc;
import com.daltetra.dip.llm.online.LLMClient.NamedToolChoice;
import com.daltetra.dip.llm.online.LLMClient.NoneToolChoice;
import com.daltetra.dip.llm.online.LLMClient.ReasoningEffort;
import com.daltetra.dip.llm.online.LLMClient.RequiredToolChoice;
import com.daltetra.dip.llm.online.LLMClient.ResponseFormat;
import com.daltetra.dip.llm.online.LLMClient.ResponseFormatJson;
import com.daltetra.dip.llm.online.LLMClient.ResponseFormatText;
import com.daltetra.dip.llm.online.LLMClient.SimpleCompletionResponseOrError;
import com.daltetra.dip.llm.online.LLMClient.ToolChoice;
import com.daltetra.dip.llm.online.LLMClient.ToolOutput;
import com.daltetra.dip.llm.online.LLMMeshClient;
import com.daltetra.dip.llm.online.LLMMeshClientFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildByoCreditGatewayService.CreditCheckResult;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest.Message;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest.ToolDefinition;
import com.daltetra.dip.util.AIFeaturesUtil;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Executes Cobuild gateway chat requests, either through the AI server or through the local LLM Mesh.
 */
@Service
public class ChatGatewayClient {

    /**
     * Implementations abort in-flight work: the AI server path aborts the HTTP post, and the mesh
     * path closes the mesh client.
     */
    @FunctionalInterface
    public interface CancelHandle {
        void cancel();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.gateway");
    private static final String AI_SERVER_PATH = "/cobuild/chat";
    private static final String MISSING_LLM_MESSAGE = "Missing LLM";

    /**
     * Used only on the LLM Mesh path, for the pre-check, the asynchronous credit verification and
     * the token consumption report.
     */
    @Autowired
    protected CobuildByoCreditGatewayService byoCreditGatewayService;

    /**
     * Executes a gateway chat request.
     *
     * @param authCtx caller authentication context
     * @param projectKey project attached to the request, which may be null
     * @param request normalized chat request
     * @return normalized chat response
     * @throws Exception when request dispatch or response parsing fails
     */
    public CobuildGatewayChatResponse chat(AuthCtx authCtx, String projectKey, CobuildGatewayChatRequest request) throws Exception {
        // Passes no cancel reference, so no handle is ever published for this call.
        return chat(authCtx, projectKey, request, null);
    }

    /**
     * Executes a gateway chat request.
     *
     * @param authCtx caller authentication context
     * @param projectKey project attached to the request, which may be null
     * @param request normalized chat request
     * @param cancelHandleRef optional handle that callers can use to cancel an in-flight execution
     * @return normalized chat response
     * @throws Exception when request dispatch or response parsing fails
     */
    public CobuildGatewayChatResponse chat(AuthCtx authCtx, String projectKey, CobuildGatewayChatRequest request, @Nullable AtomicReference<CancelHandle> cancelHandleRef) throws Exception {
        // Settings are read on every call, so a change to useLocalServer applies to the next
        // request; absent local settings fall through to the AI server path.
        GeneralSettings settings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        LocalAIServerSettings localAIServerSettings = settings.localAIServerSettings;
        if (localAIServerSettings != null && localAIServerSettings.useLocalServer) {
            return doLlmMeshChat(authCtx, settings, localAIServerSettings, projectKey, request, cancelHandleRef);
        }
        return doAiServerChat(authCtx, settings, request, cancelHandleRef);
    }

    private CobuildGatewayChatResponse doAiServerChat(AuthCtx authCtx, GeneralSettings settings, CobuildGatewayChatRequest request, @Nullable AtomicReference<CancelHandle> cancelHandleRef) throws IOException, DKUSecurityException {
        // Validation runs before any connection is opened, so an incomplete request fails without
        // network traffic.
        request.validateAllRequestContextFieldsPresent();
        try (InternalAPIClient apiClient = AIFeaturesUtil.getGatewayAPIClient(
                authCtx, settings, AIFeaturesUtil.CONNECTION_TIMEOUT, AIFeaturesUtil.SOCKET_TIMEOUT, 0, 0)) {
            HttpPost postObject = apiClient.createPostObject(AI_SERVER_PATH, request);
            // The handle is published before execution starts, so another thread reading the
            // reference can abort the post while it is running.
            setCancelHandle(cancelHandleRef, postObject::abort);
            final CobuildGatewayChatResponse ret;
            try {
                ret = apiClient.executePostObject(postObject,
                                                  new TypeToken<CobuildGatewayChatResponse>() {
                                                  });
            } finally {
                // Cleared in finally on success and failure alike, so the reference never keeps a
                // handle to a finished request.
                clearCancelHandle(cancelHandleRef);
            }

            logger.debug(() -> "AI gateway chat response: " + JSON.log(ret));
            return ret;
        }
    }

    private CobuildGatewayChatResponse doLlmMeshChat(
            AuthCtx authCtx,
            GeneralSettings generalSettings,
            LocalAIServerSettings settings,
            String projectKey,
            CobuildGatewayChatRequest request,
            @Nullable AtomicReference<CancelHandle> cancelHandleRef) throws Exception {
        // Runs before any model lookup or client creation; if it throws, nothing else in this
        // method runs.
        byoCreditGatewayService.preVerifyNewRequestCanRun();
        // The model is chosen by the request's usage purpose, and a blank id means none is
        // configured for that purpose.
        String llmId = AIFeaturesUtil.localLLMIdForUsagePurpose(settings, request.usagePurpose);
        if (StringUtils.isBlank(llmId)) {
            throw new IllegalArgumentException(MISSING_LLM_MESSAGE);
        }
        // The resolved key is used both for the guardrail lookup and for creating the mesh client.
        String effectiveProjectKey = resolveLlmMeshProjectKey(settings, projectKey);
        LLMStructuredRef llmRef = LLMStructuredRef.decodeId(llmId);
        GuardrailsPipelineSettings connectionGuardrailsPipelineSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(authCtx, effectiveProjectKey, llmRef);
        GuardrailsPipelineSettings guardrailsPipelineSettings = GuardrailsPipelineUtils.mergeEnforcementSettings(connectionGuardrailsPipelineSettings, null);
        
        // Started before the LLM call so the credit check and the completion run concurrently; the
        // result is only awaited after the call ends.
        CompletableFuture<CreditCheckResult> creditCheckFuture =
            byoCreditGatewayService.verifyRequestCanRunAsync(authCtx, generalSettings);
        
        // These two variables hold the call's outcome so the credit decision can be applied before
        // either a result or an error is returned.
        CobuildGatewayChatResponse gatewayResponse = null;
        Throwable llmFailure = null;
        // try-with-resources closes the client once the call finishes; the cancel handle closes
        // the same client if cancellation happens first.
        try (LLMMeshClient llmMeshClient = createLLMMeshClient(authCtx, effectiveProjectKey, llmRef, guardrailsPipelineSettings)) {
            setCancelHandle(cancelHandleRef, new LlmMeshClientCancelHandle(llmMeshClient));
            LLMClient.SingleCompletionQuery query = new LLMClient.SingleCompletionQuery();
            query.messages = toLLMMessages(request.messages);
            try {
                List<SimpleCompletionResponseOrError> responses =
                        llmMeshClient.completeQueries(Collections.singletonList(query), toCompletionSettings(request));
                // An empty or null list is turned into an exception here so it is captured below
                // like any other failure.
                if (responses == null || responses.isEmpty()) {
                    throw new IllegalStateException("LLM Mesh returned no response");
                }
                // Only the first response is used, which matches the single query sent; a response
                // that is not ok throws IOException inside toGatewayResponse.
                gatewayResponse = toGatewayResponse(responses.get(0), llmRef);
            } catch (Throwable t) {
                llmFailure = t;
            } finally {
                clearCancelHandle(cancelHandleRef);
            }
        }
        
        // The credit check is awaited even when the LLM call failed, so it never outlives this
        // method unobserved.
        CreditCheckResult creditCheckResult = waitForCreditCheck(creditCheckFuture);
        // A denial wins over any LLM outcome: if the call failed and credits are also denied, the
        // caller sees the credit denial.
        if (!creditCheckResult.allowed) {
            throw new UnauthorizedException(
                creditCheckResult.denialMessage, "cobuild-byo-credits-exhausted");
        }
        
        // Exceptions are rethrown unchanged; other Throwables such as Errors are wrapped because
        // the method only declares Exception.
        if (llmFailure != null) {
            if (llmFailure instanceof Exception e) {
                throw e;
            }
            throw new RuntimeException(llmFailure);
        }
        
        // asynchronously report token consumptions
        byoCreditGatewayService.enqueueTokenConsumptionReport(authCtx, generalSettings, gatewayResponse);
        // Reaching this point means no failure was captured, so gatewayResponse was set by
        // toGatewayResponse and is non-null.
        return gatewayResponse;
    }


    /**
     * A null reference means the caller did not ask for cancellation, so setting and clearing do
     * nothing.
     */
    private static void setCancelHandle(@Nullable AtomicReference<CancelHandle> cancelHandleRef, CancelHandle cancelHandle) {
        if (cancelHandleRef != null) {
            cancelHandleRef.set(cancelHandle);
        }
    }

    private static void clearCancelHandle(@Nullable AtomicReference<CancelHandle> cancelHandleRef) {
        if (cancelHandleRef != null) {
            cancelHandleRef.set(null);
        }
    }

    /**
     * Precedence is the explicit project key, then the settings' reference project key, else an
     * error. For example, a blank projectKey with referenceProjectKey "P1" resolves to "P1".
     * Whitespace-only keys count as blank.
     */
    static String resolveLlmMeshProjectKey(LocalAIServerSettings settings, String projectKey) {
        if (StringUtils.isNotBlank(projectKey)) {
            return projectKey;
        }
        if (settings != null && StringUtils.isNotBlank(settings.referenceProjectKey)) {
            return settings.referenceProjectKey;
        }
        throw new IllegalArgumentException("No project selected for global AI Services LLM Mesh execution. Please ask your administrator to fix the AI Services settings.");
    }

    /**
     * Protected and non-static so a subclass can supply a different client.
     */
    protected LLMMeshClient createLLMMeshClient(
            AuthCtx authCtx,
            String projectKey,
            LLMStructuredRef llmRef,
            GuardrailsPipelineSettings guardrailsPipelineSettings) throws Exception {
        return LLMMeshClientFactory.get(authCtx, projectKey, llmRef, guardrailsPipelineSettings, null, 1);
    }

    /**
     * Cancels by closing the mesh client; a failure to close is logged rather than thrown, so
     * cancel() does not propagate it to the caller.
     */
    private static final class LlmMeshClientCancelHandle implements CancelHandle {
        private final LLMMeshClient llmMeshClient;

        private LlmMeshClientCancelHandle(LLMMeshClient client) {
            llmMeshClient = client;
        }

        @Override
        public void cancel() {
            try {
                llmMeshClient.close();
            } catch (Exception e) {
                logger.warn("Failed to close Cobuild LLM Mesh client during cancellation", e);
            }
        }
    }

    /**
     * Message order is kept, and the resulting list is unmodifiable.
     */
    private static List<ChatMessage> toLLMMessages(List<Message> messages) {
        return messages.stream().map(ChatGatewayClient::toLLMMessage).toList();
    }

    /**
     * Tool calls take precedence over role, so an assistant message carrying tool calls loses its
     * content. Otherwise a message with role "tool" becomes a tool output keyed by its call id,
     * and anything else becomes plain text.
     */
    private static ChatMessage toLLMMessage(Message message) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.role = message.role;
        if (message.toolCalls != null && !message.toolCalls.isEmpty()) {
            chatMessage.toolCalls = message.toolCalls.stream()
                    .map(ChatGatewayClient::toLLMToolCall)
                    .map(toolCall -> (AbstractToolCall) toolCall)
                    .toList();
        } else if ("tool".equals(message.role)) {
            ToolOutput toolOutput = new ToolOutput();
            toolOutput.callId = message.toolCallId;
            toolOutput.output = stringContent(message.content);
            chatMessage.toolOutputs = List.of(toolOutput);
        } else {
            chatMessage.setTextOnly(stringContent(message.content));
        }
        return chatMessage;
    }

    private static FunctionToolCall toLLMToolCall(CobuildGatewayToolCall toolCall) {
        FunctionToolCall llmToolCall = new FunctionToolCall();
        llmToolCall.id = toolCall.id;
        llmToolCall.function = new FunctionToolCallInfo();
        llmToolCall.function.name = toolCall.name;
        // Arguments are held as JSON on the gateway side and serialized to a JSON string for the
        // LLM client.
        llmToolCall.function.arguments = JSON.json(toolCall.args);
        return llmToolCall;
    }

    /**
     * request.tools must be non-null because it is streamed directly. Tool choice and response
     * format may be absent and then stay null.
     */
    private static LLMClient.CompletionSettings toCompletionSettings(CobuildGatewayChatRequest request) {
        CompletionSettings settings = new CompletionSettings();
        settings.tools = toLLMTools(request.tools);
        settings.toolChoice = toLLMToolChoice(request.toolChoicePolicy);
        settings.responseFormat = toLLMResponseFormat(request.responseFormat);
        applyReasoningSettings(settings, request.reasoning);
        return settings;
    }

    private static List<AbstractTool> toLLMTools(List<ToolDefinition> tools) {
        return tools.stream()
                .map(tool -> {
                    FunctionTool functionTool = new FunctionTool();
                    functionTool.function = new FunctionToolDesc();
                    functionTool.function.name = tool.name;
                    functionTool.function.description = tool.description;
                    functionTool.function.setParameters(tool.parametersSchema);
                    return (AbstractTool) functionTool;
                })
                .toList();
    }

    /**
     * The strings "auto", "required" and "none" map to fixed choices, and any other string is
     * treated as a tool name. An object is read from a top-level "name" or from "function.name";
     * for example {"type":"function","function":{"name":"search"}} yields a named choice "search".
     * Any other shape yields null, leaving tool choice unset.
     */
    private static @Nullable ToolChoice toLLMToolChoice(@Nullable JsonElement toolChoicePolicy) {
        if (toolChoicePolicy == null || toolChoicePolicy.isJsonNull()) {
            return null;
        }
        if (toolChoicePolicy.isJsonPrimitive() && toolChoicePolicy.getAsJsonPrimitive().isString()) {
            String value = toolChoicePolicy.getAsString();
            return switch (value) {
                case "auto" -> new AutoToolChoice();
                case "required" -> new RequiredToolChoice();
                case "none" -> new NoneToolChoice();
                default -> namedToolChoice(value);
            };
        }
        if (toolChoicePolicy.isJsonObject()) {
            JsonObject object = toolChoicePolicy.getAsJsonObject();
            if (object.has("name")) {
                return namedToolChoice(object.get("name").getAsString());
            }
            if (object.has("function") && object.get("function").isJsonObject()) {
                JsonObject function = object.getAsJsonObject("function");
                if (function.has("name")) {
                    return namedToolChoice(function.get("name").getAsString());
                }
            }
        }
        return null;
    }

    private static NamedToolChoice namedToolChoice(String name) {
        NamedToolChoice toolChoice = new NamedToolChoice();
        toolChoice.name = name;
        return toolChoice;
    }

    /**
     * Only JSON objects whose "type" is "text", "json" or "json_object" produce a format; anything
     * else, including a missing type, returns null.
     */
    private static @Nullable ResponseFormat toLLMResponseFormat(@Nullable JsonElement responseFormat) {
        if (responseFormat == null || responseFormat.isJsonNull()) {
            return null;
        }
        if (!responseFormat.isJsonObject()) {
            return null;
        }
        JsonObject object = responseFormat.getAsJsonObject();
        String type = object.has("type") ? object.get("type").getAsString() : null;
        if ("text".equals(type)) {
            return new ResponseFormatText();
        }
        if ("json".equals(type) || "json_object".equals(type)) {
            ResponseFormatJson jsonFormat = new ResponseFormatJson();
            // A schema is copied only when it is an object, and strict and compatible are copied
            // only when present, so the defaults stay otherwise.
            if (object.has("schema") && object.get("schema").isJsonObject()) {
                jsonFormat.schema = object.getAsJsonObject("schema");
            }
            if (object.has("strict")) {
                jsonFormat.strict = object.get("strict").getAsBoolean();
            }
            if (object.has("compatible")) {
                jsonFormat.compatible = object.get("compatible").getAsBoolean();
            }
            return jsonFormat;
        }
        return null;
    }

    /**
     * "off" and "standard" are matched case-insensitively, and any other non-blank value is passed
     * through as a custom effort; for example "high" gives CUSTOM with "high". A missing or blank
     * effort leaves the settings untouched.
     */
    private static void applyReasoningSettings(CompletionSettings settings, @Nullable JsonObject reasoning) {
        if (reasoning == null || !reasoning.has("effort")) {
            return;
        }
        String effort = reasoning.get("effort").getAsString();
        if (StringUtils.isBlank(effort)) {
            return;
        }
        if ("off".equalsIgnoreCase(effort)) {
            settings.reasoningEffort = ReasoningEffort.OFF;
        } else if ("standard".equalsIgnoreCase(effort)) {
            settings.reasoningEffort = ReasoningEffort.STANDARD;
        } else {
            settings.reasoningEffort = ReasoningEffort.CUSTOM;
            settings.customReasoningEffort = effort;
        }
    }

    private static CobuildGatewayChatResponse toGatewayResponse(SimpleCompletionResponseOrError response, LLMStructuredRef llmRef) throws IOException {
        CobuildGatewayChatResponse result = new CobuildGatewayChatResponse();
        // The ok flag is checked before any field is read, so error responses never yield a
        // partial result.
        if (!response.ok) {
            throw new IOException("LLM Mesh request failed: " + response.errorMessage);
        }
        // The request id is a fresh random UUID per response and is not taken from the LLM
        // response.
        result.requestId = UUID.randomUUID().toString();
        result.text = response.text;
        result.content = response.text == null ? null : JSON.toJsonElement(response.text);
        result.finishReason = response.finishReason != null ? response.finishReason.toString() : null;
        result.provider = llmRef.connection;
        result.model = llmRef.model;
        result.trace = response.trace;
        // Collects the non-blank text of every part of REASONING artifacts, in artifact order;
        // null artifact lists or null parts yield an empty list.
        result.reasoning = Optional.ofNullable(response.artifacts).orElse(List.of()).stream()
                .filter(a -> "REASONING".equalsIgnoreCase(a.type))
                .map(a -> a.parts)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .map(p -> p.text)
                .filter(StringUtils::isNotBlank)
                .toList();
        if (response.toolCalls != null) {
            result.toolCalls = response.toolCalls.stream()
                    .map(ChatGatewayClient::toGatewayToolCall)
                    .toList();
        }
        // Usage is attached only when at least one count is present. Missing counts become 0, and
        // a missing total is the sum; for example prompt 120 with no other counts gives input 120,
        // output 0, total 120.
        if (response.promptTokens != null || response.completionTokens != null || response.totalTokens != null) {
            result.tokensUsage = new CobuildGatewayChatResponse.TokensUsage();
            result.tokensUsage.inputTokens = response.promptTokens != null ? response.promptTokens.intValue() : 0;
            result.tokensUsage.outputTokens = response.completionTokens != null ? response.completionTokens.intValue() : 0;
            result.tokensUsage.totalTokens = response.totalTokens != null ? response.totalTokens.intValue()
                    : result.tokensUsage.inputTokens + result.tokensUsage.outputTokens;
        }
        return result;
    }

    /**
     * Only function calls carry a name and arguments; other call types keep their id and get an
     * empty argument object.
     */
    private static CobuildGatewayToolCall toGatewayToolCall(AbstractToolCall toolCall) {
        CobuildGatewayToolCall result = new CobuildGatewayToolCall();
        result.type = "tool_call";
        result.id = toolCall.id;
        if (toolCall instanceof FunctionToolCall functionToolCall) {
            result.name = functionToolCall.function != null ? functionToolCall.function.name : null;
            result.args = parseJson(functionToolCall.function != null ? functionToolCall.function.arguments : null);
        } else {
            result.args = new JsonObject();
        }
        return result;
    }

    /**
     * A blank argument string becomes an empty object. Unparsable text falls back to
     * JSON.toJsonElement of the raw string, so malformed arguments do not fail the whole response.
     */
    private static JsonElement parseJson(@Nullable String json) {
        if (StringUtils.isBlank(json)) {
            return new JsonObject();
        }
        try {
            return JsonParser.parseString(json);
        } catch (Exception e) {
            return JSON.toJsonElement(json);
        }
    }

    /**
     * Null or JSON null gives an empty string, and a string primitive is unwrapped. Numbers,
     * arrays and objects are sent as their JSON text, so structured content reaches the model
     * serialized.
     */
    private static String stringContent(@Nullable JsonElement content) {
        if (content == null || content.isJsonNull()) {
            return "";
        }
        if (content.isJsonPrimitive() && content.getAsJsonPrimitive().isString()) {
            return content.getAsString();
        }
        return JSON.json(content);
    }


    /**
     * Interruption and a failed future both map to the same UnauthorizedException and code, so an
     * unavailable credit check blocks the response. The interrupt flag is restored before
     * throwing.
     */
    private static CreditCheckResult waitForCreditCheck(
            CompletableFuture<CreditCheckResult> creditCheckFuture) throws UnauthorizedException {
        try {
            return creditCheckFuture.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new UnauthorizedException(
                "Could not verify credit availability. Please contact your administrator", "cobuild-byo-credit-check-failed", e);
        } catch (ExecutionException e) {
            throw new UnauthorizedException(
                "Could not verify credit availability. Please contact your administrator", "cobuild-byo-credit-check-failed", e);
        }
    }
}
