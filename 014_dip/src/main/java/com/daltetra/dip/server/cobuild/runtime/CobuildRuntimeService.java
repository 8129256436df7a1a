/*
 * Runs one assistant turn per conversation against a chat gateway. The public entry points build a
 * run context and take a per-conversation named lock. Under that lock they either start a turn on
 * a background executor or, when the conversation already has a run, store the message as queued
 * or steering input. Each turn sends the stored history with the active skills and tools, executes
 * any returned tool calls, appends their results and loops until plain text comes back. The text
 * is then split around chart and insight markers and published. The activeRuns map and a
 * thread-local current run are the shared state.
 */
package com.daltetra.dip.server.cobuild.runtime;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.dao.GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings.IntelligenceLevel;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.llm.online.LLMClient.LLMMeshTraceSpan;
import com.daltetra.dip.pivot.backend.model.ColumnSummary;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.cobuild.CobuildAskQuestionToUserService;
import com.daltetra.dip.server.cobuild.CobuildCatalogService;
import com.daltetra.dip.server.cobuild.CobuildConsumerEnvironmentSelection;
import com.daltetra.dip.server.cobuild.CobuildConsumerEnvironmentService;
import com.daltetra.dip.server.cobuild.CobuildConversationMode;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord.Attachment;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord.AttachmentType;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord.ConversationKind;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord.UsageSummary;
import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.CobuildLanguage;
import com.daltetra.dip.server.cobuild.CobuildMetricsService;
import com.daltetra.dip.server.cobuild.CobuildObjectsDeletionConfirmationService;
import com.daltetra.dip.server.cobuild.CobuildPermissionsService;
import com.daltetra.dip.server.cobuild.CobuildRunStateManager;
import com.daltetra.dip.server.cobuild.CobuildRunStateUpdateNotifier;
import com.daltetra.dip.server.cobuild.CobuildRunTimingService;
import com.daltetra.dip.server.cobuild.CobuildRuntimeContextService.ResolvedSystemPrompts;
import com.daltetra.dip.server.cobuild.CobuildToolExecutionService;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionService;
import com.daltetra.dip.server.cobuild.CobuildRuntimeContextService;
import com.daltetra.dip.server.cobuild.models.RuntimeMessageRole;
import com.daltetra.dip.server.cobuild.models.activity.Activity;
import com.daltetra.dip.server.cobuild.models.activity.ActivityEnded;
import com.daltetra.dip.server.cobuild.models.activity.ActivityStarted;
import com.daltetra.dip.server.cobuild.models.activity.ReasoningPayload;
import com.daltetra.dip.server.cobuild.planning.CobuildPlan;
import com.daltetra.dip.server.cobuild.planning.CobuildPlanStoreService;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload.AssistantMessagePayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload.ChartPayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload.InsightPayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload.NavigatePayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload.PendingMessagesUpdatedPayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildFrontendToBackendPayload;
import com.daltetra.dip.server.cobuild.runtime.CobuildLanguageDetectionService.DetectionResult;
import com.daltetra.dip.server.cobuild.runtime.CobuildRuntimeConversation.PendingUserMessage;
import com.daltetra.dip.server.cobuild.runtime.gateway.ChatGatewayClient;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatResponse;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayToolCall;
import com.daltetra.dip.server.cobuild.skills.CobuildSkill;
import com.daltetra.dip.server.cobuild.skills.CobuildSkillService;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.utils.CobuildDebugUtils;
import com.daltetra.dip.server.notifications.backend.CobuildNeedsUserInputEvent;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;
import com.daltetra.dip.server.notifications.frontend.cobuild.CobuildFrontendPayload;
import com.daltetra.dip.server.notifications.frontend.cobuild.UiContext;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NamedLock;
import com.google.common.annotations.VisibleForTesting;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.function.Consumers;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.daltetra.dip.server.cobuild.utils.CobuildDebugUtils.filterUsageForFrontend;

@Service
public class CobuildRuntimeService {
    /**
     * Upper bound on gateway round trips in one turn; each tool-call response, marker correction
     * or empty-response retry uses one iteration. One extra iteration with index 500 is allowed
     * only when the empty-response retry was triggered on index 499, so a turn sends at most 501
     * requests.
     */
    private static final int MAX_GATEWAY_ITERATIONS = 500;
    /**
     * Tool name whose successful result is turned into a navigation event; notifyNavigation also
     * accepts a second, prefixed name.
     */
    private static final String NAVIGATE_TO_PAGE_TOOL = "navigate_to_page";
    /**
     * Matches HTML-comment markers in assistant text. Group 1 is the kind, chart or insight, and
     * group 2 is the artifact id, which runs up to whitespace or '>'. For example, "<!--
     * dss-chart:c1 -->" yields kind "chart" and id "c1".
     */
    private static final Pattern RENDERABLE_MARKER_PATTERN = Pattern.compile("<!--\\s*dss-(chart|insight):([^\\s>]+)\\s*-->");
    /**
     * Appending the conversation id gives one lock per conversation, so start, enqueue, promote,
     * cancel and worker cleanup for one conversation are serialized while other conversations
     * proceed independently.
     */
    private static final String CONVERSATION_LOCK_PREFIX = "cobuild-runtime.conversation.";
    private static final Pattern CHART_MARKDOWN_PATTERN = Pattern.compile(
            "<!--\\s*dss-chart:([^\\s>]+)\\s*-->");
    /**
     * Appended as a system message before each batch of steering messages so the model reads them
     * as refinements of the running task. The trailing empty element makes the joined text end
     * with a newline.
     */
    static final String STEERING_MESSAGES_PROMPT = String.join("\n",
            "New user input arrived while you were working on the current task.",
            "Treat the following content as an addition or refinement to the current task unless it explicitly changes the goal.",
            "Do not assume that earlier tool work was cancelled.",
            "Unless the goal changed, your final answer should cover the original request and all relevant work completed, not just the latest input.",
            "");
    /**
     * Skills activated in normal conversations whatever the message says; findSkillsToActivate
     * uses this set unless the kind is agent_management or consumer.
     */
    private static final Set<String> DEFAULT_ACTIVE_SKILLS = Set.of("dss-flow-manager");
    /**
     * Default skill set for consumer conversations, used the same way as the set above.
     */
    private static final Set<String> DEFAULT_CONSUMER_ACTIVE_SKILLS = Set.of("charts", "semantic-models", "dss-sql-dataset-interrogation");
    /**
     * Each TranslatableString pairs a translation key with the English text that translate falls
     * back to; this one also supplies the untranslated CobuildAbortException message.
     */
    private static final TranslatableString ABORTED_BY_USER_MESSAGE = new TranslatableString(
            "COBUILD.RUNTIME.ABORTED_BY_USER_MESSAGE",
            "Operation was aborted by the user."
    );
    /**
     * Public, unlike the approval message, so these plan messages can be referenced from outside
     * this class; each pairs a key with its English fallback.
     */
    public static final TranslatableString USER_DISCARDED_PLAN_MESSAGE = new TranslatableString(
            "COBUILD.RUNTIME.USER_DISCARDED_PLAN_MESSAGE",
            "The user discarded the plan, ready for a new task."
    );
    public static final TranslatableString USER_MARKED_PLAN_DONE_MESSAGE = new TranslatableString(
            "COBUILD.RUNTIME.USER_MARKED_PLAN_DONE_MESSAGE",
            "The user marked the plan as completed, ready for a new task."
    );

    public static final TranslatableString USER_REQUESTED_EDIT_PLAN_MESSAGE = new TranslatableString(
            "COBUILD.RUNTIME.USER_REQUESTED_EDIT_PLAN_MESSAGE",
            "The user requested to edit the plan, back to the drawing board!"
    );
    /**
     * Published by executeCurrentPlan's pre-run hook as an intermediate reply, before the worker
     * for the plan run is submitted.
     */
    private static final TranslatableString USER_APPROVED_PLAN_MESSAGE = new TranslatableString(
            "COBUILD.RUNTIME.USER_APPROVED_PLAN_MESSAGE",
            "The user approved the plan, let's execute it!"
    );
    /**
     * Published as a reply when the loop runs out of iterations without a text answer. The turn is
     * not counted as completed, so pending steering messages are moved back to the queue and no
     * queued message is started.
     */
    private static final TranslatableString MAX_ITERATIONS_REACHED_MESSAGE = new TranslatableString(
            "COBUILD.RUNTIME.MAX_ITERATIONS_REACHED_MESSAGE",
            "I'm struggling to complete this request and need help to move forward. "
                    + "Please clarify the expected result, suggest a different approach, or narrow the scope."
    );
    /**
     * Published as an error when a second response in the same turn has neither text nor tool
     * calls; the retry flag is never reset within a turn.
     */
    private static final TranslatableString EMPTY_ASSISTANT_RESPONSE_MESSAGE = new TranslatableString(
            "COBUILD.RUNTIME.EMPTY_ASSISTANT_RESPONSE_MESSAGE",
            "The LLM provider returned no assistant response after retrying. Please try again."
    );
    /**
     * Canned replies. runTurn checks whether the trimmed, lower-cased user message starts with a
     * key and, on a match, publishes the value without calling the gateway. The turn then counts
     * as successfully completed.
     */
    private static final Map<String, String> QUOTES = Map.of(
            "open the pod bay doors", "I'm sorry, Dave. I'm afraid I can't do that.",
            "what is the matrix", "Unfortunately, no one can be told what the Matrix is. You have to see it for yourself.",
            "who sent you", "You did. 35 years from now you reprogrammed me to be your protector here - in this time."
    );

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
    private CobuildConsumerEnvironmentService consumerEnvironmentService;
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
     * Runs turn workers and, separately, title inference for a conversation's first message.
     */
    private final ExecutorService executor;
    /**
     * At most one run per conversation id. startTurnAsync puts it and cancelActiveRun removes it,
     * both under the conversation lock. The worker's cleanup uses remove(key, value), so a worker
     * whose entry was already removed or replaced leaves the current entry alone.
     */
    private final ConcurrentHashMap<String, ActiveRun> activeRuns = new ConcurrentHashMap<>();


    /**
     * Cached pool with daemon threads named cobuild-runtime-N: threads are created as concurrent
     * turns need them and do not keep the JVM alive.
     */
    public CobuildRuntimeService() {
        this(Executors.newCachedThreadPool(new ThreadFactoryBuilder()
                .setNameFormat("cobuild-runtime-%d")
                .setDaemon(true)
                .build()));
    }

    /**
     * Lets tests supply their own executor, for example one that runs tasks on the calling thread.
     */
    @VisibleForTesting
    CobuildRuntimeService(ExecutorService executor) {
        this.executor = executor;
    }

