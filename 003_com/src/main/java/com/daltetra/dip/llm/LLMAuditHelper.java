/*
 * Builds and sends audit records for LLM completion, tool-call validation, embedding,
 * image-generation and reranking requests. Every emit method except the agent-tool validation one
 * first resolves the auditing mode, from the connection or from global settings when there is
 * none, and returns early on NONE; otherwise it gets an audit object, fills it and sends it. The
 * fill steps share helpers that add the model identity, entries copied from the query context, the
 * current compute-resource-usage context and the connection's image-folder settings. For
 * completion, embedding and reranking, request and response bodies are added only in FULL_DATA
 * mode, while traces depend on a separate flag.
 */
package com.daltetra.dip.llm;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.agents.tools.AgentToolRunner;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditObj;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.audit.AuditTrailService.EmittableAuditObj;
import com.daltetra.dip.server.services.AuditPrivilegedClient;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class LLMAuditHelper {

    /**
     * Shorthand for the overload below, passing an empty list of saved input image paths.
     */
    public static void emitLLMCompletionAuditFromBackendIfNeeded(AuditTrailService auditTrailService, EnrichedLLMStructuredRef llmRef, @Nullable AbstractLLMConnection connection, LLMClient.SingleCompletionQuery query, LLMClient.SimpleCompletionResponseOrError response) {
        emitLLMCompletionAuditFromBackendIfNeeded(auditTrailService, llmRef, connection, query, response, Collections.emptyList());
    }

    /**
     * On the backend path the trail service supplies the record and emit() sends it; the job
     * variant below builds the record itself and publishes it through a client instead.
     */
    public static void emitLLMCompletionAuditFromBackendIfNeeded(AuditTrailService auditTrailService, EnrichedLLMStructuredRef llmRef, @Nullable AbstractLLMConnection connection, LLMClient.SingleCompletionQuery query, LLMClient.SimpleCompletionResponseOrError response, Collection<String> savedInputImagePaths) {
    	// NONE here means no record is sent at all; the fill step checks the mode again, but only
    	// to decide whether to add FULL_DATA fields.
    	if (getAuditingMode(connection) == AbstractLLMConnection.LLMQueriesAuditingMode.NONE) {
    		return;
    	}
        String prompt = query.messages.stream().map(m -> m.getTextEvenIfNotTextOnly()).collect(Collectors.joining("\n"));
        EmittableAuditObj obj = auditTrailService.generic("llm-completion-query");
        fillLLMCompletionAudit(obj, llmRef, connection, query, response, savedInputImagePaths);
        obj.emit();
    }

    /**
     * Same defaulting as the first overload, for the job path.
     */
    public static void emitLLMCompletionAuditFromJobIfNeeded(AuthCtx authCtx, AuditPrivilegedClient auditClient, EnrichedLLMStructuredRef llmRef, @Nullable AbstractLLMConnection llmConnection, LLMClient.SingleCompletionQuery query, LLMClient.SimpleCompletionResponseOrError response) {
        emitLLMCompletionAuditFromJobIfNeeded(authCtx, auditClient, llmRef, llmConnection, query, response, Collections.emptyList());
    }

    /**
     * On the job path the record is built directly as a "generic" audit object and sent with
     * auditClient.publish(); the trail service plays no part.
     */
    public static void emitLLMCompletionAuditFromJobIfNeeded(AuthCtx authCtx, AuditPrivilegedClient auditClient, EnrichedLLMStructuredRef llmRef, @Nullable AbstractLLMConnection llmConnection, LLMClient.SingleCompletionQuery query, LLMClient.SimpleCompletionResponseOrError response, Collection<String> savedInputImagePaths) {
    	if (getAuditingMode(llmConnection) == AbstractLLMConnection.LLMQueriesAuditingMode.NONE) {
    		return;
    	}
        AuditObj obj = new AuditObj("generic", "llm-completion-query");
        // Copies the caller's identity from authCtx into the record before any LLM fields are
        // added.
        AuditContextBase.fillAuthCtx(authCtx, obj.get());
        fillLLMCompletionAudit(obj, llmRef, llmConnection, query, response, savedInputImagePaths);
        auditClient.publish(obj);
    }

    /**
     * Each token count is written only when the response carries it, so a missing count leaves its
     * key out rather than writing null or zero.
     */
    private static void fillLLMCompletionAudit(AuditObj obj, EnrichedLLMStructuredRef enrichedLLMRef, AbstractLLMConnection connection, LLMClient.SingleCompletionQuery query, LLMClient.SimpleCompletionResponseOrError response, Collection<String> savedInputImagePaths) {
        fillBaseLLMInfo(obj, enrichedLLMRef);

        if (response.promptTokens != null) {
            obj.with("promptTokens", response.promptTokens);
        }
        if (response.cacheReadInputTokens != null) {
            obj.with("cacheReadInputTokens", response.cacheReadInputTokens);
        }
        if (response.cacheWriteInputTokens != null) {
            obj.with("cacheWriteInputTokens", response.cacheWriteInputTokens);
        }
        if (response.completionTokens != null) {
            obj.with("completionTokens", response.completionTokens);
        }
        if (response.reasoningTokens != null) {
            obj.with("reasoningTokens", response.reasoningTokens);
        }
        if (response.totalTokens != null) {
            obj.with("totalTokens", response.totalTokens);
        }
        // Only a true flag is recorded; null or false leaves the key out.
        if (response.tokenCountsAreEstimated != null && response.tokenCountsAreEstimated) {
            obj.with("tokenCountsAreEstimated", true);
        }
        // Cost is skipped for cached answers: fromCache=true with estimatedCost 0.02 writes no
        // estimatedCostUSD, while fromCache itself is written on the next line in every case.
        if (response.estimatedCost != null && !response.fromCache) {
            obj.with("estimatedCostUSD", response.estimatedCost);
        }
        obj.with("fromCache", response.fromCache);

        // The prompt is each message's text joined by newlines, so messages "a" and "b" are stored
        // as "a\nb" next to the response text.
        if (getAuditingMode(connection) == AbstractLLMConnection.LLMQueriesAuditingMode.FULL_DATA) {
            String simplifiedTextPrompt = query.messages.stream().map(LLMClient.ChatMessage::getTextEvenIfNotTextOnly).collect(Collectors.joining("\n"));
            obj.with("prompt", simplifiedTextPrompt)
                    .with("response", response.text);
        }

        // Stored as a JSON array only when non-empty; the shorter overloads always pass an empty
        // list.
        if (!savedInputImagePaths.isEmpty()) {
            obj.with("savedInputImagePaths", JSON.toJsonArray(savedInputImagePaths));
        }

        // Blank error messages and codes count as absent.
        if (StringUtils.isNotBlank(response.errorMessage)) {
            obj.with("errorMessage", response.errorMessage);
        }
        if (response.errorSource != null) {
            obj.with("errorSource", response.errorSource.toString());
        }
        if (StringUtils.isNotBlank(response.errorCode)) {
            obj.with("errorCode", response.errorCode);
        }
        fillAuditInfoFromQueryContext(obj, query.context);
        fillAuditObjFromCRUContext(obj);
        fillImageAuditFolderRef(obj, connection);
        // Traces have their own switch, separate from the auditing mode: the connection's flag, or
        // the global flag for LLMs without a connection. A trace is written only when that flag is
        // set and the response carries one.
        boolean auditTrace;
        if (connection == null) {
            auditTrace = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().generativeAISettings.globalLLMAuditSettings.auditCompletionTracesForLLMsWithoutConnection;
        } else {
            auditTrace = connection.getLLMConnectionParams().auditCompletionTraces;
        }
        if (response.trace != null && auditTrace) {
            obj.with("trace", JSON.toJsonObject(response.trace));
        }

        // Guardrails data is added whenever present, in any mode other than NONE.
        if (response.guardrailsAuditData != null) {
            obj.with("guardrailsAuditData", response.guardrailsAuditData);
        }
    }

    /**
     * Copies two optional entries of the query context under shorter keys; a null context or a
     * missing key adds nothing.
     */
    private static void fillAuditInfoFromQueryContext(AuditObj obj, JsonObject queryContext) {
        if (queryContext != null && queryContext.has("dkuOnBehalfOf")) {
            obj.with("onBehalfOf", queryContext.get("dkuOnBehalfOf"));
        }
        if (queryContext != null && queryContext.has("dkuAllocationTags")) {
            obj.with("allocationTags", queryContext.get("dkuAllocationTags"));
        }
    }

    /**
     * Walks the messages backwards: tool call validation responses are collected from the trailing messages,
     * then the validation requests are read from the message just before them, so that each response can be
     * matched to its request.
     */
    public static void emitToolValidationAuditsIfNeeded(AuditTrailService auditTrailService, EnrichedLLMStructuredRef llmRef, @Nullable AbstractLLMConnection connection, LLMClient.SingleCompletionQuery query) {
        if (getAuditingMode(connection) == AbstractLLMConnection.LLMQueriesAuditingMode.NONE) {
            return;
        }
        List<LLMClient.ToolValidationResponse> toolValidationResponses = new ArrayList<>();
        Map<String, LLMClient.ToolValidationRequest> toolValidationRequests = new HashMap<>();
        // Starts past the last element so that previous() walks from the newest message back.
        ListIterator<LLMClient.ChatMessage> iterator = query.messages.listIterator(query.messages.size());
        // Example: for [assistant with requests r1 and r2, user with responses to r1 and r2], the
        // user message is read first and its responses collected, then the assistant message fills
        // the map and the loop stops, so only the trailing run of messages is audited.
        while (iterator.hasPrevious()) {
            LLMClient.ChatMessage m = iterator.previous();
            // USER tool call validation response
            if (m.toolValidationResponses != null && !m.toolValidationResponses.isEmpty()) {
                toolValidationResponses.addAll(m.toolValidationResponses);
                // ASSISTANT tool call request
            } else if (!toolValidationResponses.isEmpty() && m.toolValidationRequests != null && !m.toolValidationRequests.isEmpty()) {
                m.toolValidationRequests.forEach(tvr -> toolValidationRequests.put(tvr.id, tvr));
                break;
            } else {
                // A message with neither list, or with requests before any response was seen, ends
                // the scan.
                break;
            }
        }

        // Send audit objects
        for (LLMClient.ToolValidationResponse tvresp : toolValidationResponses) {
            // A response whose request was not found gets null here, and fillToolValidationInfo
            // then writes only the response-side fields.
            LLMClient.ToolValidationRequest tvreq = toolValidationRequests.get(tvresp.validationRequestId);
            EmittableAuditObj obj = auditTrailService.generic("tool-call-validation");
            fillBaseLLMInfo(obj, llmRef);
            fillToolValidationInfo(obj, tvreq, tvresp);
            obj.emit();
        }
    }

    /**
     * Agent-tool variant: requests and responses come from the tool input rather than the chat
     * history, records carry project key and tool id instead of LLM info, and no auditing mode is
     * checked. A null response list sends nothing.
     */
    public static void emitToolValidationAuditIfNeeded(AuditTrailService auditTrailService, String projectKey, String toolId, AgentToolRunner.AgentToolInput input) {
        if (input.toolValidationResponses != null) {
            // store tool validation requests in a map to be looked up
            Map<String, LLMClient.ToolValidationRequest> toolValidationRequests = new HashMap<>();
            if(input.toolValidationRequests != null) {
                // Collectors.toMap throws IllegalStateException if two requests share an id; with
                // no requests the map stays empty and every lookup below returns null.
                toolValidationRequests = input.toolValidationRequests.stream()
                    .collect(Collectors.toMap(tvreq -> tvreq.id, tvreq -> tvreq));
            }
            for (LLMClient.ToolValidationResponse tvresp : input.toolValidationResponses) {
                LLMClient.ToolValidationRequest tvreq = toolValidationRequests.get(tvresp.validationRequestId);
                EmittableAuditObj obj = auditTrailService.generic("tool-call-validation");
                obj.with("projectKey", projectKey).with("agentToolId", toolId);
                fillToolValidationInfo(obj, tvreq, tvresp);
                obj.emit();
            }
        }
    }

    /**
     * The response's id and verdict are always written; request-side fields are added only when a
     * matching request exists.
     */
    public static void fillToolValidationInfo(AuditObj obj, LLMClient.ToolValidationRequest toolValidationRequest, LLMClient.ToolValidationResponse toolValidationResponse) {
        obj.with("validationRequestId", toolValidationResponse.validationRequestId);
        obj.with("validated", toolValidationResponse.validated);
        if (toolValidationRequest != null) {
            if (toolValidationRequest.toolName != null) {
                obj.with("validatedToolName", toolValidationRequest.toolName);
            }
            // Request arguments are recorded only for a function call with arguments; any other
            // call type adds none.
            if (toolValidationRequest.toolCall instanceof LLMClient.FunctionToolCall functionToolCall &&
                functionToolCall.function != null && functionToolCall.function.arguments != null) {
                obj.with("validationRequestArguments", functionToolCall.function.arguments);
            }
        }
        if (toolValidationResponse.arguments != null) {
            obj.with("validationResponseArguments", toolValidationResponse.arguments);
        }
    }

    /**
     * The text is nullable and is stored only in FULL_DATA mode; the usage type comes from the
     * caller.
     */
    public static void emitLLMEmbeddingAudit(AuditTrailService auditTrailService, EnrichedLLMStructuredRef enrichedLLMRef, AbstractLLMConnection connection, ComputeResourceUsage.LLMUsageType llmUsageType, @Nullable String text, LLMClient.SimpleEmbeddingResponseOrError response, JsonObject queryContext) {
    	if (getAuditingMode(connection) == AbstractLLMConnection.LLMQueriesAuditingMode.NONE) {
    		return;
    	}
        EmittableAuditObj obj = auditTrailService.generic("llm-embedding-query");
        fillLLMEmbeddingAudit(obj, enrichedLLMRef, connection, llmUsageType, text, response, queryContext);
        obj.emit();
    }

    private static void fillLLMEmbeddingAudit(AuditObj obj, EnrichedLLMStructuredRef enrichedLLMRef, AbstractLLMConnection connection, ComputeResourceUsage.LLMUsageType llmUsageType, @Nullable String text, LLMClient.SimpleEmbeddingResponseOrError response, JsonObject queryContext) {
        fillBaseLLMInfo(obj, enrichedLLMRef)
                .with("llmUsageType", llmUsageType.toString());
        if (getAuditingMode(connection) == AbstractLLMConnection.LLMQueriesAuditingMode.FULL_DATA && text != null) {
            obj.with("text", text);
        }
        fillAuditInfoFromQueryContext(obj, queryContext);
        fillAuditObjFromCRUContext(obj);
        if (response.guardrailsAuditData != null) {
            obj.with("guardrailsAuditData", response.guardrailsAuditData);
        }
    }

    /**
     * Image generation stores the audited query and response in every mode except NONE, which
     * skips the record.
     */
    public static void emitLLMImageGenerationAudit(AuditTrailService auditTrailService, EnrichedLLMStructuredRef enrichedLLMRef, AbstractLLMConnection connection, LLMClient.ImageGenerationQuery query, LLMClient.ImageGenerationResponseOrError response, @Nullable String inputImagePath, List<String> outputImagePaths) {
        if (getAuditingMode(connection) == AbstractLLMConnection.LLMQueriesAuditingMode.NONE) {
            return;
        }
        EmittableAuditObj obj = auditTrailService.generic("llm-image-generation-query");
        fillLLMImageGenerationAudit(obj, enrichedLLMRef, connection, query, response, inputImagePath, outputImagePaths);
        obj.emit();
    }

    private static void fillLLMImageGenerationAudit(AuditObj obj, EnrichedLLMStructuredRef enrichedLLMRef, AbstractLLMConnection connection, LLMClient.ImageGenerationQuery query, LLMClient.ImageGenerationResponseOrError response, @Nullable String inputImagePath, List<String> outputImagePaths) {
        fillBaseLLMInfo(obj, enrichedLLMRef);
        // Only a positive cost is written, so 0.0 leaves the key out.
        if (response.estimatedCost > 0.0) {
            obj.with("estimatedCostUSD", response.estimatedCost);
        }
        // Serializes the object returned by query.audit(inputImagePath) rather than query itself.
        LLMClient.ImageGenerationQuery auditedQuery = query.audit(inputImagePath);
        obj.with("query", JSON.toJsonObject(auditedQuery));
        // Error and response exclude each other: a non-blank error writes errorMessage and no
        // response; otherwise the record gets the response.audit(outputImagePaths) form.
        if (StringUtils.isNotBlank(response.errorMessage)) {
            obj.with("errorMessage", response.errorMessage);
        } else {
            LLMClient.ImageGenerationResponse auditResponse = response.audit(outputImagePaths);
            obj.with("response", JSON.toJsonObject(auditResponse));
        }
        fillImageAuditFolderRef(obj, connection);
        fillAuditInfoFromQueryContext(obj, query.context);
        fillAuditObjFromCRUContext(obj);
        // Same trace rule as completions, but with the image-generation flags.
        boolean auditTrace;
        if (connection == null) {
            auditTrace = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().generativeAISettings.globalLLMAuditSettings.auditImageGenerationTracesForLLMsWithoutConnection;
        } else {
            auditTrace = connection.getLLMConnectionParams().auditImageGenerationTraces;
        }
        if (response.trace != null && auditTrace) {
            obj.with("trace", JSON.toJsonObject(response.trace));
        }
        if (response.guardrailsAuditData != null) {
            obj.with("guardrailsAuditData", response.guardrailsAuditData);
        }
    }

    /**
     * The usage type is fixed to RERANKING, and the query body is stored only in FULL_DATA mode.
     */
    public static void emitLLMRerankingAuditFromBackendIfNeeded(AuditTrailService auditTrailService, EnrichedLLMStructuredRef llmRef, @Nullable AbstractLLMConnection connection, LLMClient.RerankingQuery query, JsonObject queryContext) {
        if (getAuditingMode(connection) == AbstractLLMConnection.LLMQueriesAuditingMode.NONE) {
            return;
        }

        EmittableAuditObj obj = auditTrailService.generic("llm-reranking-query");
        fillLLMRerankingAudit(obj, llmRef, connection, query, queryContext);
        obj.emit();
    }

    private static void fillLLMRerankingAudit(AuditObj obj, EnrichedLLMStructuredRef enrichedLLMRef, AbstractLLMConnection connection, LLMClient.RerankingQuery query, JsonObject queryContext) {
        fillBaseLLMInfo(obj, enrichedLLMRef)
            .with("llmUsageType", ComputeResourceUsage.LLMUsageType.RERANKING.toString());
        if (getAuditingMode(connection) == AbstractLLMConnection.LLMQueriesAuditingMode.FULL_DATA) {
            obj.with("query", JSON.toJsonObject(query));
        }
        fillAuditInfoFromQueryContext(obj, queryContext);
        fillAuditObjFromCRUContext(obj);
    }

    /**
     * Every mode check in this class goes through here: the connection's own parameters when there
     * is a connection, otherwise the global setting for LLMs without one.
     */
    private static AbstractLLMConnection.LLMQueriesAuditingMode getAuditingMode(AbstractLLMConnection connection) {
        if (connection == null) {
            return ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().generativeAISettings.globalLLMAuditSettings.auditingModeForLLMsWithoutConnection;
        } else {
            return connection.getLLMConnectionParams().auditingMode;
        }
    }

    /**
     * Returns the same object so callers can chain more with() calls, as the embedding and
     * reranking fills do.
     */
    private static AuditObj fillBaseLLMInfo(AuditObj obj, EnrichedLLMStructuredRef enrichedLLMRef) {
    	return obj.with("llmId", enrichedLLMRef.encodeToId())
    			.with("llmConnection", enrichedLLMRef.connection)
                .with("llmType", enrichedLLMRef.type.toString())
                .with("llmModel", enrichedLLMRef.getModelNameForAudit());
    }

    /**
     * A null context, or a type other than JOB_ACTIVITY or PROMPT_STUDIO, adds no origin fields.
     */
    private static void fillAuditObjFromCRUContext(AuditObj obj) {
        ComputeResourceUsageContext cruContext = CurrentComputeResourceUsageContext.get();
        if (cruContext != null) {
            switch (cruContext.type) {
                case JOB_ACTIVITY:
                    obj.with("originContext", "JOB_ACTIVITY")
                            .with("projectKey", cruContext.projectKey)
                            .with("jobId", cruContext.jobId)
                            .with("jobActivityId", cruContext.activityId);
                    break;
                case PROMPT_STUDIO:
                    obj.with("originContext", "PROMPT_STUDIO")
                            .with("projectKey", cruContext.projectKey)
                            .with("promptStudioId", cruContext.promptStudioId);
                    break;
            }
        }
    }

    /**
     * Image storage settings come only from a connection, so calls without one record neither key.
     */
    private static void fillImageAuditFolderRef(AuditObj obj, AbstractLLMConnection connection) {
        if (connection == null) {
            return;
        }
        obj.with("storeImages", connection.getLLMConnectionParams().storeImages);
        obj.with("imageAuditManagedFolderRef", connection.getLLMConnectionParams().imageAuditManagedFolderRef);
    }
}
