/*
 * Starts, queries and tears down one Python inference kernel that serves a single local Hugging
 * Face model. startKernel runs kernel creation and startup on a dedicated single thread and blocks
 * on it. It then fetches tracking data, starts a background metrics stream and publishes a
 * "hf-kernel-started" event. Once the kernel field is set, completion, embedding, reranking and
 * image requests are sent as command objects over the kernel's async link and mapped back to the
 * LLMClient response types. Kernel output and locally generated startup messages share one
 * buffered log tail, and close stops the start thread before destroying the kernel.
 */
package com.daltetra.dip.llm.local;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.HuggingFaceLocalConnection;
import com.daltetra.dip.io.KubernetesSimplePythonKernel;
import com.daltetra.dip.io.SimplePythonKernel;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.io.PythonRequestUtils;
import com.daltetra.dip.llm.io.commands.ProcessSingleEmbeddingCommand;
import com.daltetra.dip.llm.io.commands.ProcessSingleImageGenerationCommand;
import com.daltetra.dip.llm.io.commands.ProcessSinglePromptCommand;
import com.daltetra.dip.llm.io.commands.ProcessSingleRerankingCommand;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.reports.IReflectedEventsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUCompletableFuture;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.dss.shadelib.org.apache.commons.codec.digest.DigestUtils;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.exception.ExceptionUtils;
import com.daltetra.j2py.annotations.PyModel;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.jspecify.annotations.Nullable;

public class HuggingFaceKernelClient implements AutoCloseable {
    // connection to a running pyKernel VLLM

    final static String VLLM_VERSION = "0.28.0";

    private final static String DEFAULT_DSS_LOG_PATTERN = "[%d{yyyy/MM/dd-HH:mm:ss.SSS}] [%t] [%p] [%c] %x - %m%n";

    /**
     * Computed once at class load from the root logger's appenders. DEFAULT_DSS_LOG_PATTERN is a
     * compile-time constant, so it is already set when getDSSLogPattern reads it as the fallback.
     */
    private final static String DSS_LOG_PATTERN = getDSSLogPattern();

    /**
     * Logger used to write DSS triggered messages in the kernel log. The logger is named in a way
     * that it is unlikely a message generated from python could be matched by this logger
     */
    private final static Logger DSS_STARTUP_LOGGER = Logger.getLogger("dku.llm.huggingface.kernel");

    /**
     * The builder creates the kernel first and starts it in a second, separate step (see
     * startKernel).
     */
    private final HuggingFaceKernelBuilder kernelBuilder = new HuggingFaceKernelBuilder();
    private final HuggingFaceLocalConnection.HFLocalModel model;
    private final AuthCtx authCtx;
    private final String projectKey;
    private final KernelConfig kernelConfig;
    /**
     * Also used as the key under which the metrics reporter stores and clears this kernel's
     * metrics.
     */
    private final String kernelId;
    /**
     * Only one start task ever runs here. After close has shut this executor down, it rejects
     * further submissions, so a closed client cannot be started again.
     */
    private final ExecutorService startThread = Executors.newSingleThreadExecutor();
    private final boolean forReservedCapacity;
    private final HuggingFaceMetricsReporter metricsReporter;

    /**
     * Kernel logs, including DSS startup messages, buffered from the creation of {@link #kernel}.
     */
    private final DKUtils.SmartLogTailBuilder smartLogTailBuilder = new DKUtils.SmartLogTailBuilder(1000);

    /**
     * Can be null if the kernel failed to start
     */
    private SimplePythonKernel kernel;

    /**
     * Can be null if the kernel failed to start
     */
    private String podName;

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.huggingface.kernel.client");

    public HuggingFaceKernelClient(AuthCtx authCtx, String projectKey, LLMModelHandle<HuggingFaceLocalConnection.HFLocalModel> modelHandle, KernelConfig kernelConfig,
                                   boolean forReservedCapacity, HuggingFaceMetricsReporter metricsReporter) {
        // A fixed prefix plus a short random key, so each client instance gets its own id even
        // when several serve the same model.
        this.kernelId = "llm-hf-" + SecretKeyGenerator.generateSmall();
        this.authCtx = authCtx;
        this.model = modelHandle.getModel();
        this.projectKey = projectKey;
        this.kernelConfig = kernelConfig;
        this.forReservedCapacity = forReservedCapacity;
        this.metricsReporter = metricsReporter;
    }