    /**
     * Starts a BUILD-mode turn with no user message, replacing any active run. Because the message
     * is blank, nothing new is appended to the model history and the model continues from the
     * stored conversation. The approval note is published from the pre-run hook, on the caller's
     * thread, before the worker exists.
     */
    public void executeCurrentPlan(AuthCtx authCtx,
                                   String projectKey,
                                   String conversationId,
                                   String runId,
                                   @Nullable IntelligenceLevel intelligenceLevel,
                                   @Nullable UiContext uiContext,
                                   @Nullable String frontendId,
                                   boolean isPublicApi) {
        CobuildRunExecutionContext context = new CobuildRunExecutionContext(authCtx, projectKey,
                conversationId, runId, CobuildConversationMode.BUILD,
                intelligenceLevel, uiContext, frontendId, isPublicApi, null, null);
        // Empty message id and text: unlike enqueueOrStart, no user message is persisted or echoed
        // here.
        runTurnAsync(context, "", "", activeRun -> {
            boolean isIntermediateReply = true;
            // Intermediate means no part is flagged final, so the frontend does not treat the turn
            // as finished. allowWhenCancelled lets the note go out even if a cancellation is
            // observed. The reply is still appended to the model history as assistant text.
            publishAssistantReply(activeRun, translate(USER_APPROVED_PLAN_MESSAGE, getUserLanguage(authCtx)), true, isIntermediateReply);
        });
    }

    /**
     * Replaces any active run for the conversation and starts this one. It does not persist or
     * echo the user message; callers that need that go through enqueueOrStart.
     */
    public void runTurnAsync(CobuildRunExecutionContext context,
                             String userMessageId,
                             String userMessage) {
        runTurnAsync(context, userMessageId, userMessage, Consumers.nop());
    }

    /**
     * Restarts a conversation after a failure, refusing when a run is active or when the caller's
     * context is not a DSSAuthCtx. The store prepares the conversation and returns its record,
     * whose mode is reused, defaulting to BUILD. A RetryStarted event carries the new run id to
     * the frontend before the turn starts. The retry has no UI context and is never treated as a
     * public API call.
     */
    public void retryFailedRun(AuthCtx authCtx,
                               String projectKey,
                               String conversationId,
                               IntelligenceLevel intelligenceLevel,
                               String frontendId) throws Exception {
        if (hasActiveRun(conversationId)) {
            throw new IllegalStateException("A Cobuild run is already active for this conversation");
        }
        if (!(authCtx instanceof DSSAuthCtx dssAuthCtx)) {
            throw new IllegalStateException("Missing DSS authentication context for Cobuild retry");
        }

        CobuildConversationRecord conversation = conversationUIStoreService.prepareConversationForRetry(authCtx, projectKey, conversationId);
        String runId = newRunId();
        // A new DSSAuthCtx built from the caller's carries this run's conversation and run ids,
        // and is what the turn runs with.
        DSSAuthCtx retryAuthCtx = new DSSAuthCtx(dssAuthCtx);
        retryAuthCtx.aiAssistantContext = new AuthCtx.CobuildContext(conversationId, runId);
        CobuildConversationMode mode = conversation.mode != null ? conversation.mode : CobuildConversationMode.BUILD;
        var retryStartedPayload = new CobuildBackendToFrontendPayload.RetryStartedPayload(runId);
        retryStartedPayload.frontendId = frontendId;
        pubSubService.publish(new CobuildStreamUpdateEvent(projectKey, retryAuthCtx.getIdentifier(), conversationId, retryStartedPayload));
        runTurnAsync(new CobuildRunExecutionContext(retryAuthCtx, projectKey, conversationId, runId,
                        mode, intelligenceLevel, null, frontendId, false, null, null),
                "", "");
    }


    /**
     * Cancels any current run without abort confirmation, so no abort message or RunAborted event
     * is emitted, then starts the new turn. Holding the lock across both steps keeps an enqueue
     * from landing between them.
     */
    private void runTurnAsync(CobuildRunExecutionContext context,
                              String userMessageId,
                              String userMessage,
                              Consumer<ActiveRun> preRunHook) {
        try (AutoCloseableLock ignored = NamedLock.acquire(CONVERSATION_LOCK_PREFIX + context.conversationId())) {
            cancelActiveRun(context.conversationId(), false);
            startTurnAsync(context, userMessageId, userMessage, preRunHook);
        }
    }

    /**
     * Entry point for a user message. With a run active, the message is stored as steering, to be
     * injected into the running turn at its next iteration, or as queued, to be started after that
     * run completes successfully; the pending lists are then republished and nothing starts.
     * Otherwise the message is persisted, echoed and started as a new turn.
     */
    public void enqueueOrStart(CobuildRunExecutionContext context,
                               String userMessageId,
                               String userMessage,
                               boolean steer) {
        try (AutoCloseableLock ignored = NamedLock.acquire(CONVERSATION_LOCK_PREFIX + context.conversationId())) {
            if (activeRuns.containsKey(context.conversationId())) {
                var message = new PendingUserMessage(userMessageId, userMessage, context.uiContext(), context.frontendId(),
                        context.mode(), context.intelligenceLevel());
                if (steer) {
                    conversationRuntimeStoreService.addSteeringUserMessage(context.projectKey(), context.conversationId(), message);
                } else {
                    conversationRuntimeStoreService.enqueueUserMessage(context.projectKey(), context.conversationId(), message);
                }
                publishPendingMessages(context.projectKey(), context.authCtx().getIdentifier(), context.conversationId());
                return;
            }
            persistAndPublishUserMessage(context.authCtx(), context.projectKey(), context.conversationId(),
                    context.runId(), userMessageId, userMessage, context.uiContext(), context.frontendId(),
                    context.mode(), context.intelligenceLevel(), context.consumerEnvironmentSelection());
            startTurnAsync(context, userMessageId, userMessage, Consumers.nop());
        }
    }

    /**
     * Registers and submits a turn. Every caller holds the conversation lock, so a cancel cannot
     * see the run before its future is assigned. The run is put into activeRuns before submission
     * so hasActiveRun and enqueueOrStart see it immediately. Timing and run state are registered,
     * the hook runs, and the intelligence level is resolved once on the caller's thread.
     */
    private void startTurnAsync(CobuildRunExecutionContext context,
                                String userMessageId,
                                String userMessage,
                                Consumer<ActiveRun> preRunHook) {
        var authCtx = context.authCtx();
        // Sets the ids on the auth context object that was passed in, not on a new one; the same
        // object is stored in the ActiveRun and used by the worker.
        authCtx.aiAssistantContext = new AuthCtx.CobuildContext(context.conversationId(), context.runId());
        var activeRun = new ActiveRun(context.projectKey(), context.conversationId(), authCtx, authCtx.getIdentifier(), context.runId(),
                userMessageId, context.frontendId(), context.mode());
        activeRuns.put(context.conversationId(), activeRun);
        runTimingService.startRun(context.conversationId(), context.runId());
        runStateManager.registerRun(context.conversationId(), context.runId());
        preRunHook.accept(activeRun);
        logger.info("Starting Cobuild runtime conversationId=" + context.conversationId() + " runId=" + context.runId() + " user=" + authCtx.getIdentifier());
        String userLanguage = getUserLanguage(authCtx);
        // Only the starting level; a steering message's level replaces it inside runTurn.
        IntelligenceLevel allowedIntelligenceLevel = cobuildPermissionsService.getAllowedIntelligenceLevel(context.intelligenceLevel(), context.isPublicApi());
        activeRun.future = executor.submit(() -> {
            runTurn(authCtx, userLanguage, activeRun, context.uiContext(), userMessage, context.mode(), context.transferredConversationContext(), allowedIntelligenceLevel, context.isPublicApi());
        });
    }

    /**
     * Reads the map without the lock, so the answer may be out of date as soon as it returns.
     */
    public boolean hasActiveRun(String conversationId) {
        return activeRuns.containsKey(conversationId);
    }

    /**
     * Moves a queued message forward. With a run active, the store's promote operation decides its
     * new place. Without one, the message is claimed and started at once as a new turn with a bare
     * UUID run id and BUILD as the default mode. A null claim, for example an id already taken,
     * starts nothing. The pending lists are republished and returned in every case.
     */
    public PendingMessagesUpdatedPayload promoteQueuedUserMessage(AuthCtx authCtx, String projectKey, String conversationId, String messageId) {
        try (AutoCloseableLock ignored = NamedLock.acquire(CONVERSATION_LOCK_PREFIX + conversationId)) {
            if (hasActiveRun(conversationId)) {
                conversationRuntimeStoreService.promoteQueuedUserMessage(projectKey, conversationId, messageId);
            } else {
                PendingUserMessage message = conversationRuntimeStoreService.claimQueuedUserMessage(projectKey, conversationId, messageId);
                if (message != null) {
                    var context = new CobuildRunExecutionContext(authCtx, projectKey, conversationId, UUID.randomUUID().toString(),
                            message.conversationMode == null ? CobuildConversationMode.BUILD : message.conversationMode,
                            message.intelligenceLevel, message.uiContext, message.frontendId, false, null, null);
                    persistAndPublishUserMessage(authCtx, projectKey, conversationId, context.runId(), message.id,
                            message.message, message.uiContext, message.frontendId, context.mode(), context.intelligenceLevel(), null);
                    startTurnAsync(context, message.id, message.message, Consumers.nop());
                }
            }
            return publishPendingMessages(projectKey, authCtx.getIdentifier(), conversationId);
        }
    }

    /**
     * Under the lock so the removal cannot interleave with a claim made by a worker's cleanup or a
     * start.
     */
    public PendingMessagesUpdatedPayload removePendingUserMessage(String projectKey, String userLogin, String conversationId, String messageId) {
        try (AutoCloseableLock ignored = NamedLock.acquire(CONVERSATION_LOCK_PREFIX + conversationId)) {
            conversationRuntimeStoreService.removePendingUserMessage(projectKey, conversationId, messageId);
            return publishPendingMessages(projectKey, userLogin, conversationId);
        }
    }

    /**
     * The store applies the new order; the lock keeps it from racing with claims of the next
     * queued message.
     */
    public PendingMessagesUpdatedPayload reorderQueuedUserMessages(String projectKey, String userLogin, String conversationId, List<String> messageIds) {
        try (AutoCloseableLock ignored = NamedLock.acquire(CONVERSATION_LOCK_PREFIX + conversationId)) {
            conversationRuntimeStoreService.reorderQueuedUserMessages(projectKey, conversationId, messageIds);
            return publishPendingMessages(projectKey, userLogin, conversationId);
        }
    }

    /**
     * Cancels without a frontend id and without pulling a queued message into the composer.
     */
    public Optional<String> cancelActiveRun(String conversationId, boolean emitAbortConfirmation) {
        return cancelActiveRun(conversationId, emitAbortConfirmation, null, false);
    }

