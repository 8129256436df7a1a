/*
 * Runs a project agent behind the A2A agent-executor interface. Each execute call takes the
 * caller's auth context and builds a completion query from the cached conversation for that
 * context and user, plus the new user text. It streams the LLM answer back through the emitter as
 * artifact chunks and ends with a completed task. Conversation state lives in a static, bounded
 * cache keyed by context id and user name; each run works on a fresh copy and writes it back only
 * when the completion footer arrives. Cancellation state is shared per task between execute and
 * cancel through a concurrent map, so cancel can interrupt a running stream.
 */
package com.daltetra.dip.server.a2a;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMAuditHelper;
import com.daltetra.dip.llm.LLMInteractionLoggingHelper;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.governance.GuardrailsPipelineUtils;
import com.daltetra.dip.llm.logging.LLMInteractionLoggingService;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClientFactory;
import com.daltetra.dip.llm.online.LLMMeshStreamClient;
import com.daltetra.dip.llm.operationalmetrics.AgentOperationalMetricsHelper;
import com.daltetra.dip.llm.utils.IStreamingChunkEmitter;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageReportingService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadeliba2a.io.a2a.server.agentexecution.AgentExecutor;
import com.daltetra.dss.shadeliba2a.io.a2a.server.agentexecution.RequestContext;
import com.daltetra.dss.shadeliba2a.io.a2a.server.auth.User;
import com.daltetra.dss.shadeliba2a.io.a2a.server.tasks.AgentEmitter;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.A2AError;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.Artifact;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.DataPart;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.Message;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.Part;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.Task;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.TaskState;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.TaskStatus;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.TextPart;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableBoolean;
import org.springframework.beans.factory.annotation.Autowired;

public class DSSAgentExecutor implements AgentExecutor {
    /**
     * These services are filled in by the autowire call in the constructor and are used only after
     * streaming ends, to report resource usage, audit entries and interaction logs.
     */
    @Autowired private ComputeResourceUsageReportingService cruReportingService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private LLMInteractionLoggingService llmInteractionLoggingService;

    /**
     * Holds the mutable conversation for one context and user: the message history (user turns,
     * memory fragments, assistant replies) and the JSON context built up from each footer's
     * contextUpsert.
     */
    private static final class DSSAgentContextState {
        private final List<LLMClient.ChatMessage> messages = new ArrayList<>();
        private JsonObject context = new JsonObject();
    }

    /**
     * Keying by user name as well as context id keeps two users who send the same contextId from
     * reading or overwriting each other's conversation.
     */
    public record ContextCacheKey(String contextId, String userName) {}

    /**
     * Read once when the class loads, with a default of 12 hours; later changes to the parameter
     * do not affect the cache that has already been built.
     */
    static long contextsCacheExpirationInHours = DKUApp.getParams().getLongParam("dku.a2a.contextsCacheExpirationInHours", 12);
    /**
     * The cache is static, so every executor instance shares it. It holds at most 1000
     * conversations, and an entry is evicted after it has gone unread or unwritten for the
     * configured number of hours.
     */
    private static final Cache<ContextCacheKey, DSSAgentContextState> contextsCache = CacheBuilder.newBuilder()
            .maximumSize(1000)
            .expireAfterAccess(contextsCacheExpirationInHours, TimeUnit.HOURS)
            .build();

    /**
     * Keyed by task id. An entry exists only while execute is running for that task, so cancel on
     * an unknown or finished task only cancels the emitter.
     */
    private final Map<String, CancellationState> cancellationStates = new ConcurrentHashMap<>();

    /**
     * Resolves the race between cancel and the stream registering its interrupt callback:
     * whichever of the two happens second closes the callback. The fields are volatile so that
     * writes from the cancelling thread are seen by the streaming thread.
     */
    private static final class CancellationState {
        private volatile boolean cancelled;
        private volatile AutoCloseable interruptCallback;

        /**
         * If cancel already ran before the stream registered its callback, the callback is closed
         * at once so the stream stops.
         */
        private void setInterruptCallback(final AutoCloseable callback) {
            this.interruptCallback = callback;
            if (this.cancelled) {
                closeInterruptCallback(callback);
            }
        }

        /**
         * The flag is set before the callback is read, so a callback registered at the same moment
         * is closed by at least one of the two methods.
         */
        private void cancel() {
            this.cancelled = true;
            final AutoCloseable callback = this.interruptCallback;
            if (callback != null) {
                closeInterruptCallback(callback);
            }
        }