    /**
     * Kernel start is asynchronous but we block on it: it is safe to interrupt the return of this method asap using
     * {@link #startThread} interruption.
     */
    public void startKernel() throws Exception {
        try {
            // The task runs on startThread so that close can interrupt it with shutdownNow while
            // this caller waits in get().
            startThread.submit(() -> {
                // The callback sends startup progress messages into the same log tail as the
                // kernel's own output, formatted by appendDSSStartupLog.
                SimplePythonKernel tempLocalKernel = kernelBuilder.createKernel(authCtx, projectKey, kernelConfig, kernelId, this::appendDSSStartupLog);
                // Subscribing before the kernel is started means its startup output is captured
                // too.
                tempLocalKernel.appendKernelLogsToSubscription(new DKUtils.TailerLineSubscription(smartLogTailBuilder));
                // Only Kubernetes kernels have a pod name. For other kernel types podName stays
                // null.
                if (tempLocalKernel instanceof KubernetesSimplePythonKernel kubeKernel) {
                    this.podName = kubeKernel.getPodName();
                }
                // The kernel field is assigned only after this start call returns. Every request
                // method dereferences kernel, so they may be used only after startKernel has
                // completed.
                kernelBuilder.startKernel(tempLocalKernel, kernelConfig);
                this.kernel = tempLocalKernel;
                // initial metrics collection and tracking
                JsonObject trackingData = collectTrackingData();
                collectPerformanceMetrics(); // will register metrics when ready

                // Tracking
                trackingData.addProperty("exec", kernel.getType());
                // Mark whether it is a reserved capacity model
                trackingData.addProperty("reserved_capacity", forReservedCapacity);
                // A preset id is reported only when it is non-blank and is not the literal "NONE".
                // For example, "NONE" and "  " are both left out of the event.
                if (model.presetId != null && !model.presetId.isBlank()) {
                    if (!"NONE".equals(model.presetId)) {
                        trackingData.addProperty("preset_id", model.presetId);
                    }
                }
                IReflectedEventsService.ReflectedEvent event = new IReflectedEventsService.ReflectedEvent("hf-kernel-started", trackingData);
                SpringUtils.getBean(IReflectedEventsService.class).publish(event);
                return null;
            }).get();
        } catch (InterruptedException | ExecutionException e) {
            // Clears any metrics the stream may already have registered under this kernelId, so a
            // failed start leaves none behind.
            metricsReporter.clearMetrics(kernelId);
            // The root-cause stack trace is copied line by line into the log tail. getKernelLog
            // then shows why startup failed even after the kernel is gone.
            for (String s : ExceptionUtils.getRootCauseStackTrace(e)) {
                smartLogTailBuilder.appendLine(s);
            }
            // If the failure came after the kernel field was assigned, for example while
            // collecting tracking data, close also destroys that kernel.
            close();
            // An ExecutionException only wraps the task's failure, so its cause is attached
            // instead. An interruption is attached as-is.
            throw new IOException("Failed to start HuggingFace LLM", e instanceof ExecutionException ? e.getCause() : e);
        }
    }

    private void appendDSSStartupLog(final String message) {
        // DSS_STARTUP_LOGGER only names the category in the formatted line; nothing is written
        // through it. The event is formatted by hand so these lines look like regular host log
        // lines between the kernel's own output.
        final LoggingEvent logEvent = new LoggingEvent(HuggingFaceKernelClient.class.getName(), DSS_STARTUP_LOGGER, Level.INFO, message, null);
        smartLogTailBuilder.appendLine(new PatternLayout(DSS_LOG_PATTERN).format(logEvent));
    }

    /**
     * @return The pattern used by the root appenders in DSS logs. If the pattern is explicitly set by one of the appenders
     * in the root logger, use this one, falls back to fixed default pattern.
     */
    private static String getDSSLogPattern() {
        String pattern = DEFAULT_DSS_LOG_PATTERN;
        Enumeration<Appender> appenders = Logger.getRootLogger().getAllAppenders();
        // If no root appender uses a PatternLayout, the default pattern is returned unchanged.
        while (appenders.hasMoreElements()) {
            Appender appender = appenders.nextElement();
            // The last pattern layout found wins
            if (appender.getLayout() instanceof PatternLayout patternLayout) {
                pattern = patternLayout.getConversionPattern();
            }
        }
        return pattern;
    }

