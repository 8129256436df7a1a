/*
 * Sends Cobuild chat requests to one of two backends and returns a CobuildGatewayChatResponse from
 * either one. One backend is the remote AI Services gateway, reached over HTTP. The other is an
 * LLM Mesh client, used when the local server settings turn it on. The public chat entry points
 * register an abort hook that shares an AtomicReference of CancelHandle with the transport code:
 * each path stores a handle before its blocking call and clears it afterwards, so an abort can
 * stop the call while it is in flight. On the mesh path a credit check runs asynchronously
 * alongside the LLM call, and its verdict is applied before any LLM failure is rethrown. Static
 * helpers convert requests to LLMClient types, map completions back, and walk exception cause
 * chains to build user-facing error messages and gateway error types.
 */
package com.daltetra.dip.server.cobuild.runtime.gateway;

import com.daltetra.common.rpc.InternalAPIClient;
import com.daltetra.common.server.APIError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMAllocationTagsUtils;
import com.daltetra.dip.llm.LLMAuditHelper;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.governance.GuardrailsPipelineUtils;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMMeshClient;
import com.daltetra.dip.llm.online.LLMMeshClientFactory;
import com.daltetra.dip.llm.online.LLMTracingUtils;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.ComputeResourceUsageReportingService;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.cobuild.CobuildConversationScope;
import com.daltetra.dip.server.cobuild.CobuildMetricsService;
import com.daltetra.dip.server.cobuild.models.RuntimeMessageRole;
import com.daltetra.dip.util.AIFeaturesUtil;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.AbstractExecutionAwareRequest;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Abstraction around the AI Services gateway chat API.
 */
@Service
public class ChatGatewayClient {
    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.gateway");

    /**
     * Relative path posted to on the remote gateway; the API client created in doAiServerChat
     * supplies the host.
     */
    private static final String AI_SERVER_PATH = "/cobuild/chat";

    /**
     * Message of the IllegalArgumentException thrown when no local LLM id is configured for the
     * request's usage purpose.
     */
    private static final String MISSING_LLM_MESSAGE = "Missing LLM";