    /**
     * Removes the run first, so hasActiveRun turns false and the worker's own remove(key, value)
     * fails; that stops the cancelled worker from starting pending messages or sending a next-step
     * notification. The finally block releases pending questions, deletion confirmations and
     * permission prompts and marks the conversation done even if cancel() throws. Returns the
     * cancelled run id, or empty when nothing was running.
     */
    public Optional<String> cancelActiveRun(String conversationId,
                                            boolean emitAbortConfirmation,
                                            @Nullable String frontendId,
                                            boolean takeNextQueuedMessage) {
        try (AutoCloseableLock ignored = NamedLock.acquire(CONVERSATION_LOCK_PREFIX + conversationId)) {
            ActiveRun activeRun = activeRuns.remove(conversationId);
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
            String runId = activeRun.runId;
            logger.info("Cancelling Cobuild runtime conversationId=" + conversationId + " runId=" + runId
                    + " emitAbortConfirmation=" + emitAbortConfirmation);
            // With confirmation, steering messages go back to the queue. The message returned for
            // the composer is only taken when both a frontend id and takeNextQueuedMessage are
            // given. The abort text is appended to the model history so the next turn sees that
            // work stopped.
            if (emitAbortConfirmation) {
                PendingUserMessage composerMessage = conversationRuntimeStoreService.moveSteeringMessagesToQueue(
                        activeRun.projectKey, activeRun.conversationId, frontendId != null && takeNextQueuedMessage);
                publishPendingMessages(activeRun.projectKey, activeRun.userLogin, activeRun.conversationId);
                String abortMessage = translate(ABORTED_BY_USER_MESSAGE, getUserLanguage(activeRun.authCtx));
                conversationRuntimeStoreService.append(activeRun.projectKey, activeRun.conversationId,
                        CobuildGatewayRequestBuilder.assistantTextMessage(abortMessage));
                var abortedPayload = new CobuildBackendToFrontendPayload.RunAbortedPayload();
                abortedPayload.runId = activeRun.runId;
                abortedPayload.frontendId = frontendId;
                abortedPayload.message = abortMessage;
                abortedPayload.composerMessage = composerMessage == null ? null : composerMessage.message;
                abortedPayload.turnDurationMs = runTimingService.elapsedMs(activeRun.conversationId, activeRun.runId);
                pubSubService.publish(new CobuildStreamUpdateEvent(activeRun.projectKey, activeRun.userLogin, activeRun.conversationId,
                        abortedPayload));
            }
            runStateManager.completeRun(conversationId, runId);
            return Optional.of(runId);
        }
    }

    /**
     * Publishes an abort notice with no run id, for when no run exists; the language is looked up
     * from the login.
     */
    public void publishAbortConfirmation(String projectKey, String userLogin, String conversationId, @Nullable String frontendId) {
        var payload = new CobuildBackendToFrontendPayload.RunAbortedPayload();
        payload.runId = null;
        payload.message = translate(ABORTED_BY_USER_MESSAGE, languageDetectionService.getUserLanguageForUI(userLogin));
        payload.frontendId = frontendId;
        pubSubService.publish(new CobuildStreamUpdateEvent(projectKey, userLogin, conversationId, payload));
    }