    /**
     * Immediately cancel the start thread and the heavy part of {@link #startKernel()} if still running and destroy the kernel if any.
     * The wait for the start thread is bounded, after which this method merely attempts a best-effort destruction
     * of any started kernel.
     */
    @Override
    public void close() throws Exception {
        // shutdownNow interrupts the start task if it is still running, which also makes a
        // startKernel caller blocked in get() return early.
        startThread.shutdownNow();
        // Waits at most the configured number of seconds (default 120). After a timeout it carries
        // on and closes whatever kernel has been assigned so far.
        if (!startThread.awaitTermination(DKUApp.getParams().getIntParam("dku.hflocalclient.startThreadTimeout", 120), TimeUnit.SECONDS)) {
            logger.warn("Timeout while waiting for kernel starting thread to terminate, closing HF local client anyway but resources may have not yet been freed");
        }
        if (kernel != null) {
            // Failures while closing are logged rather than thrown, so close finishes even when
            // the kernel cannot be killed.
            try {
                kernel.close();
            } catch (Throwable cause) {
                logger.error("Failed to kill kernel", cause);
            }
        }
    }

    public boolean isAlive() {
        // Returns false both before a successful start and after a failed one, because kernel is
        // still null in those cases.
        return kernel != null && kernel.isAlive();
    }

    public String getKernelId() {
        return this.kernelId;
    }

    public String getModelId() {
        return this.model.getId();
    }

    public String getPodName() {
        return this.podName;
    }

    public SmartLogTail getKernelLog() {
        return this.smartLogTailBuilder.get();
    }

    public CompletableFuture<Integer> asyncStreamComplete(LLMClient.SingleCompletionQuery query, LLMClient.CompletionSettings settings, LLMClient.StreamedCompletionResponseConsumer sink) {
        // Streamed chunks go to sink; the returned future completes with the Integer produced by
        // PythonRequestUtils.asyncStreamRequest.
        return PythonRequestUtils.asyncStreamRequest(kernel.getAsyncLink(), query, settings, sink);
    }

    public JsonObject collectTrackingData() {
        CollectTrackingData command = new CollectTrackingData();
        CollectTrackingDataResponse trackingData = kernel.getAsyncLink().request(command, CollectTrackingDataResponse.class);
        return trackingData.trackingData;
    }

    public GetKernelInfoResponse getKernelInfo() {
        GetKernelInfo command = new GetKernelInfo();
        return kernel.getAsyncLink().request(command, GetKernelInfoResponse.class);
    }

    
    public void collectPerformanceMetrics() {
        CollectPerformanceMetrics command = new CollectPerformanceMetrics();
        CollectMetricsStreamHandler streamHandler = new CollectMetricsStreamHandler(metricsReporter, kernelId);
        // The three handler methods receive stream start, each metrics chunk and stream end. The
        // request is fire-and-forget, so nothing here waits for any of them.
        kernel.getAsyncLink().asyncStreamRequest(command, CollectPerformanceMetricResponse.class,
                streamHandler::onStreamStarted, streamHandler::onChunkReceived, streamHandler::onStreamCompleted);
    }
    
    public CompletableFuture<LLMClient.SimpleCompletionResponse> asyncComplete(LLMClient.SingleCompletionQuery query, LLMClient.CompletionSettings settings) {
        // Sends a non-streamed prompt (the false flag) and converts the kernel's reply with
        // toSimpleCompletionResponse once it arrives.
        return kernel.getAsyncLink().asyncSendRequest(
                new ProcessSinglePromptCommand(query, settings, false),
                ProcessSinglePromptResponse.class,
                ProcessSinglePromptResponse::toSimpleCompletionResponse);
    }

    public List<LLMClient.SimpleCompletionResponse> complete(List<LLMClient.SingleCompletionQuery> queries, LLMClient.CompletionSettings settings) throws Exception {
        // Every request is sent before any result is awaited, so the queries are in flight on the
        // kernel link at the same time.
        List<CompletableFuture<LLMClient.SimpleCompletionResponse>> futures = queries
                .stream()
                .map(query -> asyncComplete(query, settings))
                .collect(Collectors.toList());

        return DKUCompletableFuture.collectResponses(futures);
    }