        private boolean isCancelled() {
            return cancelled;
        }

        /**
         * Close failures are only logged, so cancel never fails because the interrupt itself
         * failed.
         */
        private void closeInterruptCallback(final AutoCloseable callback) {
            try {
                callback.close();
            } catch (Exception e) {
                logger.warn("Failed to interrupt A2A agent execution", e);
            }
        }
    }

    public final String projectKey;
    public String agentId;

    public DSSAgentExecutor(String projectKey, String agentId) {
        this.projectKey = projectKey;
        this.agentId = agentId;
        // Instances are created with new rather than by Spring, so the @Autowired fields are
        // injected here.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void execute(RequestContext context, AgentEmitter agentEmitter) throws A2AError {
        final String taskId = context.getTaskId();
        logger.info("Starting A2A agent " + this.projectKey + "/" + this.agentId + " execution for task " + taskId + " in context " + context.getContextId());
        // Reuses a state that is already registered for this task id; otherwise it registers a new
        // one that cancel can find.
        final CancellationState cancellationState = cancellationStates.computeIfAbsent(taskId, ignored -> new CancellationState());
        try {
            User user = context.getCallContext().getUser();
            // The assert is checked only when assertions are enabled. Otherwise a wrong user type
            // fails at the cast, and that ClassCastException is caught below and rethrown as an
            // A2AError.
            assert user instanceof DSSA2AUser;
            AuthCtx authCtx = ((DSSA2AUser) user).getAuthCtx();

            // Only a new task is submitted. A follow-up message on an existing task goes straight
            // to startWork.
            if (context.getTask() == null) {
                agentEmitter.submit();
            }

            agentEmitter.startWork();

            // The agent id is wrapped as "agent:<id>" so that the agent is resolved through the
            // same structured LLM reference as any other model.
            String requestId = "agent:" + this.agentId;
            LLMStructuredRef llmRef = LLMStructuredRef.decodeId(requestId);
            try (LLMClient llmClient = LLMClientFactory.get(authCtx, projectKey, llmRef)) {
                llmClient.throwIfBadImageAuditFolder();
                final GuardrailsPipelineSettings connectionGuardrailsPipelineSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(authCtx, projectKey, llmRef);
                EnrichedLLMStructuredRef enrichedLLMRef = llmClient.getEnrichedRef();
                // new or existing conversation
                logger.info("Creating or loading conversation for context " + context.getContextId() + " for user " + user.getUsername());
                DSSAgentContextState cachedContextState = contextsCache.getIfPresent(new ContextCacheKey(context.getContextId(), user.getUsername()));
                logger.info("Starting stream from conversation for context " + context.getContextId());

                // The run works on a copy: its message list is new and its context is deep-copied.
                // A failed or cancelled run therefore leaves the cached conversation untouched,
                // because the cache is replaced only in the footer.
                DSSAgentContextState contextState = new DSSAgentContextState();
                if (cachedContextState != null) {
                    contextState.messages.addAll(cachedContextState.messages);
                    contextState.context = (JsonObject) JSON.deepCopy(cachedContextState.context);
                }
                LLMClient.SingleCompletionQuery scq = new LLMClient.SingleCompletionQuery();
                scq.messages.addAll(contextState.messages);
                // A separate copy for the query, so the conversationId added here never ends up in
                // the stored context.
                scq.context = (JsonObject) JSON.deepCopy(contextState.context);
                scq.context.addProperty("conversationId", context.getContextId());
                // The new user turn is added to both the history that will be stored and the query
                // that is sent.
                String input = context.getUserInput("text");
                LLMClient.ChatMessage inputChatMessage = new LLMClient.ChatMessage("user", input);
                contextState.messages.add(inputChatMessage);
                scq.messages.add(inputChatMessage);
                // Every streamed text chunk targets this one artifact id, so clients see a single
                // growing answer artifact.
                final String RAW_TEXT_ARTIFACT_ID = "raw_answer_text";
                final StringBuilder receivedTextBuffer = new StringBuilder();
                final MutableBoolean firstTextChunkSent = new MutableBoolean(false);
                IStreamingChunkEmitter chunkEmitter = new IStreamingChunkEmitter() {
                    @Override
                    public void initSuccess() {}

                    @Override
                    public void emitCompletionChunk(LLMClient.StreamedCompletionResponseChunk chunk) throws Exception {
                        // After cancellation, any chunks that still arrive are dropped without
                        // being emitted or stored.
                        if (cancellationState.isCancelled()) {
                            return;
                        }
                        if (!StringUtils.isEmpty(chunk.text)) {
                            receivedTextBuffer.append(chunk.text);
                            List<Part<?>> parts = List.of(new TextPart(chunk.text));
                            // The append flag is false only for the first non-empty chunk, which
                            // creates the artifact; later chunks append to it. For chunks "Hel"
                            // then "lo", the calls pass append false and then true, and the buffer
                            // holds "Hello".
                            agentEmitter.addArtifact(parts, RAW_TEXT_ARTIFACT_ID, "messageStream", Collections.emptyMap(), firstTextChunkSent.booleanValue(), false);
                            firstTextChunkSent.setValue(true);
                        }
                        // Memory fragments are kept in the history for later turns but are never
                        // emitted to the client.
                        if (chunk.memoryFragment != null) {
                            LLMClient.ChatMessage cm = new LLMClient.ChatMessage();
                            cm.role = "memoryFragment";
                            cm.memoryFragment = chunk.memoryFragment;
                            contextState.messages.add(cm);
                        }
                        // Each LLM artifact becomes its own A2A artifact with a random id, sent
                        // complete in a single emission. It is named by the artifact's name, or by
                        // its type when the name is empty.
                        if (chunk.artifacts != null) {
                            for (LLMClient.Artifact artifact : chunk.artifacts) {
                                List<Part<?>> a2AParts = new ArrayList<>();
                                for (LLMClient.SourceItem part : artifact.parts) {
                                    // TEXT items become text parts, and RECORDS items become a
                                    // data part with the records serialized to JSON under "data".
                                    // Any other type is sent as text holding the serialized item,
                                    // so nothing is silently lost.
                                    switch (part.type) {
                                        case "TEXT" -> {
                                            a2AParts.add(new TextPart(part.text));
                                        }
                                        case "RECORDS" -> {
                                            Map<String, Object> parsedData = new HashMap<>();
                                            parsedData.put("data", JSON.json(part.records));
                                            a2AParts.add(new DataPart(parsedData));
                                        }
                                        default -> {
                                            a2AParts.add(new TextPart("Untranslated artifact: " + JSON.json(part)));
                                        }
                                    }
                                }

                                agentEmitter.addArtifact(a2AParts, UUID.randomUUID().toString(), !StringUtils.isEmpty(artifact.name) ? artifact.name : artifact.type, Collections.emptyMap(), false, true);
                            }

                        }
                    }

                    @Override
                    public void emitCompletionFooter(LLMClient.StreamedCompletionResponseFooter footer) throws Exception {
                        if (cancellationState.isCancelled()) {
                            return;
                        }
                        // The final artifact reuses the streamed artifact id and carries the whole
                        // buffered text, so the completed task holds the full answer in one part.
                        TextPart finalText = new TextPart(receivedTextBuffer.toString());
                        List<Part<?>> finalParts = List.of(finalText);
                        Message agentMessage = agentEmitter.newAgentMessage(finalParts, Collections.emptyMap());

                        List<Artifact> finalArtifacts = List.of(Artifact.builder()
                                .artifactId(RAW_TEXT_ARTIFACT_ID)
                                .name("messageStream")
                                .parts(finalParts)
                                .metadata(Collections.emptyMap())
                                .build());

                        Task completedTask = agentEmitter.taskBuilder()
                                .status(new TaskStatus(TaskState.TASK_STATE_COMPLETED, agentMessage, null))
                                .artifacts(finalArtifacts)
                                .build();
                        LLMClient.ChatMessage assistantMessage = new LLMClient.ChatMessage();
                        assistantMessage.role = "assistant";
                        assistantMessage.setTextOnly(receivedTextBuffer.toString());
                        contextState.messages.add(assistantMessage);
                        // The footer's context changes are merged before the state is cached, so
                        // the next turn sees them.
                        applyContextUpsert(contextState.context, footer.contextUpsert);

                        // store context
                        logger.info("Storing context state for context " + context.getContextId());
                        // The whole run's state replaces the cache entry here, so the next execute
                        // in this context for this user continues from this turn.
                        contextsCache.put(new ContextCacheKey(context.getContextId(), user.getUsername()), contextState);

                        // emit completed task
                        agentEmitter.addTask(completedTask);
                    }

                    @Override
                    public void emitEmulateStreamingInfoChunk(String message) throws Exception {
                        if (cancellationState.isCancelled()) {
                            return;
                        }
                        List<Part<?>> parts = List.of(new TextPart(message));
                        // Info messages are always appended and are never added to the buffer, so
                        // they show in the stream but not in the final answer or in the stored
                        // history.
                        agentEmitter.addArtifact(parts, RAW_TEXT_ARTIFACT_ID, "messageStream", Collections.emptyMap(), true, false);
                    }

                    @Override
                    public void setInterruptCallback(AutoCloseable autoCloseable) {
                        cancellationState.setInterruptCallback(autoCloseable);
                    }

                    @Override
                    public boolean isInterrupted() {
                        return cancellationState.isCancelled();
                    }
                };
                try (LLMMeshStreamClient streamClient = new LLMMeshStreamClient(llmClient, authCtx, projectKey, connectionGuardrailsPipelineSettings, chunkEmitter)) {
                    // Blocks until the stream ends; the chunk emitter above is called on the way,
                    // and may store the context before this returns.
                    LLMClient.SimpleCompletionResponseOrError scre = streamClient.streamComplete(scq, new LLMClient.CompletionSettings());

                    // Usage, audit, logging and metrics are emitted before the cancellation check,
                    // so they are recorded even for failed or cancelled runs.
                    ComputeResourceUsage cru = streamClient.getTotalCRU();
                    if (cru != null) cruReportingService.reportComplete(cru);
                    LLMAuditHelper.emitLLMCompletionAuditFromBackendIfNeeded(auditTrailService, enrichedLLMRef, llmClient.getConnection(), scq, scre);
                    LLMInteractionLoggingHelper.emitLLMInteractionLogFromBackendIfNeeded(authCtx, llmInteractionLoggingService, projectKey, enrichedLLMRef, scq, scre);
                    AgentOperationalMetricsHelper.emitFromBackendIfNeeded(projectKey, enrichedLLMRef, scre);
                    // A cancelled run returns without error; cancel has already cancelled the
                    // emitter.
                    if (cancellationState.isCancelled()) {
                        return;
                    }
                    // Both exceptions are caught below and rethrown as an A2AError with code
                    // -32000; they differ only in type and message.
                    if (!scre.ok) {
                        if (scre.errorType == LLMClient.LLMErrorType.REFUSAL) {
                            throw new LLMClient.RefusalException(scre.errorMessage);
                        } else {
                            throw new Exception(scre.errorMessage);
                        }
                    }
                }
            }
        } catch (A2AError e) {
            logger.error("Agent execution failed", e);
            // An A2AError is rethrown unchanged so that its own code reaches the caller.
            throw e;
        } catch (Exception e) {
            logger.error("Agent execution failed", e);
            throw new A2AError(-32000, "Agent execution failed: " + e.getMessage(), null);
        } finally {
            // Two-argument remove deletes the entry only if it still maps to the state this call
            // used.
            cancellationStates.remove(taskId, cancellationState);
        }
    }

    @Override
    public void cancel(RequestContext context, AgentEmitter emitter) throws A2AError {
        // Uses get rather than computeIfAbsent, so cancelling a task that is not running leaves no
        // stray entry behind.
        final CancellationState cancellationState = cancellationStates.get(context.getTaskId());
        if (cancellationState != null) {
            logger.info("Cancelling A2A agent " + this.projectKey + "/" + this.agentId + " execution for task " + context.getTaskId() + " in context " + context.getContextId());
            cancellationState.cancel();
        }
        // The emitter is cancelled whether or not an execution was running.
        emitter.cancel();
    }

    /**
     * Shallow merge: each top-level key in the upsert replaces the same key in the context, and
     * its value is deep-copied. For context {a:1,b:{x:1}} and upsert {b:{y:2}}, the result is
     * {a:1,b:{y:2}}. A null upsert changes nothing.
     */
    static void applyContextUpsert(JsonObject context, JsonObject contextUpsert) {
        if (contextUpsert == null) {
            return;
        }
        contextUpsert.entrySet().forEach(entry -> context.add(entry.getKey(), entry.getValue().deepCopy()));
    }

    /**
     * Static, so CancellationState can use it too when logging close failures.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.server.a2a.DSSAgentExecutor");
}