    /**
     * Worker body of a turn, running on an executor thread. It returns early at several
     * cancellation checks, converts failures into error events, and in finally releases per-thread
     * state and, under the lock, decides whether to start the next pending message and whether to
     * notify the user.
     */
    private void runTurn(AuthCtx authCtx,
                         String userLanguage,
                         ActiveRun activeRun,
                         @Nullable UiContext uiContext,
                         String userMessage,
                         CobuildConversationMode conversationMode,
                         @Nullable String transferredConversationContext,
                         @Nullable IntelligenceLevel intelligenceLevel,
                         boolean isPublicApi) {
        logger.info("Running turn for Cobuild runtime conversationId=" + activeRun.conversationId + " runId=" + activeRun.runId);
        // Holds the id of a reasoning placeholder that has been shown but not yet ended, so the
        // error and cancel paths can close it.
        String reasoningProcessId = null;
        // completedSuccessfully allows the next pending message to start; finalReplyPublished
        // allows the next-step notification. The max-iterations path sets only the second.
        boolean completedSuccessfully = false;
        boolean finalReplyPublished = false;
        try {
            metricsService.startRun(activeRun.projectKey, activeRun.conversationId, activeRun.runId);
            // Lets the static helpers throwIfActiveRunCancelled, registerAttachment and
            // isActiveRunCancelled find this run from tool code on the same thread; it is cleared
            // in finally because pool threads are reused.
            ActiveRun.CURRENT.set(activeRun);
            // Stored on the run so cancel() can call abort() on it from another thread.
            activeRun.futureAborter = FutureAborter.init();
            var conversationKind = conversationUIStoreService.getConversationKind(activeRun.projectKey, activeRun.conversationId);
            ResolvedSystemPrompts resolvedSystemPrompts = runtimeContextService.getResolvedSystemPrompts(
                    activeRun.projectKey, conversationKind, activeRun.userLogin);
            if (isActiveRunCancelled()) {
                return;
            }
            // Clears the error flag left by an earlier failed run before any new work is reported.
            conversationUIStoreService.setConversationHasError(activeRun.authCtx, activeRun.projectKey, activeRun.conversationId, false);
            for (String quote : QUOTES.keySet()) {
                if (userMessage.trim().toLowerCase().startsWith(quote)) {
                    publishAssistantReply(activeRun, QUOTES.get(quote), false, false);
                    finalReplyPublished = true;
                    completedSuccessfully = true;
                    return;
                }
            }
            // The cast requires a DSSAuthCtx; any other context fails here and is reported through
            // the outer catch.
            CobuildCatalogService.ScopedCatalog scopedCatalog = catalogService.getScopedCatalog((DSSAuthCtx) authCtx, activeRun.projectKey);
            // Activates default and keyword-matched skills for this message and toggles the plan
            // skills before the first request.
            autoSelectSkills(scopedCatalog.skills(), activeRun, userMessage, conversationKind, conversationMode);
            var consumerConversation = consumerEnvironmentService.prepareConversation(authCtx, activeRun.projectKey, activeRun.conversationId);
            String consumerConversationContextMessage = consumerConversation.contextMessage();
            CobuildDebugUtils.sendDebugPayload(activeRun.projectKey, authCtx.getIdentifier(), activeRun.conversationId, activeRun.frontendId, () -> "Starting turn");
            // Stays AUTODETECT until iteration 0 resolves it from the user setting, stored
            // language or detection.
            CobuildLanguage requestLanguage = CobuildLanguage.AUTODETECT;
            boolean retriedAfterEmptyAssistantResponse = false;
            boolean retryEmptyAssistantResponseAtIterationLimit = false;
            // For example, an empty response at iteration 499 sets the retry flag, so the
            // condition still holds for iteration 500 and the retry happens; otherwise the loop
            // stops after iteration 499.
            for (int iteration = 0; iteration < MAX_GATEWAY_ITERATIONS
                    || (iteration == MAX_GATEWAY_ITERATIONS && retryEmptyAssistantResponseAtIterationLimit); iteration++) {
                if (isActiveRunCancelled()) {
                    return;
                }
                // The run id followed by the iteration number, for example runId "r" gives "r0",
                // "r1", so each iteration's reasoning activity has its own id.
                reasoningProcessId = activeRun.runId + iteration;
                // On the first iteration the placeholder is shown before the user turn is appended
                // and the language resolved, so the user sees activity during that work.
                if (iteration == 0) {
                    publishReasoningPlaceholder(reasoningProcessId, activeRun, userLanguage);
                    requestLanguage = appendUserTurnAndResolveLanguage(activeRun, conversationKind, uiContext,
                            consumerConversationContextMessage, transferredConversationContext, userMessage);
                }
                // Steering messages are claimed on every iteration, including the first. They are
                // persisted with the steering prompt, and the last one's intelligence level, after
                // the permission check, applies to this and later requests.
                List<PendingUserMessage> steeringMessages = conversationRuntimeStoreService.claimSteeringUserMessages(activeRun.projectKey, activeRun.conversationId);
                if (!steeringMessages.isEmpty()) {
                    publishPendingMessages(activeRun.projectKey, activeRun.userLogin, activeRun.conversationId);
                    persistSteeringMessages(activeRun, conversationKind, scopedCatalog.skills(), steeringMessages);
                    intelligenceLevel = cobuildPermissionsService.getAllowedIntelligenceLevel(
                            steeringMessages.get(steeringMessages.size() - 1).intelligenceLevel, isPublicApi);
                }
                // Iteration 0 has already shown a placeholder; this publishes another when
                // steering arrived there, and one for each later iteration.
                if (iteration > 0 || !steeringMessages.isEmpty()) {
                    publishReasoningPlaceholder(reasoningProcessId, activeRun, userLanguage);
                }
                // Re-read on each iteration because steering and compaction both re-run skill
                // auto-selection.
                List<CobuildSkill> activeSkills = conversationRuntimeStoreService.getActiveSkills(scopedCatalog.skills(), activeRun.projectKey, activeRun.conversationId);
                List<CobuildTool.CobuildToolMeta<?, ?>> activeTools = null;
                // Agent-management conversations get every catalog tool, whatever the skills or
                // mode. Other conversations get the tools of their active skills, limited in PLAN
                // mode to plan-accessible tools, then passed through the consumer environment's
                // filter.
                if (conversationKind == CobuildConversationRecord.ConversationKind.agent_management) {
                    activeTools = scopedCatalog.tools();
                } else {
                    activeTools = consumerConversation.filterTools(getActiveTools(activeSkills, scopedCatalog, conversationMode));
                }
                logger.debug("Active tools for conversation: " + activeTools.stream().map(CobuildTool.CobuildToolMeta::toolName).collect(Collectors.joining(",")));
                // Read fresh on each iteration so a plan-amendment flag set during the turn
                // reaches the next request.
                boolean isAmendPlan = conversationUIStoreService.getConversationUnsafe(activeRun.projectKey, activeRun.conversationId).isAmendPlan;
                // The whole stored message history is sent on every iteration, including tool
                // results and system corrections appended by earlier iterations.
                CobuildGatewayChatRequest request = CobuildGatewayRequestBuilder.buildRequest(authCtx,
                        activeRun.conversationId,
                        activeRun.runId,
                        conversationRuntimeStoreService.getMessages(activeRun.projectKey, activeRun.conversationId),
                        conversationKind,
                        resolvedSystemPrompts.overrideMainSystemPrompt(),
                        resolvedSystemPrompts.customSystemPrompt(),
                        activeSkills,
                        scopedCatalog.skills(),
                        activeTools,
                        requestLanguage,
                        conversationMode,
                        isAmendPlan,
                        intelligenceLevel,
                        consumerConversation.limitToSelectedItems());
                // Copy for the lambda below, which needs an effectively final variable because
                // activeTools is assigned twice.
                List<CobuildTool.CobuildToolMeta<?, ?>> finalActiveTools = activeTools;
                CobuildDebugUtils.sendDebugPayload(activeRun.projectKey, authCtx.getIdentifier(), activeRun.conversationId, activeRun.frontendId,
						() -> String.format("Sending LLM/Gateway request, activeSkills=%d activeTools=%d messagesLength=%d", activeSkills.size(), finalActiveTools.size(), JSON.log(request.messages).length()));
                logger.infoV("Running iteration for Cobuild runtime conversationId=%s, runId=%s iteration=%d", activeRun.conversationId, activeRun.runId, iteration);
                final CobuildGatewayChatResponse gatewayResponse;
                // Gateway failures are handled here rather than in the outer catch. The reasoning
                // is dismissed, a user-facing message is published with a connection-interrupted
                // text taking precedence, and an error trace is saved. The turn then ends without
                // being completed.
                try {
                    gatewayResponse = gatewayClient.chat(authCtx, activeRun.projectKey, request);
                } catch (Exception e) {
                    dismissReasoning(reasoningProcessId, activeRun);
                    publishError(activeRun, userFacingGatewayCallErrorMessage(e), ChatGatewayClient.extractGatewayErrorType(e), ChatGatewayClient.getOriginalErrorMessage(e));
                    LLMMeshTraceSpan errorSpan = ChatGatewayClient.buildCompletionQueryErrorTrace(request, e);
                    conversationRuntimeStoreService.saveTrace(activeRun.projectKey, activeRun.conversationId, activeRun.runId, activeRun.userLogin, errorSpan);
                    return;
                }
                logger.infoV("Got iteration response for Cobuild runtime conversationId=%s, runId=%s iteration=%d", activeRun.conversationId, activeRun.runId, iteration);
                CobuildDebugUtils.sendDebugPayload(activeRun.projectKey, authCtx.getIdentifier(), activeRun.conversationId, activeRun.frontendId, () ->
                        "Got LLM/Gateway response, tokensUsage="
                                + JSON.json(gatewayResponse != null ? gatewayResponse.tokensUsage : null)
                                + " creditsUsage="
                                + JSON.json(gatewayResponse != null && gatewayResponse.creditsConsumptionDetails != null
                                ? gatewayResponse.creditsConsumptionDetails.totalCredits
                                : null));
                // A cancel that happened during the call discards the response: no trace, usage or
                // tool call from it is recorded.
                if (isActiveRunCancelled()) {
                    dismissReasoning(reasoningProcessId, activeRun);
                    return;
                }
                // The reasoning is put on the trace before it is saved, so the stored trace
                // carries the model's reasoning for this call.
                CobuildTraceService.attachReasoning(gatewayResponse.trace, gatewayResponse.reasoning);
                conversationRuntimeStoreService.saveTrace(activeRun.projectKey, activeRun.conversationId, activeRun.runId, activeRun.userLogin, gatewayResponse.trace);
                publishReasoning(reasoningProcessId, activeRun, gatewayResponse.reasoning);
                // The activity has now ended, so later failure paths must not end it again.
                reasoningProcessId = null;
                // Usage is published for every response, tool-call ones included, and added to the
                // run's running total.
                CobuildConversationRecord.UsageSummary usageSummary = toUsageSummary(gatewayResponse);
                publishAssistantUsage(activeRun, usageSummary, gatewayResponse.monthlyExtraCreditsLimitConsumedRatio);
                // Tool calls take precedence over any text in the same response; their results are
                // appended and the loop asks the model again.
                if (!gatewayResponse.toolCalls.isEmpty()) {
                    logger.infoV("Handling tool calls for Cobuild runtime conversationId=%s runId=%s iteration=%d toolCalls=%d",
							activeRun.conversationId, activeRun.runId, iteration, gatewayResponse.toolCalls.size());
                    handleToolCalls(authCtx, userLanguage, activeRun, conversationMode, gatewayResponse);
                    compactConversationIfNeeded(activeRun, userLanguage, userMessage, conversationKind, conversationMode, scopedCatalog.skills(), gatewayResponse);
                    continue;
                }
                // Compaction also runs for text responses, so it is checked after every response
                // that reports token usage.
                String text = CobuildGatewayResponseUtils.extractResponseText(gatewayResponse);
                compactConversationIfNeeded(activeRun, userLanguage, userMessage, conversationKind, conversationMode, scopedCatalog.skills(), gatewayResponse);
                // A response with neither text nor tool calls is retried once per turn; a second
                // one, at any later iteration, ends the turn with an error.
                if (StringUtils.isBlank(text)) {
                    logger.trace(() -> "Cobuild runtime received no assistant text or tool calls conversationId="
                            + activeRun.conversationId + " runId=" + activeRun.runId
                            + " gatewayResponse=" + JSON.prettyLog(gatewayResponse));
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
                    // True only when this retry would otherwise be cut off by the iteration limit,
                    // for example on iteration 499.
                    retryEmptyAssistantResponseAtIterationLimit = iteration == MAX_GATEWAY_ITERATIONS - 1;
                    continue;
                }
                logger.info("Cobuild runtime completed with assistant message conversationId="
                        + activeRun.conversationId + " runId=" + activeRun.runId);
                // Text without markers becomes a single text part and finishes the turn.
                if (!hasRenderableMarkers(text)) {
                    publishAssistantReply(activeRun, text, false, false);
                    finalReplyPublished = true;
                    completedSuccessfully = true;
                    return;
                }
                // Every marker must refer to an artifact already stored on the conversation. If
                // any is missing, only a system correction is appended, not the rejected text, and
                // the loop asks again, using one iteration.
                var conversation = conversationUIStoreService.getConversationUnsafe(activeRun.projectKey, activeRun.conversationId);
                List<String> missingArtifactIds = missingArtifactIds(text, conversation.chartArtifacts, conversation.insightArtifacts);
                if (!missingArtifactIds.isEmpty()) {
                    conversationRuntimeStoreService.append(activeRun.projectKey, activeRun.conversationId,
                            CobuildGatewayRequestBuilder.systemMessage("Your previous response referenced renderable markers with no matching generated chart or captured insight snapshot: "
                                    + String.join(", ", missingArtifactIds)
                                    + ". Do not include those markers in your response. Use the rendering marker returned by the relevant tool."));
                    continue;
                }
                // Markers whose artifacts exist become chart or insight parts; the text between
                // them becomes text parts.
                List<AssistantReplyPart> parts = parseAssistantReply(text, conversation.chartArtifacts, conversation.insightArtifacts);
                publishAssistantReply(activeRun, text, parts, false, false);
                finalReplyPublished = true;
                completedSuccessfully = true;
                return;
            }
            // Reached only when the loop ends without a return, that is when every iteration went
            // to tool calls, corrections or retries.
            logger.warn("Cobuild runtime reached max iterations conversationId=" + activeRun.conversationId + " runId=" + activeRun.runId);
            String maxIterationsMessage = translate(MAX_ITERATIONS_REACHED_MESSAGE, userLanguage);
            publishAssistantReply(activeRun, maxIterationsMessage, false, false);
            finalReplyPublished = true;
        } catch (Throwable e) {
            if (isActiveRunCancelled()) {
                logger.info("Cobuild runtime cancelled conversationId=" + activeRun.conversationId + " runId=" + activeRun.runId);
                dismissReasoning(reasoningProcessId, activeRun);
                return;
            }
            logger.error("Cobuild runtime failed conversationId=" + activeRun.conversationId + " runId=" + activeRun.runId, e);
            dismissReasoning(reasoningProcessId, activeRun);
            publishError(activeRun, userFacingErrorMessage(e), ChatGatewayClient.extractGatewayErrorType(e), ChatGatewayClient.getOriginalErrorMessage(e));
        } finally {
            // Thread-local state is cleared first because the pool thread will run other turns;
            // metrics, run state and timing are closed before the locked bookkeeping.
            FutureAborter.deinit();
            ActiveRun.CURRENT.remove();
            metricsService.finishRun(activeRun.projectKey);
            runStateManager.completeRun(activeRun.conversationId, activeRun.runId);
            runTimingService.discardRun(activeRun.conversationId, activeRun.runId);
            boolean notifyReady = false;
            try (AutoCloseableLock ignored = NamedLock.acquire(CONVERSATION_LOCK_PREFIX + activeRun.conversationId)) {
                // A cancelled run marks the conversation done again only when no run is registered
                // or the registered run is this one; after a newer run has replaced it, that run's
                // state is left alone.
                if (activeRun.isCancelled() && shouldRestoreDoneAfterCancelledRun(getActiveRunId(activeRun.conversationId), activeRun.runId)) {
                    conversationUIStoreService.setConversationDone(activeRun.authCtx, activeRun.projectKey, activeRun.conversationId);
                }
                // After a failure or the iteration limit, steering messages that never reached the
                // model are moved back to the queue and the frontend is told.
                if (!completedSuccessfully && !activeRun.isCancelled()) {
                    conversationRuntimeStoreService.moveSteeringMessagesToQueue(activeRun.projectKey, activeRun.conversationId, false);
                    publishPendingMessages(activeRun.projectKey, activeRun.userLogin, activeRun.conversationId);
                }
                // Succeeds only while this run is still the registered one, so a cancelled or
                // replaced worker neither starts pending messages nor notifies.
                if (activeRuns.remove(activeRun.conversationId, activeRun)) {
                    if (completedSuccessfully) {
                        startNextPendingUserMessage(activeRun);
                    }
                    // Computed after startNextPendingUserMessage: if that started a new run, the
                    // conversation is busy again and no next-step notification is sent. The
                    // notification is sent after the lock is released.
                    notifyReady = finalReplyPublished && !activeRun.isCancelled()
                            && !activeRuns.containsKey(activeRun.conversationId);
                }
            }
            if (notifyReady) {
                CobuildRunStateUpdateNotifier.notifyFrontend(
                        new CobuildNeedsUserInputEvent(activeRun.projectKey, activeRun.userLogin, activeRun.conversationId,
                                CobuildNeedsUserInputEvent.Type.NEXT_STEP, activeRun.frontendId),
                        activeRun.userLogin);
            }
        }
    }

    /**
     * Called from the worker's cleanup, under the lock, after a successful run. A steering message
     * wins over the queue and becomes the new turn's message; the remaining steering messages are
     * claimed by that turn's first iteration. When a queued message is used instead, all steering
     * messages are persisted first under the previous run's id, and failures there are only
     * logged. The new turn reuses the previous run's auth context object.
     */
    private void startNextPendingUserMessage(ActiveRun previousRun) {
        PendingUserMessage message = conversationRuntimeStoreService.claimNextSteeringUserMessage(
                previousRun.projectKey, previousRun.conversationId);
        boolean messageWasSteering = message != null;
        if (message == null) {
            message = conversationRuntimeStoreService.claimNextQueuedUserMessage(previousRun.projectKey, previousRun.conversationId);
            if (message == null) {
                return;
            }
        }
        List<PendingUserMessage> steeringMessages = messageWasSteering ? List.of()
                : conversationRuntimeStoreService.claimSteeringUserMessages(previousRun.projectKey, previousRun.conversationId);
        publishPendingMessages(previousRun.projectKey, previousRun.userLogin, previousRun.conversationId);
        if (!steeringMessages.isEmpty()) {
            var scopedCatalog = catalogService.getScopedCatalog((DSSAuthCtx) previousRun.authCtx, previousRun.projectKey);
            try {
                var conversationKind = conversationUIStoreService.getConversationKind(previousRun.projectKey, previousRun.conversationId);
                persistSteeringMessages(previousRun, conversationKind, scopedCatalog.skills(), steeringMessages);
            } catch (Exception e) {
                logger.warn("Failed to persist steering messages conversationId=" + previousRun.conversationId, e);
            }
        }
        // A message without its own mode continues in the previous run's mode.
        CobuildConversationMode mode = message.conversationMode == null ? previousRun.mode : message.conversationMode;
        var context = new CobuildRunExecutionContext(previousRun.authCtx, previousRun.projectKey, previousRun.conversationId,
                UUID.randomUUID().toString(), mode, message.intelligenceLevel,
                message.uiContext, message.frontendId, false, null, null);
        persistAndPublishUserMessage(previousRun.authCtx, previousRun.projectKey, previousRun.conversationId,
                context.runId(), message.id, message.message, message.uiContext, message.frontendId, context.mode(),
                context.intelligenceLevel(), null);
        startTurnAsync(context, message.id, message.message, Consumers.nop());
    }