    public CompletableFuture<LLMClient.SimpleEmbeddingResponse> asyncEmbed(LLMClient.EmbeddingQuery query, LLMClient.EmbeddingSettings settings) {
        ProcessSingleEmbeddingCommand command = new ProcessSingleEmbeddingCommand(query, settings);
        // The kernel answers as a stream; only its last chunk becomes the result of the future.
        return kernel.getAsyncLink().asyncStreamRequest(command, LLMClient.SimpleEmbeddingResponse.class).last().toFuture();
    }

    public List<LLMClient.SimpleEmbeddingResponse> embed(List<LLMClient.EmbeddingQuery> queries, LLMClient.EmbeddingSettings settings) throws Exception {
        List<CompletableFuture<LLMClient.SimpleEmbeddingResponse>> futures = queries
                .stream()
                .map(query -> asyncEmbed(query, settings))
                .collect(Collectors.toList());

        return DKUCompletableFuture.collectResponses(futures);
    }

    public CompletableFuture<LLMClient.SingleRerankingResponse> asyncRerank(LLMClient.RerankingQuery query, LLMClient.RerankingSettings settings) {
        final ProcessSingleRerankingCommand command = ProcessSingleRerankingCommand.fromRerankingQuery(query, settings);
        // The identity lambda passes the decoded reranking response or error through unchanged,
        // typed as the response the method returns.
        return kernel.getAsyncLink().asyncSendRequest(command,
                LLMClient.SingleRerankingResponseOrError.class,
                (LLMClient.SingleRerankingResponseOrError response) -> response);
    }

    public CompletableFuture<LLMClient.ImageGenerationResponse> asyncGenerateImages(LLMClient.ImageGenerationQuery query) {
        ProcessSingleImageGenerationCommand command = new ProcessSingleImageGenerationCommand(query);
        return kernel.getAsyncLink().asyncSendRequest(command, ImageGenerationKernelResponse.class, ImageGenerationKernelResponse::toPublicApiResponse);
    }

    public LLMClient.ImageGenerationResponse generateImages(LLMClient.ImageGenerationQuery query) throws Exception {
        // Blocks until the kernel answers. Failures surface as ExecutionException from get().
        return asyncGenerateImages(query).get();
    }

    public enum ModelOrigin {
        SAVED_MODEL_VERSION,
        HUGGINGFACE_MODEL
    }

    /**
     * Describes how and where a kernel is launched. Its JSON form is hashed by toShortHash, so
     * configs with equal content get the same hash.
     */
    public static class KernelConfig {
        public final String hfConnectionName;
        public final String codeEnvName;
        public final String containerConfName;
        public final String clusterId;
        public final @Nullable String environmentVariables;
        public final Map<String, String> extraEnv;
        public final StartCommand startCommand;
        
        public KernelConfig(String connectionName, String codeEnvName, String containerConfName, String clusterId,
                            StartCommand startCommand, @Nullable String environmentVariables, @Nullable Map<String,String> extraEnv) {
            this.hfConnectionName = connectionName;
            this.codeEnvName = codeEnvName;
            this.containerConfName = containerConfName;
            this.clusterId = clusterId;
            this.environmentVariables = environmentVariables;
            // When the caller passes a map, it is written into in place and must therefore be
            // mutable. When the caller passes null, a new HashMap is used.
            this.extraEnv = Objects.requireNonNullElseGet(extraEnv, HashMap::new);
            // Flag telling the kernel whether to use the DSS model cache as static files
            this.extraEnv.put("DKU_MODEL_CACHE_AS_STATIC_FILES", Boolean.toString(
                    ApplicationConfigurator.getParams().getBoolParam("dku.containerexec.modelCacheAsStaticFiles", true)));
            this.startCommand = startCommand;
        }

        public String toShortHash() {
            // The first 10 hex characters of the SHA-256 of the JSON form, followed by the model
            // name, for example "0a1b2c3d4e/my-model". For saved-model starts hfModelName may be
            // unset, and the suffix then reads "null".
            return DigestUtils.sha256Hex(JSON.json(this)).substring(0, 10) + "/" + startCommand.hfModelName;
        }
    }

