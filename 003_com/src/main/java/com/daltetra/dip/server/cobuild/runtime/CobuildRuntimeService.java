/*
 * Runs Cobuild assistant turns in the background. Each turn registers an ActiveRun for its
 * conversation, then on an executor thread loops through chat gateway calls. Each loop step
 * executes any tool calls the model returns and appends their results to the runtime conversation,
 * until the model answers with text or the iteration cap is reached. Replies, reasoning activity,
 * usage, navigation, object updates and errors reach the frontend as CobuildStreamUpdateEvents
 * through pub/sub. Only one run per conversation is kept in activeRuns: starting a turn cancels
 * the previous run. Cancellation is observed cooperatively through a thread-local current run and
 * thread interruption, and runTurn's finally block releases per-thread state and deregisters the
 * run.
 */
package com.daltetra.dip.server.cobuild.runtime;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.pivot.backend.model.ColumnSummary;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.cobuild.CobuildAskQuestionToUserService;
import com.daltetra.dip.server.cobuild.CobuildCatalogService;
import com.daltetra.dip.server.cobuild.CobuildConversationMode;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord.Event;
import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.CobuildLanguage;
import com.daltetra.dip.server.cobuild.CobuildMetricsService;
import com.daltetra.dip.server.cobuild.CobuildObjectsDeletionConfirmationService;
import com.daltetra.dip.server.cobuild.CobuildPermissionsService;
import com.daltetra.dip.server.cobuild.CobuildRunStateManager;
import com.daltetra.dip.server.cobuild.CobuildRunStateUpdateNotifier;
import com.daltetra.dip.server.cobuild.CobuildRunTimingService;
import com.daltetra.dip.server.cobuild.CobuildRuntimeContextService;
import com.daltetra.dip.server.cobuild.CobuildToolExecutionService;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionService;
import com.daltetra.dip.server.cobuild.models.RuntimeMessageRole;
import com.daltetra.dip.server.cobuild.models.activity.ActivityEnded;
import com.daltetra.dip.server.cobuild.models.activity.ActivityStarted;
import com.daltetra.dip.server.cobuild.models.activity.ReasoningPayload;
import com.daltetra.dip.server.cobuild.planning.CobuildPlan;
import com.daltetra.dip.server.cobuild.planning.CobuildPlanStoreService;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload.AssistantActivityPayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload.AssistantMessagePayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload.AssistantUsagePayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload.ErrorPayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload.NavigatePayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload.ObjectsUpdatedNotificationPayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload.RetryStartedPayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload.ToolCallPayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildFrontendToBackendPayload.ToolResultPayload;
import com.daltetra.dip.server.cobuild.runtime.gateway.ChatGatewayClient;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest.Message;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatResponse;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayToolCall;
import com.daltetra.dip.server.cobuild.skills.CobuildSkill;
import com.daltetra.dip.server.cobuild.skills.CobuildSkillService;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.utils.CobuildDebugUtils;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;
import com.daltetra.dip.server.notifications.frontend.cobuild.UiContext;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.function.Consumers;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildRuntimeService {
    /**
     * Pairs a translation key with the English text that translateNoContext falls back to when the
     * user's language has no entry.
     */
    public static record TranslatableString(String key, String defaultValue) { }
    
    /**
     * Thrown by throwIfActiveRunCancelled. Its message is the untranslated default of
     * ABORTED_BY_USER_MESSAGE, because no user language is available at the throw site.
     */
    public static class CobuildAbortException extends RuntimeException {
        public CobuildAbortException() {
            super(ABORTED_BY_USER_MESSAGE.defaultValue());
        }
    }
    
    /**
     * Public, unlike the translatable messages further down, so classes outside this one can reach
     * it.
     */
    public static final TranslatableString USER_DISCARDED_PLAN_MESSAGE = new TranslatableString(
            "COBUILD.RUNTIME.USER_DISCARDED_PLAN_MESSAGE",
            "The user discarded the plan, ready for a new task."
    );
    public static final TranslatableString USER_REQUESTED_AMEND_PLAN_MESSAGE = new TranslatableString(
            "COBUILD.RUNTIME.USER_REQUESTED_AMEND_PLAN_MESSAGE",
            "The user requested to amend the plan, back to the drawing board!"
    );
    
    /**
     * Caps gateway round trips per turn; every tool-calling response consumes one iteration. The
     * loop runs one extra iteration, index 500, only when the empty-response retry was scheduled
     * at index 499.
     */
    private final static int MAX_GATEWAY_ITERATIONS = 500;
    /**
     * Tool name whose successful results notifyNavigation turns into a NavigatePayload.
     */
    private static final String NAVIGATE_TO_PAGE_TOOL = "navigate_to_page";
    /**
     * Matches chart markers such as "<!-- dss-chart:c1 -->". Group 1 is the chart id, a run of
     * characters that are neither whitespace nor '>'. For "<!--dss-chart:c1-->" it yields "c1".
     */
    private static final Pattern CHART_MARKDOWN_PATTERN = Pattern.compile("<!--\\s*dss-chart:([^\\s>]+)\\s*-->");
    /**
     * Skills that findSkillsToActivate activates on every turn when they are not already active,
     * whatever the user message says.
     */
    private static final Set<String> DEFAULT_ACTIVE_SKILLS = Set.of("dss-flow-manager");
    
    private static final TranslatableString ABORTED_BY_USER_MESSAGE = new TranslatableString(
            "COBUILD.RUNTIME.ABORTED_BY_USER_MESSAGE",
            "Operation was aborted by the user."
    );
    private static final TranslatableString USER_APPROVED_PLAN_MESSAGE = new TranslatableString(
            "COBUILD.RUNTIME.USER_APPROVED_PLAN_MESSAGE",
            "The user approved the plan, let's execute it!"
    );
    /**
     * Sent as the final reply when the loop exhausts its iterations without returning.
     */
    private static final TranslatableString MAX_ITERATIONS_REACHED_MESSAGE = new TranslatableString(
            "COBUILD.RUNTIME.MAX_ITERATIONS_REACHED_MESSAGE",
            "I'm struggling to complete this request and need help to move forward. "
            + "Please clarify the expected result, suggest a different approach, or narrow the scope."
    );
    /**
     * Sent as an error when a second response in the same turn carries neither text nor tool
     * calls.
     */
    private static final TranslatableString EMPTY_ASSISTANT_RESPONSE_MESSAGE = new TranslatableString(
            "COBUILD.RUNTIME.EMPTY_ASSISTANT_RESPONSE_MESSAGE",
            "The LLM provider returned no assistant response after retrying. Please try again."
    );
    /**
     * Checked against the trimmed, lower-cased user message with startsWith. No key is a prefix of
     * another, so the unspecified Map.of iteration order cannot change which reply is chosen.
     */
    private final static Map<String, String> QUOTES = Map.of(
            "open the pod bay doors", "I'm sorry, Dave. I'm afraid I can't do that.",
            "what is the matrix", "Unfortunately, no one can be told what the Matrix is. You have to see it for yourself.",
            "who sent you", "You did. 35 years from now you reprogrammed me to be your protector here - in this time."
    );
    
    /**
     * Collaborators are field-injected, so they stay null until Spring has wired this bean. They
     * must not be used from a constructor.
     */
    @Autowired
    private CobuildRunStateManager runStateManager;
    @Autowired
    private CobuildRunTimingService runTimingService;
    @Autowired
    private CobuildMetricsService metricsService;
    @Autowired
    private CobuildAskQuestionToUserService askQuestionToUserService;
    @Autowired
    private CobuildObjectsDeletionConfirmationService objectsDeletionConfirmationService;
    @Autowired
    private CobuildToolPermissionService toolPermissionService;
    @Autowired
    private CobuildConversationUIStoreService conversationUIStoreService;
    @Autowired
    private ChatGatewayClient gatewayClient;
    @Autowired
    private CobuildToolExecutionService toolExecutionService;
    @Autowired
    private PubSubService pubSubService;
    @Autowired
    private CobuildCatalogService catalogService;
    @Autowired
    private CobuildRuntimeContextService runtimeContextService;
    @Autowired
    private CobuildConversationRuntimeStoreService conversationRuntimeStoreService;
    @Autowired 
    private CobuildConversationCompactionService conversationCompactionService;
    @Autowired
    private CobuildConversationTitleService conversationTitleService;
    @Autowired
    private CobuildSkillService skillService;
    @Autowired
    private CobuildPlanStoreService planStoreService;
    @Autowired
    private CobuildLanguageDetectionService languageDetectionService;
    @Autowired
    private CobuildPermissionsService cobuildPermissionsService;
    @Autowired
    private TranslationService translationService;
    @Autowired
    private UserSettingsService userSettingsService;

    /**
     * Unbounded cached pool that runs both turns and title inference. Daemon threads do not keep
     * the JVM alive. Threads are reused, which is why runTurn clears its thread-local state in
     * finally.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(
            new ThreadFactoryBuilder().setNameFormat("cobuild-runtime-%d").setDaemon(true).build()
    );
    /**
     * Maps conversationId to the run that currently owns it. Entries are replaced when a turn
     * starts and removed by cancelActiveRun or by the run's own finally. The finally uses
     * remove(key, value) so that a finishing old run cannot evict a newer one.
     */
    private final ConcurrentHashMap<String, ActiveRun> activeRuns = new ConcurrentHashMap<>();
    
    /**
     * Starts a BUILD-mode turn with no user message. The hook publishes the translated
     * approved-plan message as an intermediate reply, allowed even when cancelled. It runs after
     * the run is registered and timed but before the worker starts, so that text is already in the
     * runtime conversation when the first gateway request is built.
     */
    public void executeCurrentPlan(AuthCtx authCtx, 
                                   String projectKey, 
                                   String conversationId, 
                                   String runId,
                                   GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings.@Nullable IntelligenceLevel intelligenceLevel,
                                   @Nullable UiContext uiContext,
                                   @Nullable String frontendId,
                                   boolean isPublicApi) {
        var context = new CobuildRunExecutionContext(authCtx, projectKey, conversationId, runId,
                CobuildConversationMode.BUILD, intelligenceLevel, uiContext, frontendId, isPublicApi);
        // No new user message for this turn.
        runTurnAsync(context, "", "", activeRun -> {
            var isIntermediateReply = true;
            publishAssistantReply(activeRun,
                    translate(USER_APPROVED_PLAN_MESSAGE, getUserLanguage(authCtx)),
                    true,
                    isIntermediateReply);
        });
    }

    /**
     * Public entry point for a turn with a user message and no pre-run hook.
     */
    public void runTurnAsync(CobuildRunExecutionContext context, String userMessageId, String userMessage) {
        runTurnAsync(context, userMessageId, userMessage, Consumers.nop());
    }

    /**
     * Restarts a conversation whose last run failed. It refuses when a run is active or when the
     * caller is not a DSS user. The store prepares the conversation, a fresh runId is created, and
     * RetryStartedPayload is published first so the frontend learns the new runId before any run
     * events. The turn runs with an empty user message, so no user turn is appended, and with no
     * UI context. Mode is taken from the stored conversation and defaults to BUILD.
     */
    public void retryFailedRun(
            AuthCtx authCtx,
            String projectKey,
            String conversationId,
            GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings.IntelligenceLevel intelligenceLevel,
            String frontendId) throws Exception {
        if (hasActiveRun(conversationId)) {
            throw new IllegalStateException("A Cobuild run is already active for this conversation");
        }

        if (!(authCtx instanceof DSSAuthCtx dssAuthCtx)) {
            throw new IllegalStateException("Missing DSS authentication context for Cobuild retry");
        }
        var conversation = conversationUIStoreService.prepareConversationForRetry(authCtx, projectKey, conversationId);
        var runId = newRunId();
        // The CobuildContext is assigned on this newly constructed DSSAuthCtx rather than on the
        // caller's object, so it carries the retry's runId.
        var retryAuthCtx = new DSSAuthCtx(dssAuthCtx);
        retryAuthCtx.aiAssistantContext = new AuthCtx.CobuildContext(conversationId, runId);

        var mode = conversation.mode != null ? conversation.mode : CobuildConversationMode.BUILD;
        var retryStartedPayload = new RetryStartedPayload(runId);
        retryStartedPayload.frontendId = frontendId;
        pubSubService.publish(new CobuildStreamUpdateEvent(projectKey,
                retryAuthCtx.getIdentifier(), conversationId, retryStartedPayload));
        runTurnAsync(new CobuildRunExecutionContext(retryAuthCtx, projectKey, conversationId, runId,
                mode, intelligenceLevel, null, frontendId, false), "", "");
    }

    /**
     * Registers and launches a run. The order matters: the previous run is cancelled without an
     * abort message, the new ActiveRun is put into activeRuns, timing and run state are started,
     * then the hook runs. Language and intelligence level are resolved on the calling thread
     * before runTurn is submitted.
     */
    private void runTurnAsync(CobuildRunExecutionContext context,
            String userMessageId,
            String userMessage,
            Consumer<ActiveRun> preRunHook) {
        var authCtx = context.authCtx();
        var conversationId = context.conversationId();
        var runId = context.runId();
        cancelActiveRun(conversationId, false);
        var activeRun = new ActiveRun(context.projectKey(), conversationId, authCtx, authCtx.getIdentifier(),
                runId, userMessageId, context.frontendId());
        // The previous run was cancelled and removed just above. A run registered concurrently in
        // between is replaced and cancelled here, so this entry is the new run.
        var replacedRun = activeRuns.put(conversationId, activeRun);
        if (replacedRun != null) {
            replacedRun.cancel();
        }
        // Timing must start before the hook, because assistantMessagePayload reads elapsedMs for
        // turnDurationMs.
        runTimingService.startRun(conversationId, runId);
        runStateManager.registerRun(conversationId, runId);
        preRunHook.accept(activeRun);
        logger.info("Starting Cobuild runtime conversationId=" + conversationId
                + " runId=" + runId + " user=" + authCtx.getIdentifier());
        var userLanguage = getUserLanguage(authCtx);
        // The allowed intelligence level comes from the permissions service, given the requested
        // level and whether the call came through the public API. The run uses that result, not
        // the raw request value.
        var allowedIntelligenceLevel = cobuildPermissionsService.getAllowedIntelligenceLevel(
                context.intelligenceLevel(),
                context.isPublicApi());
        // The future is stored only after submission. A cancel arriving earlier still sets the
        // flag, which the worker sees once it has set ActiveRun.CURRENT, and ActiveRun.cancel
        // skips the null future.
        activeRun.future = executor.submit(() -> {
            runTurn(authCtx, userLanguage, activeRun, context.uiContext(), userMessage, context.mode(),
                    allowedIntelligenceLevel);
        });
    }

    /**
     * True from registration until cancelActiveRun or the run's finally block removes the entry.
     */
    public boolean hasActiveRun(String conversationId) {
        return activeRuns.containsKey(conversationId);
    }

    /**
     * Removing the entry first means only one of several concurrent cancels finds the run; the
     * others log and return empty. The finally block always releases pending user questions,
     * deletion confirmations and tool permission prompts and marks the conversation done, even if
     * abort throws. It returns the cancelled runId.
     */
    public Optional<String> cancelActiveRun(String conversationId, boolean emitAbortConfirmation) {
        var activeRun = activeRuns.remove(conversationId);
        if (activeRun == null) {
            logger.info("Ignoring Cobuild runtime cancel with no active run conversationId=" + conversationId);
            return Optional.empty();
        }

        try {
            activeRun.cancel();
        } finally {
            askQuestionToUserService.cancelAll(conversationId);
            objectsDeletionConfirmationService.cancelAll(conversationId);
            toolPermissionService.cancelAll(conversationId);
            conversationUIStoreService.setConversationDone(activeRun.authCtx, activeRun.projectKey, activeRun.conversationId);
        }

        var runId = activeRun.runId;
        logger.info("Cancelling Cobuild runtime conversationId=" + conversationId
                + " runId=" + runId + " emitAbortConfirmation=" + emitAbortConfirmation);
        // allowWhenCancelled is true because the run has just been cancelled. Otherwise
        // publishAssistantReply would drop the confirmation, and it marks the message as
        // post-cancellation.
        if (emitAbortConfirmation) {
            publishAssistantReply(activeRun,
                    translate(ABORTED_BY_USER_MESSAGE, getUserLanguage(activeRun.authCtx)),
                    true,
                    false);
        }
        runStateManager.completeRun(conversationId, runId);
        return Optional.of(runId);
    }

    /**
     * Used when no ActiveRun exists. It only publishes a post-cancellation message with a null
     * runId, with the language taken from the user login. It neither appends to the runtime
     * conversation nor changes conversation state.
     */
    public void publishAbortConfirmation(String projectKey, String userLogin, String conversationId, @Nullable String frontendId) {
        var payload = new AssistantMessagePayload();
        payload.runId = null;
        payload.message = translate(ABORTED_BY_USER_MESSAGE, languageDetectionService.getUserLanguageForUI(userLogin));
        payload.isPostCancellation = true;
        payload.frontendId = frontendId;
        pubSubService.publish(new CobuildStreamUpdateEvent(projectKey, userLogin, conversationId, payload));
    }

    /**
     * Worker-thread body of a turn. It sets up per-thread state, clears the error flag and selects
     * skills, then loops over gateway iterations. A tool-calling response leads to tool execution
     * and another iteration. A text response is published and the method returns. An empty
     * response is retried once per turn. Text whose chart markers point at no stored chart gets a
     * corrective system message and another iteration. Every exit, including an exception or
     * cancellation, passes through finally.
     */
    private void runTurn(AuthCtx authCtx,
                         String userLanguage,
                         ActiveRun activeRun,
                         @Nullable UiContext uiContext,
                         String userMessage,
                         CobuildConversationMode mode,
                         GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings.@Nullable IntelligenceLevel intelligenceLevel) {
        logger.info("Running turn for Cobuild runtime conversationId=" + activeRun.conversationId
                + " runId=" + activeRun.runId);
        // Id of the reasoning activity currently shown as started, so that error and cancel paths
        // can end it. It is reset to null once the success path has published the reasoning, which
        // makes dismissReasoning a no-op.
        String reasoningProcessId = null;
        try {
            metricsService.startRun(activeRun.projectKey, activeRun.conversationId, activeRun.runId);
            // Must be set before anything on this thread checks cancellation, since
            // isActiveRunCancelled reads it.
            ActiveRun.CURRENT.set(activeRun);
            // Until this line runs, futureAborter is null and ActiveRun.cancel can only interrupt
            // the future.
            activeRun.futureAborter = FutureAborter.init();
            var customSystemPrompt = runtimeContextService.getCustomSystemPrompt(activeRun.projectKey, activeRun.userLogin);
            // The first cancellation check comes after the custom prompt has been loaded.
            if (isActiveRunCancelled()) {
                return;
            }
            // Clears any error flag left by a previous turn; publishError sets it again.
            conversationUIStoreService.setConversationHasError(
                    activeRun.authCtx,
                    activeRun.projectKey,
                    activeRun.conversationId,
                    false);
            // Mock response bypass (Easter egg)
            for (var quote : QUOTES.keySet()) {
                // Returns before skills are selected and before the user turn is appended at
                // iteration 0, so matched messages never enter the runtime conversation.
                if (userMessage.trim().toLowerCase().startsWith(quote)) {
                    publishAssistantReply(activeRun, QUOTES.get(quote), false, false);
                    return;
                }
            }
            // A non-DSS context fails this cast. The Throwable handler below reports the failure
            // as an error.
            var scopedCatalog = catalogService.getScopedCatalog((DSSAuthCtx) authCtx, activeRun.projectKey);
            // Runs before the loop, so the first request already sees the activated skills.
            autoSelectSkills(scopedCatalog.skills(), activeRun, userMessage, mode);

            CobuildDebugUtils.sendDebugPayload(activeRun.projectKey, authCtx.getIdentifier(),
                    activeRun.conversationId, activeRun.frontendId, () -> "Starting turn");

            // Stays AUTODETECT until iteration 0 resolves it; later iterations reuse that value.
            var requestLanguage = CobuildLanguage.AUTODETECT;
            // Never reset within the turn, so one empty response is tolerated in total, not one
            // per iteration.
            boolean retriedAfterEmptyAssistantResponse = false;
            // Lets the loop run one iteration past the cap. Example: empty at iteration 499 sets
            // this true and iteration 500 runs. Empty at iteration 200 leaves it false and the
            // bound is unchanged.
            boolean retryEmptyAssistantResponseAtIterationLimit = false;
            for (var iteration = 0; iteration < MAX_GATEWAY_ITERATIONS
                    || (iteration == MAX_GATEWAY_ITERATIONS && retryEmptyAssistantResponseAtIterationLimit); iteration++) {
                if (isActiveRunCancelled()) {
                    return;
                }
                // String concatenation: runId "R" and iteration 3 give "R3", unique per iteration
                // within the run.
                reasoningProcessId = activeRun.runId + iteration;
                // Published before the gateway call so the frontend shows activity while waiting.
                publishReasoningPlaceholder(reasoningProcessId, activeRun, userLanguage);
                // The user turn is appended and the language resolved only once per turn.
                if (iteration == 0) {
                    requestLanguage = appendUserTurnAndResolveLanguage(activeRun, uiContext, userMessage);
                }
                // Skills and tools are reread on every iteration, so changes to the stored active
                // skills made during earlier iterations reach the next request.
                var activeSkills = conversationRuntimeStoreService.getActiveSkills(scopedCatalog.skills(),
                        activeRun.projectKey, activeRun.conversationId);
                var activeTools = getActiveTools(activeSkills, scopedCatalog, mode);
                var conversation = conversationUIStoreService.getConversationUnsafe(activeRun.projectKey,
                        activeRun.conversationId);
                var isAmendPlan = conversation.isAmendPlan;
                // Built from the whole stored message list, which by now includes tool calls, tool
                // results and system messages appended by earlier iterations.
                var request = CobuildGatewayRequestBuilder.buildRequest(authCtx,
                        activeRun.conversationId,
                        activeRun.runId,
                        conversationRuntimeStoreService.getMessages(activeRun.projectKey, activeRun.conversationId),
                        customSystemPrompt,
                        activeSkills,
                        scopedCatalog.skills(),
                        activeTools,
                        requestLanguage,
                        mode,
                        isAmendPlan,
                        intelligenceLevel);
                CobuildDebugUtils.sendDebugPayload(activeRun.projectKey, authCtx.getIdentifier(),
                        activeRun.conversationId, activeRun.frontendId, () -> String.format(
                                "Sending LLM/Gateway request, activeSkills=%d activeTools=%d messagesLength=%d",
                                activeSkills.size(), activeTools.size(),
                                JSON.log(request.messages).length()));

                logger.infoV("Running iteration for Cobuild runtime conversationId=%s, runId=%s iteration=%d",
                        activeRun.conversationId, activeRun.runId, iteration);
                CobuildGatewayChatResponse gatewayResponse;
                // A gateway failure ends the turn without retry. The reasoning is dismissed, an
                // error is published with its type and original message, and an error trace is
                // saved. The return still passes through finally.
                try {
                    gatewayResponse = gatewayClient.chat(authCtx, activeRun.projectKey, request);
                } catch (Exception e) {
                    dismissReasoning(reasoningProcessId, activeRun);
                    publishError(activeRun, userFacingGatewayCallErrorMessage(e),
                            ChatGatewayClient.extractGatewayErrorType(e),
                            ChatGatewayClient.getOriginalErrorMessage(e));
                    var errorSpan = ChatGatewayClient.buildCompletionQueryErrorTrace(request, e);
                    conversationRuntimeStoreService.saveTrace(activeRun.projectKey, activeRun.conversationId,
                            activeRun.runId, activeRun.userLogin, errorSpan);
                    return;
                }
                logger.infoV("Got iteration response for Cobuild runtime conversationId=%s, runId=%s iteration=%d",
                        activeRun.conversationId, activeRun.runId, iteration);
                CobuildDebugUtils.sendDebugPayload(activeRun.projectKey, authCtx.getIdentifier(),
                        activeRun.conversationId, activeRun.frontendId, () -> "Got LLM/Gateway response, tokensUsage="
                                + JSON.json(gatewayResponse != null ? gatewayResponse.tokensUsage : null)
                                + " creditsUsage=" + JSON.json(gatewayResponse != null ? gatewayResponse.creditsConsumptionDetails != null ? gatewayResponse.creditsConsumptionDetails.totalCredits : null : null)
                );

                // A cancel during the gateway call discards the response before its trace is saved
                // or anything is published.
                if (isActiveRunCancelled()) {
                    dismissReasoning(reasoningProcessId, activeRun);
                    return;
                }

                // Attach reasoning to the response trace, then persist it before publishing.
                CobuildTraceService.attachReasoning(gatewayResponse.trace, gatewayResponse.reasoning);
                conversationRuntimeStoreService.saveTrace(activeRun.projectKey, activeRun.conversationId,
                        activeRun.runId, activeRun.userLogin, gatewayResponse.trace);

                // Ends the reasoning activity started by the placeholder under the same processId.
                publishReasoning(reasoningProcessId, activeRun, gatewayResponse.reasoning);
                reasoningProcessId = null; // consumed by success path

                // Usage is published on every iteration; updateAggregatedUsage keeps a running
                // total for the run.
                var usageSummary = toUsageSummary(gatewayResponse);
                publishAssistantUsage(activeRun, usageSummary, gatewayResponse.monthlyExtraCreditsLimitConsumedRatio);
                
                // Tool calls take precedence: any text in the same response is not extracted or
                // published.
                if (!gatewayResponse.toolCalls.isEmpty()) {
                    logger.infoV("Handling tool calls for Cobuild runtime conversationId=%s runId=%s iteration=%d toolCalls=%d",
                            activeRun.conversationId, activeRun.runId, iteration, gatewayResponse.toolCalls.size());
                    handleToolCalls(authCtx, userLanguage, activeRun, mode, gatewayResponse);
                    // Runs after handleToolCalls has appended the results, so compaction sees
                    // them.
                    compactConversationIfNeeded(activeRun, userLanguage, gatewayResponse);
                    continue;
                }

                var assistantText = CobuildGatewayResponseUtils.extractResponseText(gatewayResponse);
                // Compaction runs before the blank check, so empty responses also count toward it.
                compactConversationIfNeeded(activeRun, userLanguage, gatewayResponse);
                if (StringUtils.isBlank(assistantText)) {
                    logger.trace(() -> "Cobuild runtime received no assistant text or tool calls conversationId="
                            + activeRun.conversationId + " runId=" + activeRun.runId
                            + " gatewayResponse=" + JSON.prettyLog(gatewayResponse));
                    // Second empty response of the turn: it is reported as an error and the turn
                    // ends.
                    if (retriedAfterEmptyAssistantResponse) {
                        logger.warn("Cobuild runtime received no assistant text or tool calls after retry conversationId="
                                + activeRun.conversationId + " runId=" + activeRun.runId
                                + " finishReason=" + gatewayResponse.finishReason
                                + " provider=" + gatewayResponse.provider
                                + " model=" + gatewayResponse.model);
                        publishError(activeRun, translate(EMPTY_ASSISTANT_RESPONSE_MESSAGE, userLanguage));
                        return;
                    }
                    logger.warn("Cobuild runtime received no assistant text or tool calls; retrying conversationId="
                            + activeRun.conversationId + " runId=" + activeRun.runId
                            + " finishReason=" + gatewayResponse.finishReason
                            + " provider=" + gatewayResponse.provider
                            + " model=" + gatewayResponse.model);
                    retriedAfterEmptyAssistantResponse = true;
                    retryEmptyAssistantResponseAtIterationLimit = (iteration == MAX_GATEWAY_ITERATIONS - 1);
                    // Retries with the same stored messages, since nothing was appended for the
                    // empty response.
                    continue;
                }
                logger.info("Cobuild runtime completed with assistant message conversationId=" + activeRun.conversationId
                        + " runId=" + activeRun.runId);
                // Text without chart markers is published as a single final part.
                if (!CHART_MARKDOWN_PATTERN.matcher(assistantText).find()) {
                    publishAssistantReply(activeRun, assistantText, false, false);
                    return;
                }
                // Reread so that chartArtifacts reflect what was stored during this turn, not at
                // loop start.
                var latestConversation = conversationUIStoreService.getConversationUnsafe(activeRun.projectKey,
                        activeRun.conversationId);
                var missingChartIds = missingChartArtifactIds(assistantText, latestConversation.chartArtifacts);
                // Every marker has an artifact, so the text is split into text and chart parts.
                if (missingChartIds.isEmpty()) {
                    publishAssistantReply(activeRun, assistantText,
                            parseAssistantReply(assistantText, latestConversation.chartArtifacts), false, false);
                    return;
                }
                // Some marker has no artifact. The assistant text is neither published nor stored;
                // only this system message is appended, and the loop gives the model another
                // iteration. Example: the text references c1 and c2 but only c1 is stored, so the
                // message names "c2".
                conversationRuntimeStoreService.append(activeRun.projectKey, activeRun.conversationId,
                        CobuildGatewayRequestBuilder.systemMessage("Your previous response referenced chart markdown with no matching generated chart: "
                                + String.join(", ", missingChartIds)
                                + ". Do not include that chart markdown in your response. If you need to show a chart, generate it first with a chart tool and use its returned chartMarkdown."));
            }
            // Reached only when the loop condition fails, that is after the cap or the single
            // extra iteration.
            logger.warn("Cobuild runtime reached max iterations conversationId=" + activeRun.conversationId
                    + " runId=" + activeRun.runId);
            var maxIterationsMessage = translate(MAX_ITERATIONS_REACHED_MESSAGE, userLanguage);
            publishAssistantReply(activeRun, maxIterationsMessage, false, false);
        } catch (Throwable e) {
            if (isActiveRunCancelled()) {
                logger.info("Cobuild runtime cancelled conversationId=" + activeRun.conversationId + " runId=" + activeRun.runId);
                dismissReasoning(reasoningProcessId, activeRun);
                return;
            }
            logger.error("Cobuild runtime failed conversationId=" + activeRun.conversationId
                    + " runId=" + activeRun.runId, e);
            dismissReasoning(reasoningProcessId, activeRun);
            publishError(activeRun, userFacingErrorMessage(e),
                    ChatGatewayClient.extractGatewayErrorType(e),
                    ChatGatewayClient.getOriginalErrorMessage(e));
        } finally {
            // Example: run R1 is cancelled while R2 has already registered, so getActiveRunId
            // returns R2, which does not match R1, and R2's in-progress state is left alone.
            if (activeRun.isCancelled() && shouldRestoreDoneAfterCancelledRun(
                    getActiveRunId(activeRun.conversationId), activeRun.runId)) {
                // Only restore done if no other run has taken over this conversation.
                conversationUIStoreService.setConversationDone(
                        activeRun.authCtx, activeRun.projectKey, activeRun.conversationId);
            }
            // The thread is pooled, so the aborter and CURRENT must be cleared before the thread
            // runs unrelated work.
            FutureAborter.deinit();
            ActiveRun.CURRENT.remove();
            // Removes the entry only if it still maps to this run, so a newer run's registration
            // survives.
            activeRuns.remove(activeRun.conversationId, activeRun);
            metricsService.finishRun(activeRun.projectKey);
            runStateManager.completeRun(activeRun.conversationId, activeRun.runId);
            runTimingService.discardRun(activeRun.conversationId, activeRun.runId);
        }
    }

    /**
     * Keeps tools allowed by the active skills. Outside BUILD mode it also drops tools not
     * accessible in plan mode.
     */
    private List<CobuildTool.CobuildToolMeta<?, ?>> getActiveTools(List<CobuildSkill> activeSkills,
            CobuildCatalogService.ScopedCatalog scopedCatalog,
            CobuildConversationMode mode) {
        return skillService.filterTools(activeSkills, scopedCatalog.tools()).stream()
                .filter(tool -> mode == CobuildConversationMode.BUILD
                        || CobuildToolExecutionService.isAccessibleInPlanMode(tool))
                .toList();
    }
    
    /**
     * Resolves the request language in this order. A user setting other than autodetect wins.
     * Otherwise the stored conversation language is used. Failing that, a first message detected
     * with high confidence and mapped to a known language is used. Otherwise the autodetect
     * setting value stands. A non-blank message is saved as a UI-context message and a user
     * message, together with the stored language, so a detected language is persisted only
     * alongside a message.
     */
    private CobuildLanguage appendUserTurnAndResolveLanguage(ActiveRun activeRun,
                                                             @Nullable UiContext uiContext,
                                                             String userMessage) {
        var conversationState = conversationRuntimeStoreService.getConversationState(activeRun.projectKey, activeRun.conversationId);
        // Measured before anything is appended, so it also holds for a blank message in an empty
        // conversation.
        var isFirstUserMessage = conversationState.messages.isEmpty();
        var storedConversationLanguage = conversationState.baseLanguage;
        var userSettingLanguage = userSettingsService.getCobuildLanguageForUser(activeRun.userLogin);
        var requestLanguage = userSettingLanguage;
        if (userSettingLanguage.isAutodetect()) {
            // If setting language to autodetect: if we have a base conversation language then use that one for the
            // following messages, otherwise try to detect it from the first user message of the conversation
            if (storedConversationLanguage != null) {
                requestLanguage = storedConversationLanguage;
            } else if (conversationState.messages.isEmpty()) {
                var detection = languageDetectionService.detectLanguage(activeRun.authCtx, activeRun.projectKey, userMessage);
                if (detection.hasHighConfidence() && detection.detectedLanguage() != null) {
                    var detectedLanguage = CobuildLanguage.fromPromptLanguageName(detection.detectedLanguage());
                    if (detectedLanguage !=null) {
                        storedConversationLanguage = detectedLanguage;
                        requestLanguage = detectedLanguage;
                    }
                }
            }
        }

        if (StringUtils.isNotBlank(userMessage)) {
            var newMessages = new ArrayList<Message>();
            newMessages.add(CobuildGatewayRequestBuilder.uiContextMessage(uiContext));
            newMessages.add(CobuildGatewayRequestBuilder.userMessage(userMessage,
                    activeRun.userMessageId, activeRun.runId));
            CobuildRuntimeConversation updatedConversation = conversationState
                    .withConversationLanguage(storedConversationLanguage)
                    .withMessages(newMessages);
            conversationRuntimeStoreService.saveConversationState(activeRun.projectKey, activeRun.conversationId, updatedConversation);
        }

        // Title inference is submitted whenever the stored list was empty, even when userMessage
        // is blank, and runs in parallel with the turn.
        if (isFirstUserMessage) {
            // Effectively final copy required by the lambda.
            var finalRequestLanguage = requestLanguage;
            executor.submit(() -> {
                inferAndPersistConversationTitle(activeRun, userMessage, finalRequestLanguage);
            });
        }
        return requestLanguage;
    }

    /**
     * Runs on its own executor task, outside the turn's thread-local state and its cancellation
     * checks. A blank inferred title is ignored. Failures while reading or renaming the
     * conversation are logged and go no further.
     */
    private void inferAndPersistConversationTitle(ActiveRun activeRun,
                                                  String userMessage,
                                                  CobuildLanguage requestLanguage) {
        var title = conversationTitleService.inferTitle(activeRun.authCtx,
                activeRun.projectKey,
                userMessage,
                requestLanguage);
        if (StringUtils.isBlank(title)) {
            return;
        }
        try {
            var uiConversation = conversationUIStoreService.getConversationUnsafe(activeRun.projectKey, activeRun.conversationId);
            // If a user manually renamed the conversation while we were generating the title, avoid overwriting their title.
            if (StringUtils.isBlank(uiConversation.title)) {
                conversationUIStoreService.renameConversation(activeRun.authCtx, activeRun.projectKey, activeRun.conversationId, title);
            }
        } catch (Exception e) {
            logger.warn("Failed to persist inferred Cobuild conversation title conversationId="
                    + activeRun.conversationId, e);
        }
    }

    /**
     * Keyword and default skills are only ever activated here, never deactivated. The plan skills
     * are then switched on or off on every turn.
     */
    private void autoSelectSkills(List<CobuildSkill> allSkills, ActiveRun activeRun,
            String userMessage, CobuildConversationMode mode) throws Exception {
        var activeSkillNames = conversationRuntimeStoreService.getActiveSkillNames(activeRun.projectKey, activeRun.conversationId);
        for (var skillName : findSkillsToActivate(userMessage, allSkills, activeSkillNames)) {
            conversationRuntimeStoreService.activateSkill(activeRun.projectKey, activeRun.conversationId, skillName);
        }
        autoSelectPlanSkills(activeRun.authCtx, mode, activeRun.projectKey, activeRun.conversationId);
    }
    
    /**
     * A missing plan gives a null status, which turns plan-execution off. plan-building is on
     * exactly in PLAN mode. plan-execution is on only in BUILD mode with an ACTIVE plan.
     */
    private void autoSelectPlanSkills(AuthCtx authCtx,
            CobuildConversationMode mode,
            String projectKey, String conversationId) throws Exception {
        var planStatus = planStoreService.getCurrentPlan(authCtx, projectKey, conversationId)
                .map(plan -> plan.status)
                .orElse(null);

        var isPlanBuilding = mode == CobuildConversationMode.PLAN;
        var isPlanExecution = ((mode == CobuildConversationMode.BUILD) && (planStatus == CobuildPlan.PlanStatus.ACTIVE));

        conversationRuntimeStoreService.toggleSkill(projectKey, conversationId, "plan-building", isPlanBuilding);
        conversationRuntimeStoreService.toggleSkill(projectKey, conversationId, "plan-execution", isPlanExecution);
    }

    /**
     * Executes the response's tool calls one after another. The assistant tool-call message and
     * all results are appended together in one appendAll at the end. A cancel mid-batch returns
     * before that append, although the events already persisted to the UI store remain. An
     * exception from a tool propagates and ends the turn through runTurn's handler.
     */
    private void handleToolCalls(AuthCtx authCtx,
                                 String userLanguage,
                                 ActiveRun activeRun,
                                 CobuildConversationMode mode,
                                 CobuildGatewayChatResponse response) throws Exception {
        if (isActiveRunCancelled()) {
            return;
        }
        var outputMessages = new ArrayList<Message>();
        outputMessages.add(buildToolCallAssistantMessage(response));
        for (var toolCall : response.toolCalls) {
            if (isActiveRunCancelled()) {
                return;
            }
            var toolCallPayload = toToolCallPayload(activeRun.runId, toolCall, activeRun.frontendId);
            // Persisted before execution. Every call in the batch carries the reasoning of the
            // whole response, joined.
            persistEvent(activeRun, toToolCallEvent(toolCallPayload, joinReasoning(response.reasoning)));
            var executionContext = new CobuildTool.ToolExecutionContext((DSSAuthCtx) authCtx, userLanguage,
                    activeRun.projectKey, activeRun.conversationId, activeRun.runId,
                    toolCall.id, activeRun.frontendId, mode);
            // Trace tool call execution
            var toolSpan = CobuildTraceService.startToolCallSpan(toolCall);
            // Paired with finishToolCall in finally, so the metrics count is released even when
            // the tool throws.
            metricsService.startToolCall(activeRun.projectKey, toolCallPayload.requestId, toolCallPayload.tool);
            ToolResultPayload toolResultPayload;
            try {
                toolResultPayload = toolExecutionService.execute(executionContext, toolCallPayload);
                CobuildTraceService.completeToolCallSpanSuccess(toolSpan, toolResultPayload);
            } catch (Exception e) {
                CobuildTraceService.completeToolCallSpanFailure(toolSpan, e);
                throw e;
            } finally {
                metricsService.finishToolCall(activeRun.projectKey);
                // The span is closed and saved in finally, so failed tool calls are traced too.
                toolSpan.close();
                conversationRuntimeStoreService.saveTrace(activeRun.projectKey, activeRun.conversationId,
                        activeRun.runId, activeRun.userLogin, toolSpan);
            }
            // A result produced after cancellation is neither persisted nor announced.
            if (isActiveRunCancelled()) {
                return;
            }
            persistEvent(activeRun, new Event.ToolResultEvent(toolResultPayload));
            notifyObjectsUpdated(activeRun, toolResultPayload);
            notifyNavigation(activeRun, toolResultPayload);
            outputMessages.add(toolResultMessage(toolResultPayload));
        }
        conversationRuntimeStoreService.appendAll(activeRun.projectKey, activeRun.conversationId, outputMessages);
    }

    private String getUserLanguage(AuthCtx authCtx) {
        return languageDetectionService.getUserLanguageForUI(authCtx);
    }
    
    /**
     * Builds the assistant message that precedes tool results in the stored conversation. Content
     * is an empty string, with one entry per gateway tool call using the gateway's own ids.
     */
    public static Message buildToolCallAssistantMessage(CobuildGatewayChatResponse response) {
        var assistantToolCallMessage = new Message();
        assistantToolCallMessage.role = RuntimeMessageRole.assistant;
        assistantToolCallMessage.content = JSON.toJsonElement("");
        for (var toolCall : response.toolCalls) {
            assistantToolCallMessage.toolCalls.add(new CobuildGatewayToolCall(toolCall.id, toolCall.name, toolCall.args));
        }
        return assistantToolCallMessage;
    }

    public static Event.ToolCallEvent toToolCallEvent(ToolCallPayload payload, String reasoning) {
        var result = new Event.ToolCallEvent(payload);
        result.reasoning = reasoning;
        return result;
    }

    /**
     * A blank gateway id is replaced by a random UUID so the request can still be correlated.
     * Missing args become an empty object. Payload reasoning is left empty because it travels on
     * the ToolCallEvent instead.
     */
    public static ToolCallPayload toToolCallPayload(String runId, CobuildGatewayToolCall toolCall, @Nullable String frontendId) {
        var payload = new ToolCallPayload();
        payload.runId = runId;
        payload.requestId = StringUtils.isBlank(toolCall.id) ? UUID.randomUUID().toString() : toolCall.id;
        payload.frontendId = frontendId;
        payload.tool = toolCall.name;
        payload.parameters = toolCall.args != null ? toolCall.args : new JsonObject();
        payload.reasoning = "";
        return payload;
    }

    /**
     * Links the result to its call through requestId. Status is "success" or "error" from ok, and
     * content holds the serializer's rendering of ok, result and error.
     */
    private static Message toolResultMessage(ToolResultPayload toolResultPayload) {
        var message = new Message();
        message.role = RuntimeMessageRole.tool;
        message.toolCallId = toolResultPayload.requestId;
        message.name = toolResultPayload.tool;
        message.status = toolResultPayload.ok ? "success" : "error";
        message.content = JSON.toJsonElement(CobuildGatewayToolResultSerializer.serialize(
                toolResultPayload.ok,
                toolResultPayload.result,
                toolResultPayload.error
        ));
        return message;
    }

    /**
     * Sends nothing for a null or empty list. When there are objects, it goes through
     * CobuildRunStateUpdateNotifier rather than pubSubService.
     */
    private void notifyObjectsUpdated(ActiveRun activeRun, ToolResultPayload toolResultPayload) {
        if (toolResultPayload.updatedObjects == null || toolResultPayload.updatedObjects.isEmpty()) {
            return;
        }
        var eventPayload = new ObjectsUpdatedNotificationPayload(toolResultPayload.updatedObjects);
        eventPayload.frontendId = activeRun.frontendId;
        var event = new CobuildStreamUpdateEvent(activeRun.projectKey, activeRun.userLogin, activeRun.conversationId, eventPayload);
        CobuildRunStateUpdateNotifier.notifyFrontend(event, activeRun.userLogin);
    }

    /**
     * Acts only on a successful navigate_to_page result that is a JSON object with a string
     * navigateStateName. navigateStateParams is forwarded only when it is a JSON object. Example:
     * {"navigateStateName":"some.state","navigateStateParams":{"id":"x"}} yields stateName
     * "some.state" with those params.
     */
    private void notifyNavigation(ActiveRun activeRun, ToolResultPayload toolResultPayload) {
        if (!toolResultPayload.ok
                || !NAVIGATE_TO_PAGE_TOOL.equals(toolResultPayload.tool)
                || toolResultPayload.result == null
                || !toolResultPayload.result.isJsonObject()) {
            return;
        }
        JsonObject result = toolResultPayload.result.getAsJsonObject();
        if (!result.has("navigateStateName")
                || !result.get("navigateStateName").isJsonPrimitive()
                || !result.get("navigateStateName").getAsJsonPrimitive().isString()) {
            logger.warn("Ignoring Cobuild navigate_to_page tool result without navigateStateName conversationId="
                    + activeRun.conversationId + " runId=" + activeRun.runId
                    + " requestId=" + toolResultPayload.requestId);
            return;
        }
        NavigatePayload payload = new NavigatePayload();
        payload.stateName = result.get("navigateStateName").getAsString();
        if (result.has("navigateStateParams") && result.get("navigateStateParams").isJsonObject()) {
            payload.stateParams = result.getAsJsonObject("navigateStateParams");
        }
        payload.frontendId = activeRun.frontendId;
        pubSubService.publish(new CobuildStreamUpdateEvent(activeRun.projectKey, activeRun.userLogin, activeRun.conversationId, payload));
    }

    /**
     * Skipped when the response has no token usage. The input token count of the request just sent
     * is the size measure handed to the compaction service.
     */
    private void compactConversationIfNeeded(ActiveRun activeRun, String userLanguage, CobuildGatewayChatResponse response) {
        if (response.tokensUsage == null) {
            return;
        }
        conversationCompactionService.compactConversationIfNeeded(
                activeRun.authCtx, userLanguage, activeRun.projectKey, activeRun.conversationId, activeRun.runId,
                response.tokensUsage.inputTokens
        );
    }

    /**
     * Appends to the UI conversation record, not to the runtime message list the gateway sees.
     */
    private void persistEvent(ActiveRun activeRun, CobuildConversationRecord.Event event) throws Exception {
        conversationUIStoreService.appendEvent(activeRun.projectKey, activeRun.conversationId,
                activeRun.authCtx, event, null);
    }

    /**
     * Ends the activity started under processId. When cancelled it sends no reasoning content;
     * otherwise it builds the ending from the reasoning lines.
     */
    private void publishReasoning(String processId, ActiveRun activeRun, @Nullable List<String> reasoningResult) {
        final var activity = isActiveRunCancelled()
                ? new ActivityEnded(processId)
                : ActivityEnded.from(processId, reasoningResult);
        final var payload = new AssistantActivityPayload(activeRun.runId, activity);
        payload.frontendId = activeRun.frontendId;
        pubSubService.publish(new CobuildStreamUpdateEvent(activeRun.projectKey,
                activeRun.userLogin, activeRun.conversationId, payload));
    }

    /**
     * Ends a started reasoning activity without content; a null id means there is nothing to end.
     */
    private void dismissReasoning(@Nullable String reasoningProcessId, ActiveRun activeRun) {
        if (reasoningProcessId != null) {
            publishReasoning(reasoningProcessId, activeRun, null);
        }
    }

    /**
     * Shows a random translated placeholder under processId until publishReasoning ends it.
     * Nothing is shown when the run is already cancelled.
     */
    private void publishReasoningPlaceholder(String processId, ActiveRun activeRun, String userLanguage) {
        if (isActiveRunCancelled()) {
            return;
        }
        final var activity = new ActivityStarted(processId,
                ReasoningPayload.getRandomReasoningPlaceholder(userLanguage, translationService));
        final var payload = new AssistantActivityPayload(activeRun.runId, activity);
        payload.frontendId = activeRun.frontendId;
        pubSubService.publish(new CobuildStreamUpdateEvent(activeRun.projectKey,
                activeRun.userLogin, activeRun.conversationId, payload));
    }

    /**
     * Publishes even when usageSummary is null, still carrying the credit ratio; in that case the
     * aggregate is null and the running total is left unchanged.
     */
    private void publishAssistantUsage(ActiveRun activeRun,
                                       CobuildConversationRecord.@Nullable UsageSummary usageSummary,
                                       @Nullable Double monthlyExtraCreditsLimitConsumedRatio) {
        final var payload = new AssistantUsagePayload();
        payload.runId = activeRun.runId;
        payload.frontendId = activeRun.frontendId;
        payload.usage = usageSummary;
        payload.aggregatedUsage = usageSummary == null ? null : updateAggregatedUsage(activeRun, usageSummary);
        payload.monthlyExtraCreditsLimitConsumedRatio = monthlyExtraCreditsLimitConsumedRatio;
        pubSubService.publish(new CobuildStreamUpdateEvent(activeRun.projectKey,
                activeRun.userLogin, activeRun.conversationId, payload));
    }

    /**
     * Seeded once per run from the stored conversation aggregate, or from an empty summary if
     * there is none or loading fails. Each call then adds this iteration's usage. The returned
     * value is a newly constructed summary, so later additions to the running total do not alter
     * payloads already built.
     */
    private CobuildConversationRecord.UsageSummary updateAggregatedUsage(ActiveRun activeRun,
                                                                         CobuildConversationRecord.UsageSummary usageSummary) {
        if (activeRun.aggregatedUsage == null) {
            try {
                var conversation = conversationUIStoreService.getConversationUnsafe(activeRun.projectKey, activeRun.conversationId);
                activeRun.aggregatedUsage = (conversation != null && conversation.aggregatedUsage != null)
                        ? new CobuildConversationRecord.UsageSummary(conversation.aggregatedUsage)
                        : new CobuildConversationRecord.UsageSummary();
            } catch (Exception e) {
                logger.warn("Failed to load Cobuild aggregated usage before publishing usage event", e);
                activeRun.aggregatedUsage = new CobuildConversationRecord.UsageSummary();
            }
        }
        activeRun.aggregatedUsage.add(usageSummary);
        return new CobuildConversationRecord.UsageSummary(activeRun.aggregatedUsage);
    }
    
    /**
     * Wraps the whole text as one part.
     */
    private void publishAssistantReply(ActiveRun activeRun, String replyText, boolean allowWhenCancelled, boolean isIntermediateReply) {
        publishAssistantReply(activeRun, replyText, List.of(new AssistantReplyPart(replyText)), allowWhenCancelled, isIntermediateReply);
    }

    /**
     * Marks the conversation done even when the reply is then suppressed because of cancellation.
     * The full text, chart markers included, is appended to the runtime conversation. Each part is
     * published in order, and only the last one counts as final unless the reply is intermediate.
     * A final chart part or blank part is followed by an empty final message, so the frontend
     * always receives the final signal.
     */
    private void publishAssistantReply(ActiveRun activeRun, String replyText, List<AssistantReplyPart> parts, boolean allowWhenCancelled, boolean isIntermediateReply) {
        if (parts.isEmpty()) {
            return;
        }
        // Checks the run's own flag as well, because callers such as cancelActiveRun run on a
        // thread where CURRENT is not this run.
        var isCancelled = isActiveRunCancelled() || activeRun.isCancelled();

        conversationUIStoreService.setConversationDone(activeRun.authCtx, activeRun.projectKey, activeRun.conversationId);
        if (!allowWhenCancelled && isCancelled) {
            return;
        }
        if (StringUtils.isNotBlank(replyText)) {
            conversationRuntimeStoreService.append(activeRun.projectKey, activeRun.conversationId,
                    CobuildGatewayRequestBuilder.assistantTextMessage(replyText));
        }
        for (var i = 0; i < parts.size(); i++) {
            var part = parts.get(i);
            var isFinalMessage = !isIntermediateReply && (i == parts.size() - 1);
            if (StringUtils.isNotBlank(part.text())) {
                var payload = assistantMessagePayload(activeRun, part.text(), isCancelled, isFinalMessage);
                pubSubService.publish(new CobuildStreamUpdateEvent(activeRun.projectKey,
                        activeRun.userLogin, activeRun.conversationId, payload));
            } else if (part.chart() != null) {
                var chartPayload = part.chart();
                chartPayload.frontendId = activeRun.frontendId;
                pubSubService.publish(new CobuildStreamUpdateEvent(activeRun.projectKey,
                        activeRun.userLogin, activeRun.conversationId, chartPayload));
                if (isFinalMessage) {
                    var payload = assistantMessagePayload(activeRun, "", isCancelled, true);
                    pubSubService.publish(new CobuildStreamUpdateEvent(activeRun.projectKey,
                            activeRun.userLogin, activeRun.conversationId, payload));
                }
            } else if (isFinalMessage) {
                var payload = assistantMessagePayload(activeRun, "", isCancelled, true);
                pubSubService.publish(new CobuildStreamUpdateEvent(activeRun.projectKey,
                        activeRun.userLogin, activeRun.conversationId, payload));
            }
        }
    }

    /**
     * turnDurationMs is the time elapsed since runTimingService.startRun for this run.
     */
    private AssistantMessagePayload assistantMessagePayload(ActiveRun activeRun, String message, boolean isPostCancellation, boolean isFinalMessage) {
        var payload = new AssistantMessagePayload();
        payload.runId = activeRun.runId;
        payload.frontendId = activeRun.frontendId;
        payload.message = message;
        payload.isPostCancellation = isPostCancellation;
        payload.isFinalMessage = isFinalMessage;
        payload.turnDurationMs = runTimingService.elapsedMs(activeRun.conversationId, activeRun.runId);
        return payload;
    }

    /**
     * Splits text around chart markers. Blank text segments are dropped, as are markers whose
     * artifact is missing or incomplete. Example: "Intro <!-- dss-chart:c1 --> Outro" with c1
     * stored gives text "Intro ", chart c1, text " Outro".
     */
    static List<AssistantReplyPart> parseAssistantReply(String text,
            @Nullable Map<String, JsonObject> chartArtifacts) {
        var parts = new ArrayList<AssistantReplyPart>();
        var matcher = CHART_MARKDOWN_PATTERN.matcher(text);
        var offset = 0;
        while (matcher.find()) {
            var content = text.substring(offset, matcher.start());
            if (StringUtils.isNotBlank(content)) {
                parts.add(new AssistantReplyPart(content));
            }
            var chart = chartPayload(matcher.group(1), chartArtifacts);
            if (chart != null) {
                parts.add(new AssistantReplyPart(null, chart));
            }
            offset = matcher.end();
        }
        var content = text.substring(offset);
        if (StringUtils.isNotBlank(content)) {
            parts.add(new AssistantReplyPart(content));
        }
        return parts;
    }

    /**
     * Returns null when the id has no artifact or the artifact lacks chartDef or pivotResponse.
     * savableChart, datasetName and usableColumns are optional and become null when absent.
     */
    private static CobuildBackendToFrontendPayload.@Nullable ChartPayload chartPayload(String chatChartId,
            @Nullable Map<String, JsonObject> chartArtifacts) {
        var content = chartArtifacts == null ? null : chartArtifacts.get(chatChartId);
        if (content == null) {
            return null;
        }
        var chartDef = content.getAsJsonObject("chartDef");
        var pivotResponse = content.getAsJsonObject("pivotResponse");
        if (chartDef == null || pivotResponse == null) {
            return null;
        }
        var payload = new CobuildBackendToFrontendPayload.ChartPayload(chatChartId, chartDef, pivotResponse,
                content.has("savableChart") ? content.get("savableChart").getAsBoolean() : null,
                content.has("datasetName") ? content.get("datasetName").getAsString() : null,
                content.has("usableColumns") ? JSON.gson().fromJson(content.get("usableColumns"),
                        new TypeToken<List<ColumnSummary.UsableColumn>>() { }.getType()) : null);
        return payload;
    }

    /**
     * Lists distinct ids in order of first appearance; with a null map every referenced id counts
     * as missing. Example: markers c1, c2, c1 with only c1 stored give ["c2"].
     */
    static List<String> missingChartArtifactIds(String text, @Nullable Map<String, JsonObject> chartArtifacts) {
        return CHART_MARKDOWN_PATTERN.matcher(text).results()
                .map(match -> match.group(1))
                .distinct()
                .filter(id -> chartArtifacts == null || !chartArtifacts.containsKey(id))
                .toList();
    }

    /**
     * Holds either a text segment or a chart; the one-argument constructor makes a text part.
     */
    record AssistantReplyPart(@Nullable String text, CobuildBackendToFrontendPayload.@Nullable ChartPayload chart) {
        AssistantReplyPart(String text) {
            this(text, null);
        }
    }

    private void publishError(ActiveRun activeRun, @Nullable String message) {
        publishError(activeRun, message, null);
    }

    private void publishError(ActiveRun activeRun, @Nullable String message, @Nullable String errorType) {
        publishError(activeRun, message, errorType, null);
    }

    /**
     * Suppressed when the current thread's run is cancelled or the thread is interrupted. Blank
     * messages get a generic default, and the original message is trimmed to null. The
     * conversation's error flag is set before the payload is published.
     */
    private void publishError(ActiveRun activeRun, @Nullable String message, @Nullable String errorType, @Nullable String originalErrorMessage) {
        if (isActiveRunCancelled()) {
            return;
        }
        var payload = new ErrorPayload();
        payload.runId = activeRun.runId;
        payload.frontendId = activeRun.frontendId;
        payload.message = StringUtils.defaultIfBlank(message, "Unknown Cobuild runtime error");
        payload.errorType = errorType;
        payload.originalErrorMessage = StringUtils.trimToNull(originalErrorMessage);
        payload.turnDurationMs = runTimingService.elapsedMs(activeRun.conversationId, activeRun.runId);
        conversationUIStoreService.setConversationHasError(
                activeRun.authCtx, activeRun.projectKey, activeRun.conversationId, true);
        pubSubService.publish(new CobuildStreamUpdateEvent(activeRun.projectKey,
                activeRun.userLogin, activeRun.conversationId, payload));
    }
    
    /**
     * Prefers the gateway's user-facing message for the extracted error type, then the API error's
     * message, then its detailed message. Otherwise it falls back to the exception message with
     * its causes.
     */
    private static String userFacingErrorMessage(Throwable exception) {
        var gatewayErrorMessage = ChatGatewayClient.getUserFacingGatewayErrorMessage(
                ChatGatewayClient.extractGatewayErrorType(exception));
        if (gatewayErrorMessage != null) {
            return gatewayErrorMessage;
        }
        if (exception instanceof APIError.APIErrorException apiErrorException && apiErrorException.error != null) {
            if (StringUtils.isNotBlank(apiErrorException.error.message)) {
                return apiErrorException.error.message;
            }
            if (StringUtils.isNotBlank(apiErrorException.error.detailedMessage)) {
                return apiErrorException.error.detailedMessage;
            }
        }
        return ExceptionUtils.getMessageWithCauses(exception);
    }

    /**
     * A SocketException anywhere in the cause chain gives the fixed connection message. An
     * UnauthorizedException of type "cobuild-byo-credit-check-failed" passes its own message
     * through. Anything else goes to userFacingErrorMessage.
     */
    static String userFacingGatewayCallErrorMessage(Throwable exception) {
        for (var current = exception; current != null; current = current.getCause()) {
            if (current instanceof SocketException) {
                return "The connection to the AI service was interrupted. Please try again.";
            }
        }
        if (exception instanceof UnauthorizedException unauthorizedException
                && "cobuild-byo-credit-check-failed".equals(unauthorizedException.getType())) {
            return unauthorizedException.getMessage();
        }
        return userFacingErrorMessage(exception);
    }
    
    /**
     * Trims lines, drops blank ones and joins the rest with a blank line. Example: ["a ", " ",
     * "b"] gives "a\n\nb"; null or all-blank input gives "".
     */
    private static String joinReasoning(@Nullable List<String> reasoning) {
        if (reasoning == null) {
            return "";
        }
        return reasoning.stream()
                .filter(StringUtils::isNotBlank)
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .reduce((left, right) -> left + "\n\n" + right)
                .orElse("");
    }

    private String translate(TranslatableString value, String userLanguage) {
        return translationService.translateNoContext(userLanguage, value.key(), value.defaultValue());
    }

    /**
     * Returns null without token usage. It also returns null when the frontend-filtered summary
     * has no usage, provider or model, which keeps empty usage out of the payload.
     */
    private static CobuildConversationRecord.@Nullable UsageSummary toUsageSummary(CobuildGatewayChatResponse response) {
        if (response.tokensUsage == null) {
            return null;
        }
        var usage = new CobuildConversationRecord.UsageSummary();
        usage.provider = response.provider;
        usage.model = response.model;
        usage.inputTokens = response.tokensUsage.inputTokens;
        usage.outputTokens = response.tokensUsage.outputTokens;
        usage.totalTokens = response.tokensUsage.totalTokens;
        usage.reasoningTokens = response.tokensUsage.reasoningTokens;
        usage.cacheReadTokens = response.tokensUsage.cacheReadTokens;
        if (response.creditsConsumptionDetails != null) {
            usage.totalCredits = response.creditsConsumptionDetails.totalCredits;
        }
        logger.debug(() -> "Gateway usage for turn: " + JSON.log(usage));
        var usageSummary = CobuildDebugUtils.filterUsageForFrontend(usage);
        if (usageSummary != null && !usageSummary.hasUsage()
                && StringUtils.isBlank(usageSummary.provider)
                && StringUtils.isBlank(usageSummary.model)) {
            return null;
        }
        return usageSummary;
    }
    
    /**
     * Skips skills already active. Default skills are always picked; the others only when one of
     * their keywords matches. A null message is treated as empty.
     */
    private static List<String> findSkillsToActivate(String userMessage, List<CobuildSkill> allSkills, List<String> activeSkillNames) {
        if (allSkills == null || allSkills.isEmpty()) {
            return List.of();
        }
        var lowerCaseMessage = StringUtils.defaultString(userMessage).toLowerCase();
        return allSkills.stream()
                .filter(skill -> !activeSkillNames.contains(skill.skillName()))
                .filter(skill -> DEFAULT_ACTIVE_SKILLS.contains(skill.skillName())
                        || matchesAnyKeyword(lowerCaseMessage, skill.keywordsForAutoSelection()))
                .map(CobuildSkill::skillName)
                .toList();
    }
    
    /**
     * Keywords are quoted, so regex characters are literal, and matched on word boundaries, and a
     * pattern is compiled for every keyword on every call. Example: "flow" matches "my flow." but
     * not "workflow". A keyword ending in a non-word character matches only when a word character
     * follows it.
     */
    private static boolean matchesAnyKeyword(String lowerCaseMessage, List<String> keywords) {
        for (var keyword : keywords) {
            var pattern = Pattern.compile("\\b" + Pattern.quote(keyword.toLowerCase()) + "\\b");
            if (pattern.matcher(lowerCaseMessage).find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when no run is registered or the registered run is the cancelled one.
     */
    static boolean shouldRestoreDoneAfterCancelledRun(@Nullable String activeRunId, String cancelledRunId) {
        return activeRunId == null || cancelledRunId.equals(activeRunId);
    }

    private @Nullable String getActiveRunId(String conversationId) {
        var activeRun = activeRuns.get(conversationId);
        return activeRun != null ? activeRun.runId : null;
    }

    /**
     * Begins with the current UTC time in ISO format, followed by a random UUID for uniqueness.
     */
    public static String newRunId() {
        return "%s-%s".formatted(DKUDateUtils.isoFormatUTCNow(), UUID.randomUUID().toString());
    }
    
    /**
     * Per-run state shared between the worker thread and threads that cancel it. Identity fields
     * are final, and the mutable ones are volatile or atomic because they are written and read on
     * different threads.
     */
    private static final class ActiveRun {
        /**
         * Binds the run to the worker thread so static cancellation checks can find it without a
         * parameter.
         */
        private static final ThreadLocal<ActiveRun> CURRENT = new ThreadLocal<>();
        public final String projectKey;
        public final String conversationId;
        public final String userLogin;
        public final AuthCtx authCtx;
        public final String runId;
        public final String userMessageId;
        public final @Nullable String frontendId;
        /**
         * Assigned by runTurnAsync just after submission; may still be null when cancel runs.
         */
        public volatile Future<?> future;
        /**
         * Set by the worker at the start of runTurn; null until then.
         */
        public volatile FutureAborter futureAborter;
        /**
         * Lazily seeded by updateAggregatedUsage, then accumulated for the rest of the run.
         */
        public volatile CobuildConversationRecord.UsageSummary aggregatedUsage;
        private final AtomicBoolean cancelRequested = new AtomicBoolean(false);

        private ActiveRun(String projectKey, String conversationId, AuthCtx authCtx, String userLogin,
                String runId, String userMessageId, @Nullable String frontendId) {
            this.projectKey = projectKey;
            this.conversationId = conversationId;
            this.authCtx = authCtx;
            this.userLogin = userLogin;
            this.runId = runId;
            this.userMessageId = userMessageId;
            this.frontendId = frontendId;
        }

        public boolean isCancelled() {
            return cancelRequested.get();
        }

        /**
         * Sets the flag first so cooperative checks see it at once. Abort runs inside try so the
         * future is still cancelled if abort throws. cancel(true) interrupts the worker, which
         * isActiveRunCancelled also checks.
         */
        public void cancel() {
            cancelRequested.set(true);
            try {
                if (futureAborter != null) {
                    futureAborter.abort();
                }
            } finally {
                if (future != null) {
                    future.cancel(true);
                }
            }
        }
    }

    /**
     * For callers running on a run's worker thread; on any other thread it only reacts to
     * interruption.
     */
    public static void throwIfActiveRunCancelled() {
        if (isActiveRunCancelled()) {
            throw new CobuildAbortException();
        }
    }

    /**
     * Does not clear the interrupted flag. It returns false on a thread that is neither
     * interrupted nor bound to a run, such as a title inference task.
     */
    private static boolean isActiveRunCancelled() {
        var activeRun = ActiveRun.CURRENT.get();
        return Thread.currentThread().isInterrupted() || (activeRun != null && activeRun.isCancelled());
    }
    
    /**
     * Shared logger for all runtime output.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.runtime");
}