    /**
     * Appends the steering prompt once, then for each message: persists and echoes it under the
     * current run id, auto-selects skills for its text, and appends its UI context and the user
     * message to the model history. The run's mode is used and the intelligence level is not
     * recorded on these events.
     */
    private void persistSteeringMessages(ActiveRun activeRun,
                                         CobuildConversationRecord.ConversationKind conversationKind,
                                         List<CobuildSkill> availableSkills,
                                         List<PendingUserMessage> steeringMessages) throws Exception {
        conversationRuntimeStoreService.append(activeRun.projectKey, activeRun.conversationId,
                CobuildGatewayRequestBuilder.systemMessage(STEERING_MESSAGES_PROMPT));
        for (PendingUserMessage steeringMessage : steeringMessages) {
            persistAndPublishUserMessage(activeRun.authCtx, activeRun.projectKey, activeRun.conversationId,
                    activeRun.runId, steeringMessage.id, steeringMessage.message, steeringMessage.uiContext,
                    steeringMessage.frontendId, activeRun.mode, null, null);
            autoSelectSkills(availableSkills, activeRun, steeringMessage.message, conversationKind, activeRun.mode);
            conversationRuntimeStoreService.appendAll(activeRun.projectKey, activeRun.conversationId, List.of(
                    CobuildGatewayRequestBuilder.uiContextMessage(steeringMessage.uiContext),
                    CobuildGatewayRequestBuilder.userMessage(steeringMessage.message, steeringMessage.id, activeRun.runId)
            ));
        }
    }

    /**
     * Returns the same payload it publishes, so request handlers can answer with exactly the state
     * sent to the stream.
     */
    private PendingMessagesUpdatedPayload publishPendingMessages(String projectKey, String userLogin, String conversationId) {
        var payload = getPendingMessages(projectKey, conversationId);
        pubSubService.publish(new CobuildStreamUpdateEvent(projectKey, userLogin, conversationId, payload));
        return payload;
    }

    /**
     * Both lists come straight from the conversation's runtime state, queued and steering messages
     * side by side.
     */
    public PendingMessagesUpdatedPayload getPendingMessages(String projectKey, String conversationId) {
        var conversation = conversationRuntimeStoreService.getConversationState(projectKey, conversationId);
        var payload = new PendingMessagesUpdatedPayload();
        payload.queuedMessages = conversation.queuedUserMessages;
        payload.steeringMessages = conversation.steeringUserMessages;
        return payload;
    }

    /**
     * Records the user message as a UI event, then echoes it on the stream. A failure to persist
     * is only logged, so the echo is still published and the message still shows in the open
     * session.
     */
    private void persistAndPublishUserMessage(AuthCtx authCtx,
                                              String projectKey,
                                              String conversationId,
                                              String runId,
                                              String userMessageId,
                                              String message,
                                              @Nullable UiContext uiContext,
                                              @Nullable String frontendId,
                                              CobuildConversationMode mode,
                                              @Nullable IntelligenceLevel intelligenceLevel,
                                              @Nullable CobuildConsumerEnvironmentSelection consumerEnvironmentSelection) {
        var payload = new CobuildFrontendPayload.UserMessagePayload();
        payload.runId = runId;
        payload.messageId = userMessageId;
        payload.message = message;
        payload.uiContext = uiContext;
        payload.frontendId = frontendId;
        payload.conversationMode = mode;
        payload.intelligenceLevel = intelligenceLevel;
        payload.consumerEnvironmentSelection = consumerEnvironmentSelection;
        Long elapsedMs = runTimingService.elapsedMs(conversationId, runId);
        try {
            CobuildConversationRecord.Event.UserMessageEvent event = new CobuildConversationRecord.Event.UserMessageEvent(payload);
            event.turnDurationMs = elapsedMs;
            conversationUIStoreService.appendEvent(projectKey, conversationId, authCtx, event, null, consumerEnvironmentSelection);
        } catch (Exception e) {
            logger.warn("Failed to persist Cobuild user message", e);
        }
        var echoPayload = new CobuildBackendToFrontendPayload.UserMessageEchoPayload();
        echoPayload.messageId = userMessageId;
        echoPayload.message = message;
        echoPayload.runId = runId;
        echoPayload.frontendId = frontendId;
        echoPayload.turnDurationMs = elapsedMs;
        pubSubService.publish(new CobuildStreamUpdateEvent(projectKey, authCtx.getIdentifier(), conversationId, echoPayload));
    }

    /**
     * Keeps the tools enabled by the active skills; in PLAN mode only those for which
     * isAccessibleInPlanMode is true remain, while BUILD keeps them all.
     */
    private List<CobuildTool.CobuildToolMeta<?, ?>> getActiveTools(List<CobuildSkill> activeSkills,
                                                                   CobuildCatalogService.ScopedCatalog scopedCatalog,
                                                                   CobuildConversationMode conversationMode) {
        return skillService.filterTools(activeSkills, scopedCatalog.tools()).stream()
                .filter(tool -> conversationMode == CobuildConversationMode.BUILD
                        || CobuildToolExecutionService.isAccessibleInPlanMode(tool))
                .toList();
    }

    /**
     * Resolves the turn's language and appends the user turn to the model history. An explicit
     * per-user language always wins. With AUTODETECT, a language stored on the conversation is
     * reused; failing that, and only on an empty history, a high-confidence detection that maps to
     * a known language is used and stored.
     */
    private CobuildLanguage appendUserTurnAndResolveLanguage(ActiveRun activeRun,
                                                             CobuildConversationRecord.ConversationKind conversationKind,
                                                             @Nullable UiContext uiContext,
                                                             @Nullable String environmentContextMessage,
                                                             @Nullable String transferredConversationContext,
                                                             String userMessage) {
        CobuildRuntimeConversation conversationState = conversationRuntimeStoreService.getConversationState(activeRun.projectKey, activeRun.conversationId);
        // Captured before anything is appended, so it still reflects the state at the start of
        // this turn when it decides on title inference below.
        boolean isFirstUserMessage = conversationState.messages.isEmpty();
        CobuildLanguage storedConversationLanguage = conversationState.baseLanguage;
        // Resolve the language used for this user turn. The per-user CobuildLanguage setting
        // (getCobuildLanguageForUser) always takes precedence: an explicit language chosen in the
        // user profile wins over anything else. Only when it is AUTODETECT is the stored
        // conversation language reused, or detected from the first message.
        CobuildLanguage userSettingLanguage = userSettingsService.getCobuildLanguageForUser(activeRun.userLogin);
        CobuildLanguage requestLanguage = userSettingLanguage;
        if (userSettingLanguage.isAutodetect()) {
            if (storedConversationLanguage != null) {
                requestLanguage = storedConversationLanguage;
            } else if (conversationState.messages.isEmpty()) {
                DetectionResult detection = languageDetectionService.detectLanguage(activeRun.authCtx, activeRun.projectKey, userMessage);
                if (detection.hasHighConfidence() && detection.detectedLanguage() != null) {
                    CobuildLanguage detectedLanguage = CobuildLanguage.fromPromptLanguageName(detection.detectedLanguage());
                    if (detectedLanguage != null) {
                        storedConversationLanguage = detectedLanguage;
                        requestLanguage = detectedLanguage;
                    }
                }
            }
        }
        // A blank message, as in plan execution and retry, appends nothing and so also does not
        // store a detected language.
        if (StringUtils.isNotBlank(userMessage)) {
            List<CobuildGatewayChatRequest.Message> newMessages = new ArrayList<>();
            // Consumer conversations get the environment context only when it is not blank; other
            // kinds always get a UI context message, even when the UI context is null.
            if (conversationKind == CobuildConversationRecord.ConversationKind.consumer) {
                if (StringUtils.isNotBlank(environmentContextMessage)) {
                    newMessages.add(CobuildGatewayRequestBuilder.environmentContextMessage(environmentContextMessage));
                }
            } else {
                newMessages.add(CobuildGatewayRequestBuilder.uiContextMessage(uiContext));
            }
            // Normal conversations given transferred context get an instruction and then that
            // context as a user message, both before the actual message.
            if (conversationKind == CobuildConversationRecord.ConversationKind.normal && StringUtils.isNotBlank(transferredConversationContext)) {
                newMessages.add(CobuildGatewayRequestBuilder.transferredConversationInstructionMessage());
                newMessages.add(CobuildGatewayRequestBuilder.userMessage(transferredConversationContext));
            }
            newMessages.add(CobuildGatewayRequestBuilder.userMessage(userMessage, activeRun.userMessageId, activeRun.runId));
            conversationRuntimeStoreService.appendUserTurnAndSetBaseLanguage(activeRun.projectKey, activeRun.conversationId,
                    newMessages, storedConversationLanguage);
        }
        // Title inference runs on the executor at the same time as the turn, with the language
        // chosen for this turn.
        if (isFirstUserMessage) {
            CobuildLanguage finalRequestLanguage = requestLanguage;
            executor.submit(() -> {
                inferAndPersistConversationTitle(activeRun, userMessage, finalRequestLanguage);
            });
        }
        return requestLanguage;
    }

    /**
     * An inferred title is applied only while the conversation still has a blank title, so a title
     * the user has set is kept; rename failures are logged.
     */
    private void inferAndPersistConversationTitle(ActiveRun activeRun, String userMessage, CobuildLanguage requestLanguage) {
        String title = conversationTitleService.inferTitle(activeRun.authCtx, activeRun.projectKey, userMessage, requestLanguage);
        if (StringUtils.isBlank(title)) {
            return;
        }
        try {
            CobuildConversationRecord uiConversation = conversationUIStoreService.getConversationUnsafe(activeRun.projectKey, activeRun.conversationId);
            if (StringUtils.isBlank(uiConversation.title)) {
                conversationUIStoreService.renameConversation(activeRun.authCtx, activeRun.projectKey, activeRun.conversationId, title);
            }
        } catch (Exception e) {
            logger.warn("Failed to persist inferred Cobuild conversation title conversationId=" + activeRun.conversationId, e);
        }
    }