    /**
     * Pulls a three-digit status from LLM Mesh error text, with or without an "HTTP" prefix and
     * case-insensitively; for example "HTTP code: 429" and "code:503" both capture a status in
     * group 1.
     */
    private static final Pattern LLM_STATUS_CODE_PATTERN =
        Pattern.compile("\\b(?:HTTP\\s+)?code\\s*:\\s*(\\d{3})\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Matches socket-level interruption wording anywhere in an LLM Mesh error message, such as
     * "java.net.SocketException" or "Connection reset".
     */
    private static final Pattern LLM_CONNECTION_INTERRUPTED_PATTERN =
        Pattern.compile("\\b(?:java\\.net\\.)?SocketException\\b|\\bconnection reset\\b|\\bbroken pipe\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Detects 408/504 timeouts from the text of a gateway exception when no structured status code
     * is available, for example "504 Gateway Time-out" or "HTTP code: 408".
     */
    private static final Pattern GATEWAY_TIMEOUT_PATTERN =
        Pattern.compile("\\b(?:408|504)\\s+(?:Gateway\\s+)?Time[-\\s]*out\\b|\\bHTTP\\s+code:\\s*(?:408|504)\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Gateway error type that, like the next constant, is turned into an UnauthorizedException
     * carrying this same type so that callers can tell credit denials apart from other failures.
     */
    public static final String ORGANIZATION_CREDITS_EXHAUSTED_ERROR_TYPE = "organization_credits_exhausted";

    public static final String ADMINISTRATOR_LIMIT_REACHED_ERROR_TYPE = "administrator_limit_reached";

    /**
     * Protected so that subclasses can reach the credit service; it is used on the LLM Mesh path
     * for the pre-check, the async credit check and token reporting.
     */
    @Autowired
    protected CobuildByoCreditGatewayService byoCreditGatewayService;

    /**
     * Single-method callback stored in the shared reference so an abort can stop whichever
     * transport is running: it aborts the HTTP post or closes the mesh client.
     */
    @FunctionalInterface
    public interface CancelHandle {
        void cancel();
    }

    @Autowired
    private CobuildMetricsService metricsService;

    @Autowired
    private ComputeResourceUsageReportingService cruReportingService;

    @Autowired
    private AuditTrailService auditTrailService;

    /**
     * Convenience entry point that owns the cancel reference. The hook takes the handle with
     * getAndSet(null), so the cancel runs at most once even if setCancelHandle sees an interrupt
     * at the same time. Closing the hook when the try block ends unregisters it.
     */
    public CobuildGatewayChatResponse chat(AuthCtx authCtx, String projectKey, CobuildGatewayChatRequest request) throws Exception {
        AtomicReference<CancelHandle> cancelHandleRef = new AtomicReference<>();
        try (FutureAborter.AutoCloseableAbortHook abortHook = FutureAborter.pushAutoCloseableHook(() -> {
            CancelHandle handle = cancelHandleRef.getAndSet(null);
            if (handle != null) {
                handle.cancel();
            }
        })) {
            // Fails fast when the thread was already interrupted before any request is built,
            // since no cancel handle exists yet to react to it.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Chat request interrupted");
            }
            return chat(authCtx, projectKey, request, cancelHandleRef);
        }
    }

    /**
     * Dispatches to the mesh or gateway backend. The cancel reference may be null, in which case
     * the request cannot be cancelled. Errors are logged with the conversation and run ids and
     * then rethrown unchanged.
     */
    public CobuildGatewayChatResponse chat(
        AuthCtx authCtx,
        String projectKey,
        CobuildGatewayChatRequest request,
        @Nullable AtomicReference<CancelHandle> cancelHandleRef) throws Exception {
        // Monotonic milliseconds from nanoTime. The start and end values share an arbitrary
        // origin, so only their difference (elapsed ms) has meaning for the metrics call.
        long startedAtMs = System.nanoTime() / 1000_000;
        CobuildGatewayChatResponse response = null;
        try {
            GeneralSettingsDAO.GeneralSettings settings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            GeneralSettingsDAO.LocalAIServerSettings localAIServerSettings = settings.localAIServerSettings;
            if (localAIServerSettings != null && localAIServerSettings.useLocalServer) {
                // A compute-resource-usage context is created only when none is bound to the
                // thread, and it is cleared in finally so it does not leak into later work on a
                // pooled thread; an existing outer context is left untouched.
                if (CurrentComputeResourceUsageContext.get() == null) {
                    ComputeResourceUsageContext cruContext = ComputeResourceUsageContext.forAIServices(
                        authCtx,
                        projectKey,
                        request.aiFeature,
                        request.usagePurpose.toString());
                    CurrentComputeResourceUsageContext.setInCurrentThread(cruContext);
                    try {
                        response = doLlmMeshChat(authCtx, settings, localAIServerSettings, projectKey, request, cancelHandleRef);
                    } finally {
                        CurrentComputeResourceUsageContext.clear();
                    }
                } else {
                    // A parent context is presumably already handling the CRU
                    response = doLlmMeshChat(authCtx, settings, localAIServerSettings, projectKey, request, cancelHandleRef);
                }
            } else {
                response = doAiServerChat(authCtx, settings, request, cancelHandleRef);
            }
            return response;
        } catch (Exception e) {
            logger.error("Failed to execute AI gateway chat request for conversation %s and run %s".formatted(request.conversationId, request.runId), e);
            throw e;
        } finally {
            // Runs on success and on failure alike; on failure, response is still null, so metrics
            // see a call that returned nothing.
            metricsService.recordGatewayCall(projectKey, request, response, startedAtMs, System.nanoTime() / 1000_000);
        }
    }

    /**
     * Remote gateway path: validates the request context, posts the request as JSON, and converts
     * every failure into either an UnauthorizedException for credit denials or a
     * UserFacingGatewayException, which is an IOException.
     */
    private CobuildGatewayChatResponse doAiServerChat(AuthCtx authCtx, GeneralSettingsDAO.GeneralSettings settings, CobuildGatewayChatRequest request, @Nullable AtomicReference<CancelHandle> cancelHandleRef) throws IOException, DKUSecurityException {
        request.validateAllRequestContextFieldsPresent();

        try (InternalAPIClient apiClient = AIFeaturesUtil.getGatewayAPIClient(
            authCtx,
            settings,
            AIFeaturesUtil.CONNECTION_TIMEOUT,
            AIFeaturesUtil.SOCKET_TIMEOUT,
            0,
            0)) {
            HttpPost postObject = apiClient.createPostObject(AI_SERVER_PATH, request);
            // The abort handle is installed before the blocking execute so that a cancel arriving
            // during the HTTP exchange aborts the in-flight post.
            setCancelHandle(cancelHandleRef, ((AbstractExecutionAwareRequest) postObject)::abort);
            CobuildGatewayChatResponse ret;
            try {
                ret = apiClient.executePostObject(postObject, new TypeToken<CobuildGatewayChatResponse>() {
                });
            } catch (APIError.APIErrorException e) {
                // Credit-exhaustion and admin-limit errors keep their type in the
                // UnauthorizedException. Any other API error falls through to the generic
                // user-facing wrapper below.
                String errorType = extractGatewayErrorType(e);
                if (ORGANIZATION_CREDITS_EXHAUSTED_ERROR_TYPE.equals(errorType) ||
                    ADMINISTRATOR_LIMIT_REACHED_ERROR_TYPE.equals(errorType)) {
                    throw new UnauthorizedException(getUserFacingGatewayErrorMessage(e), errorType, e);
                }
                logger.warn("AI Services gateway chat request failed", e);
                throw newUserFacingGatewayException(e);
            } catch (IOException e) {
                logger.warn("AI Services gateway chat request failed", e);
                throw newUserFacingGatewayException(e);
            } finally {
                // Cleared in finally so a later abort cannot reach a request that has already
                // completed or failed.
                clearCancelHandle(cancelHandleRef);
            }
            logger.debug(() -> "AI gateway chat response: " + JSON.log(ret));
            return ret;
        }
    }

    /**
     * LLM Mesh path. Ordering matters: the credit pre-check happens first, then the async credit
     * check overlaps the completion call, and the credit verdict is enforced before either the LLM
     * error or the response is surfaced.
     */
    private CobuildGatewayChatResponse doLlmMeshChat(
        AuthCtx authCtx,
        GeneralSettingsDAO.GeneralSettings generalSettings,
        GeneralSettingsDAO.LocalAIServerSettings settings,
        String projectKey,
        CobuildGatewayChatRequest request,
        @Nullable AtomicReference<CancelHandle> cancelHandleRef) throws Exception {
        // Services with unlimited BYO credit skip every credit step: the pre-check, the async
        // check, the ratio copy and the denial.
        boolean unlimitedByoService = byoCreditGatewayService.isUnlimitedByoService(request.aiServiceFamily);
        if (!unlimitedByoService) {
            byoCreditGatewayService.preVerifyNewRequestCanRun();
        }

        String llmId = AIFeaturesUtil.localLLMIdForUsagePurpose(settings, request.usagePurpose);
        if (StringUtils.isBlank(llmId)) {
            throw new IllegalArgumentException(MISSING_LLM_MESSAGE);
        }

        // The project key decides which project's LLM connection and guardrails apply; global or
        // blank keys fall back to the configured reference project.
        String effectiveProjectKey = resolveLlmMeshProjectKey(settings, projectKey);
        AuthCtx authCtxWithAssistantContext = authCtx.withAssistantContext(request.aiFeature);
        LLMStructuredRef llmRef = LLMStructuredRef.decodeId(llmId);

        GuardrailsPipelineSettings connectionGuardrailsPipelineSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(
            authCtxWithAssistantContext,
            effectiveProjectKey,
            llmRef);
        // The connection-level and LLM-level guardrail settings are merged with null, so no extra
        // enforcement settings are layered on top of them.
        GuardrailsPipelineSettings guardrailsPipelineSettings = GuardrailsPipelineUtils.mergeEnforcementSettings(
            connectionGuardrailsPipelineSettings,
            null);

        // Launch credit check in the background to overlap the network call to LLM Mesh.
        CompletableFuture<CobuildByoCreditGatewayService.CreditCheckResult> creditCheckFuture = unlimitedByoService
            ? null
            : byoCreditGatewayService.verifyRequestCanRunAsync(authCtx, generalSettings);

        CobuildGatewayChatResponse gatewayResponse = null;
        // Failures are captured here instead of thrown so that the credit check result is awaited
        // and applied first: a credit denial takes precedence over an LLM error.
        Throwable llmFailure = null;
        try (LLMMeshClient llmMeshClient = createLLMMeshClient(authCtxWithAssistantContext, effectiveProjectKey, llmRef, guardrailsPipelineSettings)) {
            setCancelHandle(cancelHandleRef, new LlmMeshClientCancelHandle(llmMeshClient));
            LLMClient.SingleCompletionQuery query = buildQuery(request);
            try {
                List<LLMClient.SimpleCompletionResponseOrError> responses = llmMeshClient.completeQueries(
                    Collections.singletonList(query),
                    toCompletionSettings(request));
                // An empty or null list is treated as a failure and is captured in llmFailure like
                // any other error.
                if (responses == null || responses.isEmpty()) {
                    throw new IllegalStateException("LLM Mesh returned no response");
                }

                // Usage is reported only when the client returns a total for completions;
                // allocation tags are copied from the query before reporting.
                ComputeResourceUsage cru = llmMeshClient.getTotalCRU(ComputeResourceUsage.LLMUsageType.COMPLETION);
                if (cru != null) {
                    LLMAllocationTagsUtils.addAllocationTagsToCRU(query, cru);
                    cruReportingService.reportComplete(cru);
                }
                EnrichedLLMStructuredRef enrichedLLMRef = llmMeshClient.getEnrichedRef();
                // The audit receives only the first response, which matches the single query that
                // was sent.
                LLMAuditHelper.emitLLMCompletionAuditFromBackendIfNeeded(
                    auditTrailService,
                    enrichedLLMRef,
                    llmMeshClient.getConnection(),
                    query,
                    responses.get(0),
                    new ArrayList<>());
                // Throws UserFacingGatewayException when the completion is not ok; that exception
                // is also captured as llmFailure.
                gatewayResponse = toGatewayResponse(responses.get(0), enrichedLLMRef);
            } catch (Throwable t) {
                llmFailure = t;
            } finally {
                clearCancelHandle(cancelHandleRef);
            }
        }

        // Credit check ran in parallel with the LLM Mesh call above.
        CobuildByoCreditGatewayService.CreditCheckResult creditCheckResult = null;
        if (!unlimitedByoService) {
            // Blocks until the background check finishes, even when the LLM call already failed,
            // so that a denial can still be reported.
            creditCheckResult = waitForCreditCheck(creditCheckFuture);
            if (!creditCheckResult.allowed) {
                throw new UnauthorizedException(creditCheckResult.denialMessage, creditCheckResult.denialType, creditCheckResult.denialCause);
            }
        }
        if (llmFailure != null) {
            // Exceptions are rethrown as they are. Any other Throwable, such as an Error, is
            // wrapped because the method only declares Exception.
            if (llmFailure instanceof Exception exception) {
                throw exception;
            }
            throw new RuntimeException(llmFailure);
        }
        if (!unlimitedByoService) {
            // Reached only when there was no failure, so gatewayResponse is the converted first
            // response.
            gatewayResponse.monthlyExtraCreditsLimitConsumedRatio = creditCheckResult.monthlyExtraCreditsLimitConsumedRatio;
        }

        // The token report is enqueued for limited and unlimited services alike; the flag is
        // passed so that the service can treat them differently.
        byoCreditGatewayService.enqueueTokenConsumptionReport(
            authCtx,
            generalSettings,
            request,
            gatewayResponse,
            unlimitedByoService);
        return gatewayResponse;
    }

    /**
     * Stores the handle, then re-checks for an interrupt. An abort that fired before the handle
     * was stored found nothing to cancel, so the cancel is run here instead. getAndSet(null) keeps
     * this path and the abort hook from both cancelling the same handle.
     */
    private static void setCancelHandle(@Nullable AtomicReference<CancelHandle> cancelHandleRef, CancelHandle cancelHandle) {
        if (cancelHandleRef == null) {
            return;
        }
        cancelHandleRef.set(cancelHandle);
        if (Thread.currentThread().isInterrupted()) {
            CancelHandle handle = cancelHandleRef.getAndSet(null);
            if (handle != null) {
                handle.cancel();
            }
        }
    }

    /**
     * Null-tolerant reset so that stale handles never outlive the call they belong to.
     */
    private static void clearCancelHandle(@Nullable AtomicReference<CancelHandle> cancelHandleRef) {
        if (cancelHandleRef != null) {
            cancelHandleRef.set(null);
        }
    }

    /**
     * Resolution order: the credit-type message first, then a timeout detected from a 408/504
     * status anywhere in the cause chain or from the top throwable's toString, and otherwise a
     * generic retry message.
     */
    public static String getUserFacingGatewayErrorMessage(@Nullable Throwable throwable) {
        String gatewayErrorType = extractGatewayErrorType(throwable);
        String message = getUserFacingGatewayErrorMessage(gatewayErrorType);
        if (message != null) {
            return message;
        }
        if (hasGatewayTimeoutStatusCode(throwable) || (throwable != null && GATEWAY_TIMEOUT_PATTERN.matcher(throwable.toString()).find())) {
            return "The AI Services gateway timed out. Please try again.";
        }
        return "The AI Services gateway could not process the request. Please try again.";
    }

    /**
     * Walks the whole cause chain, so a timeout APIError wrapped in other exceptions is still
     * detected.
     */
    private static boolean hasGatewayTimeoutStatusCode(@Nullable Throwable throwable) {
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof APIError.APIErrorException apiErrorException &&
                apiErrorException.error instanceof APIError error &&
                isGatewayTimeoutStatusCode(error.httpStatusCode)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isGatewayTimeoutStatusCode(@Nullable Integer httpStatusCode) {
        return httpStatusCode != null &&
            (httpStatusCode == 408 || httpStatusCode == 504);
    }

    /**
     * The user sees the friendly message while the full chained message is kept as
     * originalErrorMessage. Only a SocketException found in the chain becomes the cause; otherwise
     * the new exception has no cause.
     */
    static IOException newUserFacingGatewayException(Throwable throwable) {
        SocketException socketException = findSocketException(throwable);
        String message = getUserFacingGatewayErrorMessage(throwable);
        return new UserFacingGatewayException(message, ExceptionUtils.getMessageWithCauses(throwable), socketException);
    }

    private static IOException newUserFacingLlmMeshException(@Nullable String errorMessage) {
        return new UserFacingGatewayException(getUserFacingLlmMeshErrorMessage(errorMessage), errorMessage, null);
    }

    /**
     * Prefers the raw text saved on the first UserFacingGatewayException in the chain. Otherwise
     * it returns the top throwable's chained message, trimmed, or null when that message is blank.
     */
    public static @Nullable String getOriginalErrorMessage(@Nullable Throwable throwable) {
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof UserFacingGatewayException exception && StringUtils.isNotBlank(exception.originalErrorMessage)) {
                return exception.originalErrorMessage;
            }
        }
        return throwable == null ? null : StringUtils.trimToNull(ExceptionUtils.getMessageWithCauses(throwable));
    }

    /**
     * Returns the outermost SocketException in the cause chain, or null when there is none.
     */
    private static @Nullable SocketException findSocketException(Throwable throwable) {
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof SocketException socketException) {
                return socketException;
            }
        }
        return null;
    }

    /**
     * IOException whose message is safe to show to users, while originalErrorMessage keeps the
     * underlying text for diagnostics.
     */
    private static final class UserFacingGatewayException extends IOException {
        private final @Nullable String originalErrorMessage;

        private UserFacingGatewayException(String message, @Nullable String originalErrorMessage, @Nullable Throwable cause) {
            super(message, cause);
            // Trimmed to null, so blank originals read as absent in getOriginalErrorMessage.
            this.originalErrorMessage = StringUtils.trimToNull(originalErrorMessage);
        }
    }

    /**
     * defaultString maps null to an empty string because a Java string switch throws
     * NullPointerException on null; unknown and null types both yield null.
     */
    public static @Nullable String getUserFacingGatewayErrorMessage(@Nullable String gatewayErrorType) {
        return switch (StringUtils.defaultString(gatewayErrorType)) {
            case ORGANIZATION_CREDITS_EXHAUSTED_ERROR_TYPE ->
                "Your organization has no AI Services extra credits left. Please contact your administrator.";
            case ADMINISTRATOR_LIMIT_REACHED_ERROR_TYPE ->
                "You have reached the monthly extra credits limit set by your administrator. Please contact your administrator.";
            default -> null;
        };
    }

    /**
     * The first pass gives precedence to the two credit types carried by an UnauthorizedException
     * anywhere in the chain. Otherwise the errorType of the first APIError is returned, whatever
     * its value, or null when there is none.
     */
    public static @Nullable String extractGatewayErrorType(@Nullable Throwable throwable) {
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof UnauthorizedException unauthorizedException) {
                String type = unauthorizedException.getType();
                if (ORGANIZATION_CREDITS_EXHAUSTED_ERROR_TYPE.equals(type) ||
                    ADMINISTRATOR_LIMIT_REACHED_ERROR_TYPE.equals(type)) {
                    return type;
                }
            }
        }
        APIError apiError = extractAPIError(throwable);
        return apiError != null ? apiError.errorType : null;
    }

    /**
     * The instanceof pattern skips APIErrorException instances whose error field is null and keeps
     * walking the chain.
     */
    public static @Nullable APIError extractAPIError(Throwable throwable) {
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof APIError.APIErrorException apiErrorException &&
                apiErrorException.error instanceof APIError error) {
                return error;
            }
        }
        return null;
    }

    /**
     * For example, a blank or global project key with referenceProjectKey "REF" resolves to "REF";
     * a normal project key is returned unchanged whatever the settings hold.
     */
    static String resolveLlmMeshProjectKey(GeneralSettingsDAO.LocalAIServerSettings settings, String projectKey) {
        if (StringUtils.isNotBlank(projectKey) && !CobuildConversationScope.isGlobalProjectKey(projectKey)) {
            return projectKey;
        }
        if (settings != null && StringUtils.isNotBlank(settings.referenceProjectKey)) {
            return settings.referenceProjectKey;
        }
        throw new IllegalArgumentException("No project selected for global AI Services LLM Mesh execution. Please ask your administrator to fix the AI Services settings.");
    }

    /**
     * Protected factory method, so that subclasses can supply a different mesh client.
     */
    protected LLMMeshClient createLLMMeshClient(
        AuthCtx authCtx,
        String projectKey,
        LLMStructuredRef llmRef,
        GuardrailsPipelineSettings guardrailsPipelineSettings) throws Exception {
        return LLMMeshClientFactory.get(authCtx, projectKey, llmRef, guardrailsPipelineSettings, null, 1);
    }

    /**
     * Only the messages are carried over here; tools, tool choice, format and reasoning go into
     * the separate completion settings.
     */
    private static LLMClient.SingleCompletionQuery buildQuery(CobuildGatewayChatRequest request) {
        LLMClient.SingleCompletionQuery query = new LLMClient.SingleCompletionQuery();
        query.messages = toLLMMessages(request.messages);
        return query;
    }

    public static List<LLMClient.ChatMessage> toLLMMessages(List<CobuildGatewayChatRequest.Message> messages) {
        return messages.stream().map(ChatGatewayClient::toLLMMessage).toList();
    }

    /**
     * Tool calls take priority: a message with tool calls does not carry its content over.
     * Messages with the tool role become a tool output keyed by toolCallId, and all other messages
     * become plain text.
     */
    private static LLMClient.ChatMessage toLLMMessage(CobuildGatewayChatRequest.Message message) {
        LLMClient.ChatMessage chatMessage = new LLMClient.ChatMessage();
        chatMessage.role = message.role.name();
        if (message.toolCalls != null && !message.toolCalls.isEmpty()) {
            chatMessage.toolCalls = message.toolCalls.stream()
                .map(ChatGatewayClient::toLLMToolCall)
                .map(toolCall -> (LLMClient.AbstractToolCall) toolCall)
                .toList();
        } else if (RuntimeMessageRole.tool == message.role) {
            LLMClient.ToolOutput toolOutput = new LLMClient.ToolOutput();
            toolOutput.callId = message.toolCallId;
            toolOutput.output = stringContent(message.content);
            chatMessage.toolOutputs = List.of(toolOutput);
        } else {
            chatMessage.setTextOnly(stringContent(message.content));
        }
        return chatMessage;
    }

    /**
     * The structured args are serialized to a JSON string, which toGatewayToolCall later parses
     * back on the response side.
     */
    private static LLMClient.FunctionToolCall toLLMToolCall(CobuildGatewayToolCall toolCall) {
        LLMClient.FunctionToolCall llmToolCall = new LLMClient.FunctionToolCall();
        llmToolCall.id = toolCall.id;
        llmToolCall.function = new LLMClient.FunctionToolCallInfo();
        llmToolCall.function.name = toolCall.name;
        llmToolCall.function.arguments = JSON.json(toolCall.args);
        return llmToolCall;
    }

    public static LLMClient.CompletionSettings toCompletionSettings(CobuildGatewayChatRequest request) {
        LLMClient.CompletionSettings settings = new LLMClient.CompletionSettings();
        // Only a positive configured value is applied; the default 0, or any negative value,
        // leaves maxOutputTokens unset.
        int maxOutputTokens = ApplicationConfigurator.getParams().getIntParam("dku.cobuild.maxOutputTokens", 0);
        if (maxOutputTokens > 0) {
            settings.maxOutputTokens = maxOutputTokens;
        }
        settings.tools = toLLMTools(request.tools);
        settings.toolChoice = toLLMToolChoice(request.toolChoicePolicy);
        settings.responseFormat = toLLMResponseFormat(request.responseFormat);
        applyReasoningSettings(settings, request.reasoning);
        return settings;
    }

    private static List<LLMClient.AbstractTool> toLLMTools(List<CobuildGatewayChatRequest.ToolDefinition> tools) {
        return tools.stream().map(tool -> {
            LLMClient.FunctionTool functionTool = new LLMClient.FunctionTool();
            functionTool.function = new LLMClient.FunctionToolDesc();
            functionTool.function.name = tool.name;
            functionTool.function.description = tool.description;
            functionTool.function.setParameters(tool.parametersSchema);
            return (LLMClient.AbstractTool) functionTool;
        }).toList();
    }

    /**
     * Strings are matched case-sensitively against the three keywords, and any other string
     * becomes a named tool choice, so "search" becomes a named choice for the "search" tool. For
     * objects a top-level name is checked before function.name; any other shape gives null.
     */
    private static LLMClient.@Nullable ToolChoice toLLMToolChoice(@Nullable JsonElement toolChoicePolicy) {
        if (toolChoicePolicy == null || toolChoicePolicy.isJsonNull()) {
            return null;
        }
        if (toolChoicePolicy.isJsonPrimitive() && toolChoicePolicy.getAsJsonPrimitive().isString()) {
            String value = toolChoicePolicy.getAsString();
            return switch (value) {
                case "auto" -> new LLMClient.AutoToolChoice();
                case "required" -> new LLMClient.RequiredToolChoice();
                case "none" -> new LLMClient.NoneToolChoice();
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

    private static LLMClient.NamedToolChoice namedToolChoice(String name) {
        LLMClient.NamedToolChoice toolChoice = new LLMClient.NamedToolChoice();
        toolChoice.name = name;
        return toolChoice;
    }

    /**
     * Both "json" and "json_object" map to a JSON format. The schema is copied only when it is an
     * object, and strict and compatible are copied only when present. A missing or unknown type,
     * or a non-object value, gives null.
     */
    private static LLMClient.@Nullable ResponseFormat toLLMResponseFormat(@Nullable JsonElement responseFormat) {
        if (responseFormat == null || responseFormat.isJsonNull()) {
            return null;
        }
        if (!responseFormat.isJsonObject()) {
            return null;
        }
        JsonObject object = responseFormat.getAsJsonObject();
        String type = object.has("type") ? object.get("type").getAsString() : null;
        if ("text".equals(type)) {
            return new LLMClient.ResponseFormatText();
        }
        if ("json".equals(type) || "json_object".equals(type)) {
            LLMClient.ResponseFormatJson jsonFormat = new LLMClient.ResponseFormatJson();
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
     * Matching is case-insensitive: "off" and "standard" map to their enum values, and any other
     * non-blank value, for example "high", becomes CUSTOM with the raw string kept as the custom
     * effort.
     */
    private static void applyReasoningSettings(LLMClient.CompletionSettings settings, @Nullable JsonObject reasoning) {
        if (reasoning == null || !reasoning.has("effort")) {
            return;
        }
        String effort = reasoning.get("effort").getAsString();
        if (StringUtils.isBlank(effort)) {
            return;
        }
        if ("off".equalsIgnoreCase(effort)) {
            settings.reasoningEffort = LLMClient.ReasoningEffort.OFF;
        } else if ("standard".equalsIgnoreCase(effort)) {
            settings.reasoningEffort = LLMClient.ReasoningEffort.STANDARD;
        } else {
            settings.reasoningEffort = LLMClient.ReasoningEffort.CUSTOM;
            settings.customReasoningEffort = effort;
        }
    }

    /**
     * The ok flag is checked before anything else, so a failed completion never produces a partial
     * response. Each successful call gets a fresh random request id.
     */
    public static CobuildGatewayChatResponse toGatewayResponse(LLMClient.SimpleCompletionResponseOrError response, EnrichedLLMStructuredRef llmRef) throws IOException {
        CobuildGatewayChatResponse result = new CobuildGatewayChatResponse();
        if (!response.ok) {
            throw newUserFacingLlmMeshException(response.errorMessage);
        }
        result.requestId = UUID.randomUUID().toString();
        result.text = response.text;
        result.content = response.text == null ? null : JSON.toJsonElement(response.text);
        result.finishReason = (response.finishReason != null) ? response.finishReason.toString() : null;
        result.provider = llmRef.type.toString();
        result.model = llmRef.getModelNameForAudit();
        result.trace = response.trace;
        // Add reasoning if available
        result.reasoning = Optional.ofNullable(response.artifacts)
            .orElse(List.of())
            .stream()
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
        // Usage is built only when at least one of the three main counts is present, and missing
        // counts become 0. For example, prompt 120, completion 30 and no total give a total of
        // 150; cache-read and reasoning tokens are not added to that fallback sum.
        if (response.promptTokens != null || response.completionTokens != null || response.totalTokens != null) {
            result.tokensUsage = new CobuildGatewayChatResponse.TokensUsage();
            result.tokensUsage.inputTokens = response.promptTokens != null ? response.promptTokens : 0;
            result.tokensUsage.cacheReadTokens = response.cacheReadInputTokens != null ? response.cacheReadInputTokens : 0;
            result.tokensUsage.outputTokens = response.completionTokens != null ? response.completionTokens : 0;
            result.tokensUsage.reasoningTokens = response.reasoningTokens != null ? response.reasoningTokens : 0;
            result.tokensUsage.totalTokens = response.totalTokens != null ? response.totalTokens : result.tokensUsage.inputTokens +
                result.tokensUsage.outputTokens;
        }
        return result;
    }

    /**
     * The interruption check runs first, so text containing both "Connection reset" and "code:
     * 500" gets the interruption message. Only the first status match is used; a null message or
     * text with no status gets the generic provider message.
     */
    public static String getUserFacingLlmMeshErrorMessage(@Nullable String errorMessage) {
        String originalErrorMessage = StringUtils.trimToNull(errorMessage);
        if (LLM_CONNECTION_INTERRUPTED_PATTERN.matcher(StringUtils.defaultString(originalErrorMessage)).find()) {
            return "The connection to the AI service was interrupted. Please try again.";
        }
        Matcher matcher = LLM_STATUS_CODE_PATTERN.matcher(StringUtils.defaultString(originalErrorMessage));
        if (!matcher.find()) {
            return "The LLM provider could not process the request. Check the LLM connection settings and try again.";
        }
        int statusCode = Integer.parseInt(matcher.group(1));
        return switch (statusCode) {
            case 400 -> "The LLM provider rejected this request. Check the configured model and connection settings.";
            case 401 -> "The LLM provider rejected the configured credentials. Check the API key for the LLM connection.";
            case 403 -> "The LLM provider denied access. Check that the configured credentials can use this model.";
            case 404 -> "The configured LLM provider endpoint or model could not be found. Check the connection settings.";
            case 408 -> "The LLM provider request timed out. Please try again.";
            case 429 -> "The LLM provider rate limit has been reached. Please try again later.";
            case 500 -> "The LLM provider encountered an internal error. Please try again later.";
            case 502 -> "The LLM provider gateway returned an error. Please try again later.";
            case 503 -> "The LLM provider is temporarily unavailable. Please try again later.";
            case 504 -> "The LLM provider gateway timed out. Please try again later.";
            default -> "The LLM provider returned HTTP status " + statusCode + ". Please try again later.";
        };
    }

    /**
     * Tool calls that are not function calls get a null name and empty object args, so callers
     * always receive a non-null args value.
     */
    private static CobuildGatewayToolCall toGatewayToolCall(LLMClient.AbstractToolCall toolCall) {
        CobuildGatewayToolCall result = new CobuildGatewayToolCall();
        result.type = "tool_call";
        result.id = toolCall.id;
        if (toolCall instanceof LLMClient.FunctionToolCall functionToolCall) {
            result.name = functionToolCall.function != null ? functionToolCall.function.name : null;
            result.args = parseJson(functionToolCall.function != null ? functionToolCall.function.arguments : null);
        } else {
            result.args = new JsonObject();
        }
        return result;
    }

    /**
     * Blank input becomes an empty object. Text that does not parse is passed to
     * JSON.toJsonElement instead, so malformed tool arguments do not fail the whole response.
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
     * Null and JSON null become an empty string, string primitives keep their raw value, and any
     * other element, such as an array or number, is sent as its JSON text.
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
     * Waits for the pre-launched credit check future, propagating any failure as an UnauthorizedException.
     */
    private static CobuildByoCreditGatewayService.CreditCheckResult waitForCreditCheck(
        CompletableFuture<CobuildByoCreditGatewayService.CreditCheckResult> creditCheckFuture) throws UnauthorizedException {
        try {
            return creditCheckFuture.get();
        } catch (InterruptedException e) {
            // The interrupt flag is restored before converting the exception, so code higher up
            // the stack can still see the interruption.
            Thread.currentThread().interrupt();
            throw new UnauthorizedException(getUserFacingGatewayErrorMessage(e), "cobuild-byo-credit-check-failed", e);
        } catch (ExecutionException e) {
            // The message is resolved from the cause chain, so a credit-type UnauthorizedException
            // raised inside the async check still yields its specific user text.
            throw new UnauthorizedException(getUserFacingGatewayErrorMessage(e), "cobuild-byo-credit-check-failed", e);
        }
    }

    /**
     * Builds a dummy completion query trace for a failed completion query.
     */
    public static LLMClient.LLMMeshTraceSpan buildCompletionQueryErrorTrace(CobuildGatewayChatRequest request, Exception e) {
        // The inner span records the request as it would have been sent, rebuilt by the same
        // builders as the live call, with the error's stack trace as its output. The outer span
        // then wraps it as its only child.
        LLMClient.LLMMeshTraceSpan errorSpan = dummyErrorTraceSpan("DKU_FAILED_LLM_CALL");
        LLMTracingUtils.setCompletionInput(errorSpan, buildQuery(request), toCompletionSettings(request));
        LLMClient.SimpleCompletionResponseOrError error = dummyCompletionResponseError(e);
        LLMTracingUtils.setCompletionOutput(errorSpan, error);

        LLMClient.LLMMeshTraceSpan completionSpan = dummyErrorTraceSpan("DKU_FAILED_COMPLETION_QUERY");
        completionSpan.children = List.of(errorSpan);
        return completionSpan;
    }

    /**
     * The span is opened and closed at once, so its recorded duration is near zero; the span marks
     * the failure and does not time it.
     */
    private static LLMClient.LLMMeshTraceSpan dummyErrorTraceSpan(String name) {
        LLMClient.LLMMeshTraceSpan span = LLMClient.LLMMeshTraceSpan.start(name);
        span.close();
        return span;
    }

    /**
     * The full stack trace becomes the text of a blank response so that it shows up in the trace
     * output.
     */
    private static LLMClient.SimpleCompletionResponseOrError dummyCompletionResponseError(Exception e) {
        StringWriter stackTrace = new StringWriter();
        PrintWriter pw = new PrintWriter(stackTrace);
        e.printStackTrace(pw);
        pw.close();
        LLMClient.SimpleCompletionResponseOrError error = LLMClient.SimpleCompletionResponseOrError.blank();
        error.text = stackTrace.toString();
        return error;
    }

    /**
     * Cancels a mesh call by closing its client from the aborting thread. Any failure to close is
     * only logged so that it does not escape from the abort hook.
     */
    private static final class LlmMeshClientCancelHandle implements CancelHandle {
        private final LLMMeshClient llmMeshClient;

        private LlmMeshClientCancelHandle(LLMMeshClient llmMeshClient) {
            this.llmMeshClient = llmMeshClient;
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
}