    /**
     * Each command is serialized with its type tag, for example "start" or "collect-metrics",
     * which tells the kernel which command it received.
     */
    @PolyJSON({
            @Mapping(value = StartCommand.class, type = "start"),
            @Mapping(value = CollectTrackingData.class, type = "collect-env"),
            @Mapping(value = GetKernelInfo.class, type = "get-kernel-info"),
            @Mapping(value = CollectPerformanceMetrics.class, type = "collect-metrics")
    })
    @PyModel
    public static abstract class HuggingFaceKernelCommand {
    }

    @PyModel
    public static class CollectPerformanceMetrics extends HuggingFaceKernelCommand {
    }

    @PyModel
    public static class StartCommand extends HuggingFaceKernelCommand {
        public final String vllmVersion = VLLM_VERSION;
        /**
         * Copied from the connection parameters in the constructor and sent to the kernel with the
         * rest of the start command.
         */
        public @Nullable String hfApiKey;
        public boolean useDSSModelCache;
        public ModelOrigin modelOrigin;
        public String hfModelName;
        public String hfModelPath;
        public String savedModelVersionPath;
        public String savedModelProjectKey;
        public String savedModelId;
        public String baseModelName;
        public String baseModelPath;
        public HuggingFaceLocalConnection.HuggingFaceHandlingMode hfHandlingMode;
        public HuggingFaceLocalConnection.InferenceSettings modelSettings;
        public boolean supportsImageInputs;
        public Integer batchSize;
        // With this flag, the kernel uses a fake LLM server
        boolean fakeLLMServer;

        public StartCommand(HuggingFaceLocalConnection.HuggingFaceHandlingMode hfHandlingMode, HuggingFaceLocalConnection connection,
                            HuggingFaceLocalConnection.InferenceSettings modelSettings, Integer batchSize,
                            boolean supportsImageInputs, boolean fakeLLMServer) {
            // Model origin, names and paths are not set here. One of the setters below has to fill
            // them before the command is sent.
            this.hfHandlingMode = hfHandlingMode;
            this.hfApiKey = connection.params.apiKey;
            this.useDSSModelCache = connection.params.useDSSModelCache;
            this.modelSettings = modelSettings;
            this.batchSize = batchSize;
            this.supportsImageInputs = supportsImageInputs;
            this.fakeLLMServer = fakeLLMServer;
        }

        public void setModelPath(String modelPath, String baseModelPath) {
            this.hfModelPath = modelPath;
            this.baseModelPath = baseModelPath;
        }

        public void setSavedModelInfo(String projectKey, String id, String modelVersionPath, String baseModelName) {
            // setSavedModelInfo and setHuggingFaceModelInfo each overwrite modelOrigin, so
            // whichever is called last decides the origin.
            this.modelOrigin = ModelOrigin.SAVED_MODEL_VERSION;
            this.savedModelProjectKey = projectKey;
            this.savedModelId = id;
            this.savedModelVersionPath = modelVersionPath;
            this.baseModelName = baseModelName;
        }

        public void setHuggingFaceModelInfo(String modelName) {
            this.modelOrigin = ModelOrigin.HUGGINGFACE_MODEL;
            this.hfModelName = modelName;
        }

        private StartCommand() {
        }
    }

    @PyModel
    public static class CollectTrackingData extends HuggingFaceKernelCommand {
        public CollectTrackingData() {
        }

    }

    @PyModel
    public static class GetKernelInfo extends HuggingFaceKernelCommand {

    }

    @PyModel
    public static class CollectTrackingDataResponse {
        public JsonObject trackingData;
    }

    @PyModel
    public static class GetKernelInfoResponse {
        public String usedEngine;
        public @Nullable Integer maxNumSeqs;
    }

    @PyModel
    public static class CollectPerformanceMetricResponse {
        public Boolean hasMetricReporter;
        public @Nullable EnumMap<HuggingFaceMetricsReporter.Metric, Float> metrics;
    }

    @PyModel
    private static class ProcessSinglePromptResponse {
        @Nullable
        String text;
        @Nullable
        ZeroShotClassificationResponse classification;
        @Nullable
        UsageData usage;
        @Nullable
        List<LLMClient.DetailedLogProb> logProbs;
        LLMClient.@Nullable FinishReason finishReason;
        @Nullable
        List<LLMClient.Artifact> artifacts;
        @Nullable
        List<LLMClient.AbstractToolCall> toolCalls;
        LLMClient.@Nullable MemoryFragment memoryFragment;