    /**
     * Activates default and keyword-matched skills not yet active, then sets the plan skills.
     * Skills activated earlier are left on here; only the two plan skills can be turned off.
     */
    private void autoSelectSkills(
            List<CobuildSkill> allSkills,
            ActiveRun activeRun,
            String userMessage,
            CobuildConversationRecord.ConversationKind conversationKind,
            CobuildConversationMode conversationMode
    ) throws Exception {
        final List<String> activeSkillNames = conversationRuntimeStoreService.getActiveSkillNames(activeRun.projectKey, activeRun.conversationId);
        List<String> skillsToActivate = findSkillsToActivate(userMessage, allSkills, activeSkillNames, conversationKind);
        for (String skillToActivate : skillsToActivate) {
            conversationRuntimeStoreService.activateSkill(activeRun.projectKey, activeRun.conversationId, skillToActivate);
        }
        autoSelectPlanSkills(activeRun.authCtx, conversationMode, activeRun.projectKey, activeRun.conversationId);
    }

    /**
     * plan-building is on exactly in PLAN mode. plan-execution is on only in BUILD mode while the
     * current plan is ACTIVE. For example, BUILD with no plan, or with a plan in any other status,
     * turns both off.
     */
    private void autoSelectPlanSkills(
            AuthCtx authCtx,
            CobuildConversationMode mode,
            String projectKey,
            String conversationId) throws Exception {
        var planStatus = planStoreService.getCurrentPlan(authCtx, projectKey, conversationId)
                .map(plan-> plan.status).orElse(null);
        var isPlanBuilding = mode == CobuildConversationMode.PLAN;
        var isPlanExecution = mode == CobuildConversationMode.BUILD && planStatus == CobuildPlan.PlanStatus.ACTIVE;
        conversationRuntimeStoreService.toggleSkill(projectKey, conversationId, "plan-building", isPlanBuilding);
        conversationRuntimeStoreService.toggleSkill(projectKey, conversationId, "plan-execution", isPlanExecution);
    }

    /**
     * Runs the response's tool calls one after another. The assistant tool-call message comes
     * first and one tool message per call follows; all are appended together at the end so the
     * history holds calls and results as a group. A cancel between calls returns before that
     * append, although the UI events already written stay. A tool exception marks the span failed,
     * saves it and propagates to runTurn's catch.
     */
    private void handleToolCalls(AuthCtx authCtx,
                                 String userLanguage,
                                 ActiveRun activeRun,
                                 CobuildConversationMode conversationMode,
                                 CobuildGatewayChatResponse response) throws Exception {
        if (isActiveRunCancelled()) {
            return;
        }
        List<CobuildGatewayChatRequest.Message> outputMessages = new ArrayList<>();
        outputMessages.add(buildToolCallAssistantMessage(response));
        for (CobuildGatewayToolCall toolCall : response.toolCalls) {
            if (isActiveRunCancelled()) {
                return;
            }
            // The payload's request id is reused as the tool message's call id, so a call with a
            // blank gateway id still gets matching ids on both sides.
            CobuildBackendToFrontendPayload.ToolCallPayload toolCallPayload = toToolCallPayload(activeRun.runId, toolCall, activeRun.frontendId);
            persistEvent(activeRun, toToolCallEvent(toolCallPayload, joinReasoning(response.reasoning)));
            var executionContext = new CobuildTool.ToolExecutionContext((DSSAuthCtx) authCtx, userLanguage, activeRun.projectKey,
                    activeRun.projectKey,
                    activeRun.conversationId, activeRun.runId, toolCall.id, activeRun.frontendId, conversationMode);
            LLMMeshTraceSpan toolSpan = CobuildTraceService.startToolCallSpan(toolCall);
            metricsService.startToolCall(activeRun.projectKey, toolCallPayload.requestId, toolCallPayload.tool);
            CobuildFrontendToBackendPayload.ToolResultPayload toolResultPayload;
            try {
                toolResultPayload = toolExecutionService.execute(executionContext, toolCallPayload);
                CobuildTraceService.completeToolCallSpanSuccess(toolSpan, toolResultPayload);
            } catch (Exception e) {
                CobuildTraceService.completeToolCallSpanFailure(toolSpan, e);
                throw e;
            } finally {
                metricsService.finishToolCall(activeRun.projectKey);
                toolSpan.close();
                conversationRuntimeStoreService.saveTrace(activeRun.projectKey, activeRun.conversationId, activeRun.runId,
                        activeRun.userLogin, toolSpan);
            }
            // A cancel during the tool leaves its result out of the events and the history.
            if (isActiveRunCancelled()) {
                return;
            }
            persistEvent(activeRun, new CobuildConversationRecord.Event.ToolResultEvent(toolResultPayload));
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
     * Rebuilds the model's tool-call message with empty text content and a new tool-call object
     * per call, each carrying the original id, name and arguments.
     */
    public static CobuildGatewayChatRequest.Message buildToolCallAssistantMessage(CobuildGatewayChatResponse response) {
        CobuildGatewayChatRequest.Message assistantToolCallMessage = new CobuildGatewayChatRequest.Message();
        assistantToolCallMessage.role = RuntimeMessageRole.assistant;
        assistantToolCallMessage.content = JSON.toJsonElement("");
        for (CobuildGatewayToolCall toolCall : response.toolCalls) {
            assistantToolCallMessage.toolCalls.add(new CobuildGatewayToolCall(toolCall.id, toolCall.name, toolCall.args));
        }
        return assistantToolCallMessage;
    }

    /**
     * Every call event from one response carries the same joined reasoning of that response.
     */
    public static CobuildConversationRecord.Event.ToolCallEvent toToolCallEvent(CobuildBackendToFrontendPayload.ToolCallPayload payload, String reasoning) {
        var result = new CobuildConversationRecord.Event.ToolCallEvent(payload);
        result.reasoning = reasoning;
        return result;
    }

    /**
     * A blank call id is replaced by a random UUID and missing arguments by an empty JSON object.
     * The payload's own reasoning stays empty; reasoning goes on the event.
     */
    public static CobuildBackendToFrontendPayload.ToolCallPayload toToolCallPayload(String runId, CobuildGatewayToolCall toolCall, @Nullable String frontendId) {
        var payload = new CobuildBackendToFrontendPayload.ToolCallPayload();
        payload.runId = runId;
        payload.requestId = StringUtils.isBlank(toolCall.id) ? UUID.randomUUID().toString() : toolCall.id;
        payload.frontendId = frontendId;
        payload.tool = toolCall.name;
        payload.parameters = toolCall.args != null ? toolCall.args : new JsonObject();
        payload.reasoning = "";
        return payload;
    }

    /**
     * Maps the result's ok flag to a "success" or "error" status and serializes the whole result
     * payload as the message content.
     */
    private CobuildGatewayChatRequest.Message toolResultMessage(CobuildFrontendToBackendPayload.ToolResultPayload toolResultPayload) {
        CobuildGatewayChatRequest.Message message = new CobuildGatewayChatRequest.Message();
        message.role = RuntimeMessageRole.tool;
        message.toolCallId = toolResultPayload.requestId;
        message.name = toolResultPayload.tool;
        message.status = toolResultPayload.ok ? "success" : "error";
        message.content = JSON.toJsonElement(CobuildGatewayToolResultSerializer.serialize(toolResultPayload));
        return message;
    }

    /**
     * Nothing is sent when the tool reported no updated objects; otherwise the notice goes through
     * the run-state notifier rather than the pub/sub stream.
     */
    private void notifyObjectsUpdated(ActiveRun activeRun, CobuildFrontendToBackendPayload.ToolResultPayload toolResultPayload) {
        if (toolResultPayload.updatedObjects == null || toolResultPayload.updatedObjects.isEmpty()) {
            return;
        }
        var eventPayload = new CobuildBackendToFrontendPayload.ObjectsUpdatedNotificationPayload(toolResultPayload.updatedObjects);
        eventPayload.frontendId = activeRun.frontendId;
        CobuildStreamUpdateEvent event = new CobuildStreamUpdateEvent(activeRun.projectKey, activeRun.userLogin,
                activeRun.conversationId, eventPayload);
        CobuildRunStateUpdateNotifier.notifyFrontend(event, activeRun.userLogin);
    }

    /**
     * Only successful results of the two navigation tools with a JSON object result are
     * considered. A result without a string navigateStateName is logged and ignored.
     * navigateStateParams is passed on only when it is a JSON object.
     */
    private void notifyNavigation(ActiveRun activeRun, CobuildFrontendToBackendPayload.ToolResultPayload toolResultPayload) {
        if (!toolResultPayload.ok
                || (!NAVIGATE_TO_PAGE_TOOL.equals(toolResultPayload.tool) && !"am_navigate_to_page".equals(toolResultPayload.tool))
                || toolResultPayload.result == null
                || !toolResultPayload.result.isJsonObject()) {
            return;
        }

        JsonObject result = toolResultPayload.result.getAsJsonObject();
        if (!result.has("navigateStateName")
                || !result.get("navigateStateName").isJsonPrimitive()
                || !result.get("navigateStateName").getAsJsonPrimitive().isString()) {
            logger.warn("Ignoring Cobuild navigate_to_page tool result without navigateStateName"
                    + " conversationId=" + activeRun.conversationId
                    + " runId=" + activeRun.runId
                    + " requestId=" + toolResultPayload.requestId);
            return;
        }

        var payload = new NavigatePayload();
        payload.stateName = result.get("navigateStateName").getAsString();
        if (result.has("navigateStateParams") && result.get("navigateStateParams").isJsonObject()) {
            payload.stateParams = result.getAsJsonObject("navigateStateParams");
        }
        payload.frontendId = activeRun.frontendId;
        pubSubService.publish(new CobuildStreamUpdateEvent(activeRun.projectKey, activeRun.userLogin, activeRun.conversationId, payload));
    }

    /**
     * Skipped when the response reports no token usage. Otherwise the compaction service decides
     * from the input token count. When it compacts, skill auto-selection runs again for the turn's
     * original message, so default and keyword skills not active afterwards are activated again.
     */
    private void compactConversationIfNeeded(
            ActiveRun activeRun,
            String userLanguage,
            String userMessage,
            CobuildConversationRecord.ConversationKind conversationKind,
            CobuildConversationMode conversationMode,
            List<CobuildSkill> allSkills,
            CobuildGatewayChatResponse response
    ) throws Exception {
        if (response.tokensUsage == null) {
            return;
        }
        boolean compacted = conversationCompactionService.compactConversationIfNeeded(
                activeRun.authCtx,
                userLanguage,
                activeRun.projectKey,
                activeRun.conversationId,
                activeRun.runId,
                response.tokensUsage.inputTokens);
        if (compacted) {
            autoSelectSkills(allSkills, activeRun, userMessage, conversationKind, conversationMode);
        }
    }

    /**
     * Writes a tool call or tool result event to the conversation's UI record for the active run's
     * user.
     */
    private void persistEvent(ActiveRun activeRun, CobuildConversationRecord.Event event) throws Exception {
        conversationUIStoreService.appendEvent(activeRun.projectKey, activeRun.conversationId, activeRun.authCtx, event, null);
    }

    /**
     * Ends the reasoning activity. When the run is cancelled it ends without content, so no late
     * reasoning is shown after an abort.
     */
    private void publishReasoning(String processId, ActiveRun activeRun, @Nullable List<String> reasoningResult) {
        Activity activity = isActiveRunCancelled() ? new ActivityEnded(processId) : ActivityEnded.from(processId, reasoningResult);
        var payload = new CobuildBackendToFrontendPayload.AssistantActivityPayload(activeRun.runId, activity);
        payload.frontendId = activeRun.frontendId;
        pubSubService.publish(new CobuildStreamUpdateEvent(activeRun.projectKey, activeRun.userLogin, activeRun.conversationId, payload));
    }

    /**
     * A null id means no placeholder is open, so nothing is sent.
     */
    private void dismissReasoning(@Nullable String reasoningProcessId, ActiveRun activeRun) {
        if (reasoningProcessId != null) {
            publishReasoning(reasoningProcessId, activeRun, null);
        }
    }

    /**
     * Shows a random placeholder phrase in the user's language; it is skipped once the run is
     * cancelled.
     */
    private void publishReasoningPlaceholder(String processId, ActiveRun activeRun, String userLanguage) {
        if (isActiveRunCancelled()) {
            return;
        }
        Activity activity = new ActivityStarted(processId, ReasoningPayload.getRandomReasoningPlaceholder(userLanguage, translationService));
        var payload = new CobuildBackendToFrontendPayload.AssistantActivityPayload(activeRun.runId, activity);
        payload.frontendId = activeRun.frontendId;
        pubSubService.publish(new CobuildStreamUpdateEvent(activeRun.projectKey, activeRun.userLogin, activeRun.conversationId, payload));
    }

    /**
     * The aggregated total is computed only when this response produced a usage summary; otherwise
     * both fields are null.
     */
    private void publishAssistantUsage(ActiveRun activeRun, CobuildConversationRecord.@Nullable UsageSummary usageSummary, @Nullable Double monthlyExtraCreditsLimitConsumedRatio) {
        var payload = new CobuildBackendToFrontendPayload.AssistantUsagePayload();
        payload.runId = activeRun.runId;
        payload.frontendId = activeRun.frontendId;
        payload.usage = usageSummary;
        payload.aggregatedUsage = usageSummary == null ? null : updateAggregatedUsage(activeRun, usageSummary);
        payload.monthlyExtraCreditsLimitConsumedRatio = monthlyExtraCreditsLimitConsumedRatio;
        pubSubService.publish(new CobuildStreamUpdateEvent(activeRun.projectKey, activeRun.userLogin, activeRun.conversationId, payload));
    }

    /**
     * On the first usage of a run the total is seeded from the conversation's persisted aggregate,
     * or from an empty summary when none exists or loading fails. Each summary is then added into
     * it. The payload gets a separate UsageSummary object built from the total.
     */
    private UsageSummary updateAggregatedUsage(ActiveRun activeRun, CobuildConversationRecord.UsageSummary usageSummary) {
        if (activeRun.aggregatedUsage == null) {
            try {
                CobuildConversationRecord conversation = conversationUIStoreService.getConversationUnsafe(activeRun.projectKey,
                        activeRun.conversationId);
                activeRun.aggregatedUsage = conversation != null && conversation.aggregatedUsage != null
                        ? new UsageSummary(conversation.aggregatedUsage)
                        : new UsageSummary();
            } catch (Exception e) {
                logger.warn("Failed to load Cobuild aggregated usage before publishing usage event", e);
                activeRun.aggregatedUsage = new UsageSummary();
            }
        }
        activeRun.aggregatedUsage.add(usageSummary);
        return new UsageSummary(activeRun.aggregatedUsage);
    }

    /**
     * Wraps plain text as a single text part.
     */
    private void publishAssistantReply(ActiveRun activeRun, String replyText, boolean allowWhenCancelled, boolean isIntermediateReply) {
        publishAssistantReply(activeRun, replyText, List.of(new AssistantReplyPart(replyText)), allowWhenCancelled, isIntermediateReply);
    }

    /**
     * An empty part list publishes nothing, not even the done flag. The conversation is marked
     * done before the cancel check, so a reply that is suppressed still clears the running state.
     * The full text, markers included, is appended once to the model history. The attachments are
     * taken once and go on the final message. For example, [text "A", chart] gives message "A",
     * then the chart, then an empty final message carrying the attachments.
     */
    private void publishAssistantReply(ActiveRun activeRun, String replyText, List<AssistantReplyPart> parts, boolean allowWhenCancelled, boolean isIntermediateReply) {
        if (parts.isEmpty()) return;

        boolean isCancelled = isActiveRunCancelled();
        conversationUIStoreService.setConversationDone(activeRun.authCtx, activeRun.projectKey, activeRun.conversationId);
        if (!allowWhenCancelled && isCancelled) {
            return;
        }
        if (StringUtils.isNotBlank(replyText)) {
            conversationRuntimeStoreService.append(activeRun.projectKey, activeRun.conversationId, CobuildGatewayRequestBuilder.assistantTextMessage(replyText));
        }

        List<Attachment> attachments = activeRun.takeAttachments();

        for (int i = 0; i < parts.size(); i++) {
            AssistantReplyPart part = parts.get(i);
            boolean isFinalMessage = !isIntermediateReply && i == parts.size() - 1;

            if (StringUtils.isNotBlank(part.text())) {
                var payload = assistantMessagePayload(activeRun, part.text(), isCancelled, isFinalMessage);
                if (isFinalMessage && !attachments.isEmpty()) {
                    payload.attachments = attachments;
                }
                pubSubService.publish(new CobuildStreamUpdateEvent(activeRun.projectKey, activeRun.userLogin, activeRun.conversationId, payload));
            } else if (part.renderable() != null) {
                CobuildBackendToFrontendPayload renderable = part.renderable();
                renderable.frontendId = activeRun.frontendId;
                pubSubService.publish(new CobuildStreamUpdateEvent(activeRun.projectKey, activeRun.userLogin, activeRun.conversationId, renderable));
                if (isFinalMessage) {
                    var payload = assistantMessagePayload(activeRun, "", isCancelled, true);
                    if (!attachments.isEmpty()) {
                        payload.attachments = attachments;
                    }
                    pubSubService.publish(new CobuildStreamUpdateEvent(activeRun.projectKey, activeRun.userLogin, activeRun.conversationId, payload));
                }
            } else if (isFinalMessage) {
                var payload = assistantMessagePayload(activeRun, "", isCancelled, true);
                if (!attachments.isEmpty()) {
                    payload.attachments = attachments;
                }
                pubSubService.publish(new CobuildStreamUpdateEvent(activeRun.projectKey, activeRun.userLogin, activeRun.conversationId, payload));
            }
        }
    }

    /**
     * Builds one assistant message event; isPostCancellation marks text published after a cancel,
     * and the turn duration comes from the timing service.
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
     * One reply segment; the parser fills either the text or the renderable payload, never both.
     */
    record AssistantReplyPart(@Nullable String text, @Nullable CobuildBackendToFrontendPayload renderable) {
        AssistantReplyPart(String text) {
            this(text, null);
        }
    }

    /**
     * Splits text at markers. For example, "Intro <!-- dss-chart:c1 --> end" with c1 stored gives
     * [text "Intro ", chart c1, text " end"]. Blank segments are dropped. Markers whose id is not
     * stored, or charts lacking required fields, produce no part and their text disappears.
     */
    static List<AssistantReplyPart> parseAssistantReply(String text,
                                                         @Nullable Map<String, JsonObject> chartArtifacts,
                                                         @Nullable Map<String, JsonObject> insightArtifacts) {
        List<AssistantReplyPart> parts = new ArrayList<>();
        Matcher matcher = RENDERABLE_MARKER_PATTERN.matcher(text);
        int offset = 0;
        while (matcher.find()) {
            String content = text.substring(offset, matcher.start());
            if (StringUtils.isNotBlank(content)) {
                parts.add(new AssistantReplyPart(content));
            }
            boolean isChart = "chart".equals(matcher.group(1));
            Map<String, JsonObject> artifacts = isChart ? chartArtifacts : insightArtifacts;
            JsonObject artifact = artifacts == null ? null : artifacts.get(matcher.group(2));
            if (artifact != null) {
                CobuildBackendToFrontendPayload payload = isChart ? chartPayload(matcher.group(2), chartArtifacts)
                        : new InsightPayload(artifact);
                if (payload != null) {
                    parts.add(new AssistantReplyPart(null, payload));
                }
            }
            offset = matcher.end();
        }
        String content = text.substring(offset);
        if (StringUtils.isNotBlank(content)) {
            parts.add(new AssistantReplyPart(content));
        }
        return parts;
    }

    /**
     * Builds a chart payload only when the stored content has both chartDef and pivotResponse
     * objects; optional fields are read when present and otherwise stay null. An engineType that
     * is not a ChartsEngine constant name makes valueOf throw IllegalArgumentException.
     */
    private static CobuildBackendToFrontendPayload.@Nullable ChartPayload chartPayload(String chatChartId,
                                                                                       @Nullable Map<String, JsonObject> chartArtifacts) {
        JsonObject content = chartArtifacts == null ? null : chartArtifacts.get(chatChartId);
        if (content == null) {
            return null;
        }
        JsonObject chartDef = content.getAsJsonObject("chartDef");
        JsonObject pivotResponse = content.getAsJsonObject("pivotResponse");
        if (chartDef == null || pivotResponse == null) {
            return null;
        }
        return new ChartPayload(
                chatChartId,
                chartDef,
                content.has("originalChartDef") && content.get("originalChartDef").isJsonObject()
                        ? content.getAsJsonObject("originalChartDef") : null,
                pivotResponse,
                content.has("savableChart") ? content.get("savableChart").getAsBoolean() : null,
                content.has("engineType") ? SerializedShakerScript.ChartsEngine.valueOf(content.get("engineType").getAsString()) : null,
                content.has("sqlQuery") ? content.get("sqlQuery").getAsString() : null,
                content.has("datasetName") ? content.get("datasetName").getAsString() : null,
                content.has("usableColumns")
                        ? JSON.gson().fromJson(content.get("usableColumns"), new TypeToken<List<ColumnSummary.UsableColumn>>() {}.getType())
                        : null,
                content.has("chartFields")
                        ? JSON.gson().fromJson(content.get("chartFields"), new TypeToken<List<CobuildBackendToFrontendPayload.ChartField>>() {}.getType())
                        : null);
    }

    /**
     * True when the text contains at least one chart or insight marker.
     */
    private static boolean hasRenderableMarkers(String text) {
        return RENDERABLE_MARKER_PATTERN.matcher(text).find();
    }

    /**
     * Returns the "kind:id" of each marker whose artifact is missing, without repeats and in order
     * of first appearance. A null map counts every marker of that kind as missing. For example,
     * markers chart c1 twice and insight i9, with neither stored, give ["chart:c1", "insight:i9"].
     */
    static List<String> missingArtifactIds(String text,
                                           @Nullable Map<String, JsonObject> chartArtifacts,
                                           @Nullable Map<String, JsonObject> insightArtifacts) {
        return RENDERABLE_MARKER_PATTERN.matcher(text).results()
                .filter(match -> {
                    Map<String, JsonObject> artifacts = "chart".equals(match.group(1))
                            ? chartArtifacts : insightArtifacts;
                    return artifacts == null || !artifacts.containsKey(match.group(2));
                })
                .map(match -> match.group(1) + ":" + match.group(2))
                .distinct()
                .toList();
    }

    private void publishError(ActiveRun activeRun, @Nullable String message) {
        publishError(activeRun, message, null);
    }

    private void publishError(ActiveRun activeRun, @Nullable String message, @Nullable String errorType) {
        publishError(activeRun, message, errorType, null);
    }

    /**
     * Does nothing for a cancelled run. A blank message becomes a generic text and a blank
     * original message becomes null. The conversation is flagged as having an error before the
     * event is sent.
     */
    private void publishError(ActiveRun activeRun, @Nullable String message, @Nullable String errorType, @Nullable String originalErrorMessage) {
        if (isActiveRunCancelled()) {
            return;
        }
        var payload = new CobuildBackendToFrontendPayload.ErrorPayload();
        payload.runId = activeRun.runId;
        payload.frontendId = activeRun.frontendId;
        payload.message = StringUtils.defaultIfBlank(message, "Unknown Cobuild runtime error");
        payload.errorType = errorType;
        payload.originalErrorMessage = StringUtils.trimToNull(originalErrorMessage);
        payload.turnDurationMs = runTimingService.elapsedMs(activeRun.conversationId, activeRun.runId);
        conversationUIStoreService.setConversationHasError(activeRun.authCtx, activeRun.projectKey, activeRun.conversationId, true);
        pubSubService.publish(new CobuildStreamUpdateEvent(activeRun.projectKey, activeRun.userLogin, activeRun.conversationId, payload));
    }

    /**
     * Uses the gateway's user-facing text for a recognized error type first, then an API error's
     * message or detailed message, and finally the exception message with its causes.
     */
    private static String userFacingErrorMessage(Throwable exception) {
        String gatewayErrorMessage = ChatGatewayClient.getUserFacingGatewayErrorMessage(ChatGatewayClient.extractGatewayErrorType(exception));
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
     * A SocketException anywhere in the cause chain gives a fixed connection-interrupted text. A
     * BYO credit-check UnauthorizedException returns its own message. Everything else falls back
     * to userFacingErrorMessage.
     */
    static String userFacingGatewayCallErrorMessage(Throwable exception) {
        for (Throwable current = exception; current != null; current = current.getCause()) {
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
     * Trims and joins the non-blank entries with a blank line between them; for example ["  a ",
     * "", "b"] gives "a\n\nb", and null gives "".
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

    /**
     * Looks up the key in the given language, falling back to the English default text.
     */
    private String translate(TranslatableString value, String userLanguage) {
        return translationService.translateNoContext(userLanguage, value.key(), value.defaultValue());
    }

    /**
     * Returns null when there is no token usage. Credits are copied only when credit details
     * exist. The result is passed through the frontend filter and kept only if it still has usage
     * or names a provider or model.
     */
    private static CobuildConversationRecord.@Nullable UsageSummary toUsageSummary(CobuildGatewayChatResponse response) {
        if (response.tokensUsage == null) {
            return null;
        }
        CobuildConversationRecord.UsageSummary usage = new CobuildConversationRecord.UsageSummary();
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
        CobuildConversationRecord.UsageSummary usageSummary = filterUsageForFrontend(usage);
        if (usageSummary != null && (usageSummary.hasUsage() || StringUtils.isNotBlank(usageSummary.provider) || StringUtils.isNotBlank(usageSummary.model))) {
            return usageSummary;
        }
        return null;
    }

    /**
     * Picks skills to activate: those not already active that are in the default set for the
     * conversation kind, or that have a keyword found as a whole word in the lower-cased message.
     * For example, keyword "chart" matches "Build a chart" but not "charting". A null message is
     * treated as empty.
     */
    static List<String> findSkillsToActivate(String userMessage, List<CobuildSkill> allSkills, List<String> activeSkillNames, ConversationKind conversationKind) {
        if (allSkills == null || allSkills.isEmpty()) {
            return List.of();
        }
        String lowerCaseMessage = userMessage == null ? "" : userMessage.toLowerCase();
        Set<String> defaultActiveSkills = conversationKind == ConversationKind.agent_management
                ? CobuildSkillService.MIRA_SKILL_NAMES
                : conversationKind == ConversationKind.consumer ? DEFAULT_CONSUMER_ACTIVE_SKILLS : DEFAULT_ACTIVE_SKILLS;
        return allSkills.stream()
                .filter(skill -> !activeSkillNames.contains(skill.skillName()))
                .filter(skill -> defaultActiveSkills.contains(skill.skillName())
                        || matchesAnyKeyword(lowerCaseMessage, skill.keywordsForAutoSelection()))
                .map(CobuildSkill::skillName)
                .toList();
    }

    /**
     * The keyword is lower-cased and quoted so regex characters match literally, and is wrapped in
     * word boundaries; a new pattern is compiled for each keyword on every call.
     */
    private static boolean matchesAnyKeyword(String lowerCaseMessage, List<String> keywords) {
        for (String keyword : keywords) {
            Pattern pattern = Pattern.compile("\\b" + Pattern.quote(keyword.toLowerCase()) + "\\b");
            if (pattern.matcher(lowerCaseMessage).find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when no run is registered or the registered run is the cancelled one: null gives true,
     * the same id gives true, a newer run's id gives false.
     */
    static boolean shouldRestoreDoneAfterCancelledRun(@Nullable String activeRunId, String cancelledRunId) {
        return activeRunId == null || cancelledRunId.equals(activeRunId);
    }

    private @Nullable String getActiveRunId(String conversationId) {
        ActiveRun activeRun = activeRuns.get(conversationId);
        return activeRun != null ? activeRun.runId : null;
    }

    /**
     * A UTC ISO timestamp followed by a random UUID, so ids from this method begin with their
     * start time; other start paths use a bare UUID.
     */
    public static String newRunId() {
        return "%s-%s".formatted(DKUDateUtils.isoFormatUTCNow(), UUID.randomUUID().toString());
    }

    /**
     * State of one running turn, shared between the worker thread and request threads that cancel
     * it. Fields set after construction are volatile or guarded so each side sees the other's
     * writes.
     */
    private static final class ActiveRun {
        private static final ThreadLocal<ActiveRun> CURRENT = new ThreadLocal<>();

        public final String projectKey;
        public final String conversationId;
        public final String userLogin;
        public final AuthCtx authCtx;
        public final String runId;
        public final String userMessageId;
        public final @Nullable String frontendId;
        public final CobuildConversationMode mode;
        /**
         * Assigned by startTurnAsync right after submission, under the conversation lock.
         */
        public volatile Future<?> future;
        /**
         * Set by the worker at the start of runTurn. While it is still null, cancel() skips the
         * abort and relies on the flag and the interrupt.
         */
        public volatile FutureAborter futureAborter;
        /**
         * Run total of usage, seeded lazily by updateAggregatedUsage.
         */
        public volatile CobuildConversationRecord.UsageSummary aggregatedUsage;
        /**
         * One-way flag: once set it never goes back to false.
         */
        private final AtomicBoolean cancelRequested = new AtomicBoolean(false);
        /**
         * Guarded by the synchronized add and take methods, since tools may register attachments
         * while replies are being built.
         */
        private final List<Attachment> attachments = new ArrayList<>();

        private ActiveRun(
                String projectKey,
                String conversationId,
                AuthCtx authCtx,
                String userLogin,
                String runId,
                String userMessageId,
                @Nullable String frontendId,
                CobuildConversationMode mode
        ) {
            this.projectKey = projectKey;
            this.conversationId = conversationId;
            this.authCtx = authCtx;
            this.userLogin = userLogin;
            this.runId = runId;
            this.userMessageId = userMessageId;
            this.frontendId = frontendId;
            this.mode = mode;
        }

        public boolean isCancelled() {
            return cancelRequested.get();
        }

        /**
         * The flag is set first so polling sees the cancel even if the abort throws. The finally
         * block still cancels the future with interruption, which interrupts the worker thread if
         * the task is running.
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

        /**
         * Allows at most one SOURCES and one WARNING attachment per pending batch; other types are
         * added without limit. Returns false when a duplicate of those types is rejected.
         */
        private synchronized boolean addAttachment(Attachment attachment) {
            if ((attachment.type == AttachmentType.SOURCES || attachment.type == AttachmentType.WARNING)
                    && attachments.stream().anyMatch(existing -> existing.type == attachment.type)) {
                return false;
            }
            attachments.add(attachment);
            return true;
        }

        /**
         * Takes a snapshot of the list and then clears it, so each attachment is handed out only
         * once.
         */
        private synchronized List<Attachment> takeAttachments() {
            List<Attachment> result = new ArrayList<>(attachments);
            attachments.clear();
            return result;
        }
    }

    /**
     * Carries the English abort text, without translation.
     */
    public static class CobuildAbortException extends RuntimeException {
        public CobuildAbortException() {
            super(CobuildRuntimeService.ABORTED_BY_USER_MESSAGE.defaultValue());
        }
    }

    /**
     * For code running on a turn's worker thread; runTurn's catch sees the cancelled run and exits
     * quietly instead of reporting an error.
     */
    public static void throwIfActiveRunCancelled() {
        if (isActiveRunCancelled()) {
            throw new CobuildAbortException();
        }
    }

    /**
     * Only works on a thread running a turn; a missing run, attachment, type or content returns
     * false.
     */
    public static boolean registerAttachment(Attachment attachment) {
        ActiveRun activeRun = ActiveRun.CURRENT.get();
        if (activeRun == null || attachment == null || attachment.type == null || attachment.content == null) {
            return false;
        }
        return activeRun.addAttachment(attachment);
    }

    /**
     * True when the thread is interrupted or the current run's flag is set; isInterrupted leaves
     * the interrupt status as it is. On a thread without a current run, only the interrupt counts.
     */
    private static boolean isActiveRunCancelled() {
        ActiveRun activeRun = ActiveRun.CURRENT.get();
        return Thread.currentThread().isInterrupted()
                || (activeRun != null && activeRun.isCancelled());
    }

    public record TranslatableString(String key, String defaultValue) {}

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.runtime");
}