        private LLMClient.SimpleCompletionResponse toSimpleCompletionResponse() {
            LLMClient.SimpleCompletionResponse response = new LLMClient.SimpleCompletionResponse();
            // Total tokens are the sum of prompt and completion tokens: 12 prompt plus 30
            // completion gives 42. Without usage data all three token fields are left untouched.
            if (this.usage != null) {
                response.promptTokens = usage.promptTokens;
                response.completionTokens = usage.completionTokens;
                response.totalTokens = usage.promptTokens + usage.completionTokens;
            }

            if (this.finishReason != null) {
                response.finishReason = this.finishReason;
            }

            // Log probabilities are copied only together with text. If text is absent they are
            // dropped even when present.
            if (this.text != null) {
                response.text = this.text;
                response.logProbs = this.logProbs;
            }

            // This runs after the text copy, so a classification with no labels replaces any text
            // with "Missing labels".
            if (this.classification != null) {
                if (this.classification.labels == null || this.classification.labels.isEmpty()) {
                    response.text = "Missing labels";
                } else {
                    // The first label is taken as the predicted class. All labels are then listed
                    // in order with their scores.
                    response.predictedClass = this.classification.labels.get(0);
                    response.predictedClassProbas = new ArrayList<>();
                    for (int i = 0; i < this.classification.labels.size(); i++) {
                        LLMClient.PredictedClassProba pcp = new LLMClient.PredictedClassProba();
                        pcp.className = this.classification.labels.get(i);
                        // Scores are matched to labels by index. With labels [a, b, c] and scores
                        // [0.7, 0.2], label c gets no proba.
                        if (this.classification.scores != null && this.classification.scores.size() > i) {
                            pcp.proba = this.classification.scores.get(i);
                        }
                        response.predictedClassProbas.add(pcp);
                    }
                }
            }

            if (this.toolCalls != null) {
                response.toolCalls = this.toolCalls;
            }

            if (this.artifacts != null) {
                response.artifacts = this.artifacts;
            }

            if (this.memoryFragment != null) {
                response.memoryFragment = this.memoryFragment;
            }

            return response;
        }
    }

    private static class ZeroShotClassificationResponse {
        public List<String> labels;
        public List<Double> scores;
    }

    private static class UsageData {
        int promptTokens;
        int completionTokens;
    }

    @PyModel
    private static class ImageGenerationKernelResponse {
        /**
         * Starts as an empty list, so an instance built through the constructor converts to zero
         * images.
         */
        List<String> images = new ArrayList<>();

        private LLMClient.ImageGenerationResponse toPublicApiResponse() {
            LLMClient.ImageGenerationResponse publicResponse = new LLMClient.ImageGenerationResponse();
            // Each returned string is wrapped, in order, as one image of the response.
            this.images.forEach(image -> publicResponse.images.add(new LLMClient.ImageGenerationImage(image)));
            return publicResponse;
        }
    }

    /**
     * Consumes the metrics stream of one kernel and registers the metrics into the {@link HuggingFaceMetricsReporter}.
     */
    public static class CollectMetricsStreamHandler {

        private final HuggingFaceMetricsReporter metricsReporter;
        private final String kernelId;

        public CollectMetricsStreamHandler(HuggingFaceMetricsReporter metricsReporter, String kernelId) {
            this.metricsReporter = metricsReporter;
            this.kernelId = kernelId;
        }

        public void onStreamStarted() throws Exception {
            // nothing to do
        }

        public void onChunkReceived(CollectPerformanceMetricResponse response) throws Exception {
            // The kernel reports that it has no metrics reporter; the chunk is only logged and
            // nothing is registered.
            if (!response.hasMetricReporter) {
                HuggingFaceKernelClient.logger.infoV("Metrics reporting is not supported for kernel %s", kernelId);
                return;
            }
            
            if (response.metrics == null) {
                HuggingFaceKernelClient.logger.infoV("No metrics reported by the kernel kernel %s", kernelId);
                return;
            }
            // Registered under this handler's kernelId, the same id that onStreamCompleted and
            // startKernel's failure path clear.
            HuggingFaceMetricsReporter.reportMetrics(kernelId, response.metrics);
        }

        public void onStreamCompleted() throws Exception {
            // When the stream ends, this kernel's metrics are removed so that stale values are not
            // kept after it stops reporting.
            metricsReporter.clearMetrics(kernelId);
        }

    }

}
