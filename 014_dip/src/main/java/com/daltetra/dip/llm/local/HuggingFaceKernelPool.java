/*
 * Builds LLM clients for locally hosted HuggingFace models and routes every completion, streaming,
 * embedding, reranking and image request through a shared KernelPool, which picks, starts or
 * scales the Python kernels that serve them. Each client resolves a KernelDesc once, when it is
 * created: the model handle, a KernelConfig with its short hash, and usage and job contexts. Every
 * request is then passed to the pool with that desc and its hashes. The constructor gives the pool
 * a controller of callbacks for creating, starting and killing kernels, for per-model limits read
 * from model, connection and global settings, for reserved-capacity requests, and for spotting
 * outdated kernels by rebuilding their desc and comparing hashes. The public methods below that
 * offer admin actions (shutdown, wake-up, kill), status dumps and metrics, and dedupError limits
 * repeated error logs through a 60-second cache.
 */
package com.daltetra.dip.llm.local;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.llm.LLMSMMgmtService;
import com.daltetra.dip.analysis.ml.llm.LLMSMMgmtService.LLMSMVersionHeader;
import com.daltetra.dip.analysis.ml.llm.SavedLLMModelHandle;
import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.AbstractLLMConnection.QueryType;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.HuggingFaceLocalConnection;
import com.daltetra.dip.connections.HuggingFaceLocalConnection.CustomHFLocalModel;
import com.daltetra.dip.connections.HuggingFaceLocalConnection.HFLocalModel;
import com.daltetra.dip.connections.HuggingFaceLocalConnection.Platform;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.kernel.DSSKernelUtils;
import com.daltetra.dip.kernel.KernelPool;
import com.daltetra.dip.kernel.KernelPool.DeathReason;
import com.daltetra.dip.kernel.KernelPool.KernelState;
import com.daltetra.dip.kernel.KernelPool.PoolDump;
import com.daltetra.dip.kernel.KernelPool.ReservedCapacityRequest;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.local.HuggingFaceKernelClient.KernelConfig;
import com.daltetra.dip.llm.local.HuggingFaceKernelClient.StartCommand;
import com.daltetra.dip.llm.online.AbstractLLMClient;
import com.daltetra.dip.llm.online.LLMChatMessageUtils;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMQueryRunner;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.model.LegacyGlobalScopePublicAPIKey;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.api.auth.PublicAPIKeysService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKUCompletableFuture;
import com.daltetra.dip.utils.DKUCompletableFuture.FutureCancellationTracker;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.com.google.common.cache.Cache;
import com.daltetra.dss.shadelib.com.google.common.cache.CacheBuilder;
import com.daltetra.dss.shadelib.com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.daltetra.j2ts.annotations.UIData;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.log4j.NDC;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/*
 * Pool of HuggingFace local model "kernels", each of which runs an inference server for one model.
 * Kernels are started, stopped and scaled through a KernelPool.
 *
 * HuggingFaceKernelClient is responsible for communicating with a kernel.
 */
@Service
public class HuggingFaceKernelPool {

    /**
     * Used only in getKernelConfig to check that the platform's Python code env exists, so a
     * missing env fails while the client is being created rather than when a kernel starts.
     */
    @Autowired private CodeEnvResolutionService codeEnvResolutionService;

    /**
     * Used only by buildKernelDesc, which opens a read transaction to load a fine-tuned saved
     * model.
     */
    @Autowired private TransactionService transactionService;

    /**
     * Kernel startup/shutdown runs on a dedicated executor so that it doesn't block callers
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("hf-kernel-pool-startstop-%d").build());

    /**
     * Per Kernel metrics
     */
    private static final HuggingFaceMetricsReporter metricsReporter = new HuggingFaceMetricsReporter();

    /** The main manager which manages all pool operations */
    private final KernelPool<HuggingFaceKernelClient, KernelGroup, KernelDesc> manager;

    @UIModel
    public static class Constants {
        /**
         * Default max number of requests in progress for a kernel, used when neither the model nor the kernel defines one.
         */
        public static final int HARD_MAX_PARALLEL_REQUESTS = 256;

        /**
         * Default target number of requests for 1 kernel, used when the model doesn't define one.
         */
        @UIData public static final int SOFT_MAX_PARALLEL_REQUESTS = 64;
    }

    // Default batch sizes for the Python kernel when the model doesn't define one
    private static final int DEFAULT_NON_EMBEDDING_BATCH_SIZE = 2;
    /**
     * getPythonKernelBatchSize picks this for text and image embedding queries and the value above
     * for every other query type.
     */
    private static final int DEFAULT_EMBEDDING_BATCH_SIZE = 8;

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.hfpool");

    // 60s TTL caches for error messages, so we don't spam logs
    private final Cache<ImmutableTriple<String, String, String>, Boolean> logCache = CacheBuilder.newBuilder().expireAfterWrite(Duration.ofSeconds(60)).build();


    /**
     * The KernelDesc is computed eagerly, so errors from container, cluster or code env resolution
     * are thrown here as IOException, and the client keeps that desc for its whole life. Settings
     * changed afterwards reach it only through new clients, while the pool's isOutdated check
     * retires kernels that no longer match.
     */
    public LLMClient getClient(AuthCtx authCtx, HuggingFaceLocalConnection connection, String projectKey, LLMModelHandle<HFLocalModel> modelHandle) throws IOException {
        KernelDesc kernelDesc = getKernelDesc(connection, projectKey, modelHandle);
        // Each public query method of the returned client runs inside this runner, which hands a
        // reporter to the lambda for token accounting.
        LLMQueryRunner queryRunner = new LLMQueryRunner("HuggingFaceLocal", modelHandle);

        return new AbstractLLMClient<HFLocalModel>(modelHandle.getEnrichedRef(), modelHandle.getModel()) {
            @Override
            public boolean supportNativeBatch() {
                // Because of this, batch callers get one query per call; the batch methods below
                // fan queries out one by one and the kernel groups them using the batch size set
                // in getKernelConfig.
                return false; // no native batching, we do auto-batching
            }

            @Override
            public boolean requiresCostLimiting() {
                return true;
            }

            @Override
            public String getProviderId() {
                return "HuggingFaceLocal";
            }

            @Override
            public HuggingFaceLocalConnection getConnection() {
                return connection;
            }

            @Override
            public int getBatchSize(QueryType queryType, LLMStructuredRef llmRef) {
                return 1; // auto-batching
            }

            @Override
            public int getMaxParallelism() {
                // Falls back to a literal 64, which has the same value as
                // Constants.SOFT_MAX_PARALLEL_REQUESTS but is not linked to it; changing one
                // leaves the other as it is.
                return modelHandle.getModel().getParallelism().orElse(64);
            }

            // Only completions are rewritten with the tool-output helper; embeddings and
            // rerankings are passed on unchanged. Tracking the future lets close() cancel it.
            CompletableFuture<SimpleCompletionResponse> complete(SingleCompletionQuery query, CompletionSettings settings) {
                SingleCompletionQuery formattedQuery = withToolOutputPartsAsMultiPartUserMessages(query);
                // The lambda runs on whichever kernel the pool picks. The desc and descHash
                // identify kernels with the same configuration, the same desc then serves as group
                // with groupHash (the model ref id), and the query is passed as the request.
                return futureCancellationTracker.track(() ->
                    manager.handle((kernel) -> kernel.asyncComplete(formattedQuery, settings), kernelDesc, kernelDesc.descHash(), kernelDesc, kernelDesc.groupHash(), formattedQuery)
                );
            }

            CompletableFuture<SimpleEmbeddingResponse> embed(EmbeddingQuery query, EmbeddingSettings settings) {
                return futureCancellationTracker.track(() ->
                    manager.handle((kernel) -> kernel.asyncEmbed(query, settings), kernelDesc, kernelDesc.descHash(), kernelDesc, kernelDesc.groupHash(), query)
                );
            }

            CompletableFuture<SingleRerankingResponse> rerank(RerankingQuery query, RerankingSettings settings) {
                return futureCancellationTracker.track(() ->
                    manager.handle((kernel) -> kernel.asyncRerank(query, settings), kernelDesc, kernelDesc.descHash(), kernelDesc, kernelDesc.groupHash(), query)
                );
            }

            // Blocks until the kernel has finished streaming; chunks reach the caller through the
            // wrapped consumer, while cost and usage are recorded from the footer.
            @Override
            public void streamComplete(
                LLMClient.SingleCompletionQuery query,
                CompletionSettings settings,
                final StreamedCompletionResponseConsumer consumer
            ) throws Exception {
                queryRunner.run((reporter) -> {
                    // Started before the request is queued to the pool, so the elapsed time
                    // recorded from the footer also counts waiting for a kernel and any kernel
                    // start-up.
                    Stopwatch sw = Stopwatch.createStarted();
                    StreamedCompletionResponseConsumerProxy wrappedConsumer = new StreamedCompletionResponseConsumerProxy(consumer, footer -> {
                        // Cost is estimated from the footer's prompt and completion token counts,
                        // then added to usage data along with elapsed time, and the actual tokens
                        // are reported.
                        footer.estimatedCost = modelHandle.getModel().getEstimatedCompletionCost(footer.promptTokens, footer.completionTokens);
                        footer.includeInUsageData(usageData, sw.elapsed(TimeUnit.MILLISECONDS));
                        reporter.updateActualTokens(footer);
                    });
                    SingleCompletionQuery formattedQuery = withToolOutputPartsAsMultiPartUserMessages(query);

                    CompletableFuture<Integer> future = futureCancellationTracker.track(() ->
                        manager.handle((kernel) -> kernel.asyncStreamComplete(formattedQuery, settings, wrappedConsumer), kernelDesc, kernelDesc.descHash(), kernelDesc, kernelDesc.groupHash(), formattedQuery)
                    );

                    // The Integer result of the stream is discarded; collectResponse is used only
                    // to wait and to pass on a failure.
                    DKUCompletableFuture.collectResponse(future);
                    return null;
                });
            }

            @Override
            public boolean supportsStream() {
                return modelHandle.getModel().supportsStream;
            }

            @Override
            public List<SimpleCompletionResponse> completeBatch(List<SingleCompletionQuery> queries, CompletionSettings settings) throws Exception {
                return queryRunner.run((reporter) -> {
                    List<CompletableFuture<SimpleCompletionResponse>> futures = queries.stream().map(q -> {
                        Stopwatch sw = Stopwatch.createStarted();
                        CompletableFuture<SimpleCompletionResponse> future = complete(q, settings);
                        // The callback receives the same response object that the list collected
                        // below holds, so the cost and usage it sets appear on the returned
                        // responses.
                        future.thenAccept(response -> {
                            response.estimatedCost = modelHandle.getModel().getEstimatedCompletionCost(response.promptTokens, response.completionTokens);
                            response.includeInUsageData(usageData, sw.elapsed(TimeUnit.MILLISECONDS));
                        });
                        return future;
                    }).collect(Collectors.toList());

                    List<SimpleCompletionResponse> responses = DKUCompletableFuture.collectResponsesNoException(futures);
                    responses.forEach(reporter::updateActualTokens);
                    return responses;
                });
            }

            @Override
            public List<SimpleEmbeddingResponse> embedBatch(List<EmbeddingQuery> queries, EmbeddingSettings settings) throws Exception {
                return queryRunner.run((reporter) -> {
                    List<CompletableFuture<SimpleEmbeddingResponse>> futures = queries.stream().map(q -> {
                        Stopwatch sw = Stopwatch.createStarted();
                        CompletableFuture<SimpleEmbeddingResponse> future = embed(q, settings);
                        future.thenAccept(response -> {
                            // The second cost argument counts images: a query with an image gives
                            // getEstimatedEmbeddingCost(promptTokens, 1), one without gives
                            // (promptTokens, 0).
                            response.estimatedCost = modelHandle.getModel().getEstimatedEmbeddingCost(response.promptTokens, q.hasImage() ? 1 : 0);
                            usageData.incrementTotalComputationTimeMS(sw.elapsed(TimeUnit.MILLISECONDS));
                            response.includeInUsageData(usageData);
                        });
                        return future;
                    }).collect(Collectors.toList());

                    List<SimpleEmbeddingResponse>responses = DKUCompletableFuture.collectResponsesNoException(futures);
                    responses.forEach(reporter::updateActualTokens);
                    return responses;
                });
            }

            @Override
            public List<SingleRerankingResponse> rerankBatch(
                List<RerankingQuery> queries,
                RerankingSettings settings
            ) throws Exception {
                return queryRunner.run(reporter -> {
                    List<CompletableFuture<SingleRerankingResponse>> futures = queries.stream().map(q -> {
                        Stopwatch sw = Stopwatch.createStarted();
                        CompletableFuture<SingleRerankingResponse> future = rerank(q, settings);
                        future.thenAccept(response -> {
                            // Reranking cost is estimated from both the query and the response
                            // rather than from token counts alone.
                            response.estimatedCost = modelHandle.getModel().getEstimatedRerankingCost(q, response);
                            usageData.incrementTotalComputationTimeMS(sw.elapsed(TimeUnit.MILLISECONDS));
                            response.includeInUsageData(usageData);
                        });
                        return future;
                    }).toList();
                    return DKUCompletableFuture.collectResponsesNoException(futures);
                });
            }

            @Override
            public LLMClient.ImageGenerationResponse generateImages(LLMClient.ImageGenerationQuery query) throws Exception {
                return queryRunner.run((reporter) -> {
                    Stopwatch sw = Stopwatch.createStarted();
                    CompletableFuture<ImageGenerationResponse> future = futureCancellationTracker.track(() ->
                        manager.handle((kernel) -> kernel.asyncGenerateImages(query), kernelDesc, kernelDesc.descHash(), kernelDesc, kernelDesc.groupHash(), query)
                    );
                    LLMClient.ImageGenerationResponse response = DKUCompletableFuture.collectResponse(future);
                    response.estimatedCost = modelHandle.getModel().getEstimatedImageGenerationCost(query);
                    usageData.incrementTotalComputationTimeMS(sw.elapsed(TimeUnit.MILLISECONDS));
                    usageData.incrementEstimatedCostUSD(response.estimatedCost);
                    return response;
                });
            }

            @Override
            public List<ChatMessage> getFormattedPrompt(List<ChatMessage> chatMessages) {
                return chatMessages;
            }

            private SingleCompletionQuery withToolOutputPartsAsMultiPartUserMessages(SingleCompletionQuery query) {
                // Works on a JSON deep copy, so rewriting the messages never alters the caller's
                // query object. The model's image-input capability flag is passed to the rewrite.
                SingleCompletionQuery formattedQuery = (SingleCompletionQuery) JSON.deepCopy(query);
                formattedQuery.messages = LLMChatMessageUtils.addToolOutputPartsAsMultiPartUserMessages(authCtx, formattedQuery.messages, modelHandle.getModel().getModelCapabilities().supportsImageInputs);
                return formattedQuery;
            }

            // Initialised when the anonymous client is created, before any of its methods can run;
            // every pool call above registers its future here.
            private final FutureCancellationTracker futureCancellationTracker = new FutureCancellationTracker();

            @Override
            public void close() {
                // Cancels every future still tracked by this client, including requests still
                // waiting for a kernel, with the given message.
                futureCancellationTracker.cancelAll("LLM client closed");
            }
        };
    }

    /**
     * Resolves INHERIT in two steps. A model set to INHERIT takes the connection's selection, and
     * if that is INHERIT too the result is NONE. For example, model INHERIT with connection
     * EXPLICIT_CONTAINER gives the connection's selection, while a model with its own explicit
     * mode keeps it whatever the connection says.
     */
    private static ContainerExecSelection getContainerExecSelection(ContainerExecSelection modelContainerExecSelection, ContainerExecSelection connectionContainerExecSelection) {
        if (modelContainerExecSelection.containerMode == ContainerExecSelection.ContainerExecMode.INHERIT) {
            if (connectionContainerExecSelection.containerMode == ContainerExecSelection.ContainerExecMode.INHERIT)
                return new ContainerExecSelection(ContainerExecSelection.ContainerExecMode.NONE);
            return connectionContainerExecSelection;
        }
        return modelContainerExecSelection;
    }

    /**
     * True if the FAKE_LLM_SERVER env var is exactly "1" or the boolean parameter is set; the
     * result is passed into each StartCommand.
     */
    private boolean useFakeLLMServer() {
        // A fake LLM server can be enabled either through an env var or a config param
        boolean fakeLLMServerEnv = "1".equals(System.getenv("FAKE_LLM_SERVER"));
        boolean fakeLLMServerProp = ApplicationConfigurator.getParams().getBoolParam("dku.llm.hf.fakeLLMServer", false);
        return fakeLLMServerEnv || fakeLLMServerProp;
    }

    /**
     * These variables are added to the KernelConfig apart from the model's own
     * environmentVariables.
     */
    private static Map<String, String> buildExtraEnv(HFLocalModel model) {
        Map<String, String> extraEnv = new HashMap<>();

        // Pass the model's log level to the kernel
        if (model.inferenceSettings.logLevel != null) {
            extraEnv.put("LOGLEVEL", model.inferenceSettings.logLevel);
        }

        // On CPU, hide all the CUDA devices from the kernel
        if (model.inferenceSettings.platform == Platform.CPU) {
            // An empty CUDA_VISIBLE_DEVICES makes the CUDA runtime see no GPU, so a CPU-platform
            // model cannot grab a device.
            extraEnv.put("CUDA_VISIBLE_DEVICES", "");
        } else {
            // A blank value adds no entry, so the kernel keeps the CUDA_VISIBLE_DEVICES of the
            // environment it starts in.
            if (!StringUtils.isBlank(model.cudaVisibleDevices)) {
                extraEnv.put("CUDA_VISIBLE_DEVICES", model.cudaVisibleDevices);
            }
        }

        return extraEnv;
    }

    /**
     * Gathers everything a kernel needs to start (container, cluster, code env, start command and
     * environment) into one KernelConfig, whose short hash makes up part of the desc hash.
     */
    private KernelConfig getKernelConfig(HuggingFaceLocalConnection connection, LLMModelHandle<HFLocalModel> modelHandle) throws IOException {
        String containerConfName = null;

        // Container selection: model setting, else connection setting, else no container
        ContainerExecSelection containerExecSelection = getContainerExecSelection(modelHandle.getModel().containerSelection, connection.params.containerSelection);
        // Only an explicit container records a conf name; with NONE the name stays null, which
        // getAuthCtxForKernels turns into an empty set of allowed container confs.
        if (containerExecSelection.containerMode == ContainerExecSelection.ContainerExecMode.EXPLICIT_CONTAINER) {
            containerConfName = containerExecSelection.containerConf;
        }

        // Extra Env variables to pass to the kernel
        Map<String, String> extraEnv = buildExtraEnv(modelHandle.getModel());

        // Cluster override at HF connection prevails (can be null)
        String clusterId = connection.params.clusterId;
        // If none is selected, fall back to the builtin or default Kubernetes cluster
        if (clusterId == null) {
            // Runs only when the connection names no cluster; the resulting id is later the only
            // cluster granted to the kernel's API key.
            clusterId = new ClusterSelector().getBuiltinOrDefaultClusterId(Cluster.ClusterArchitecture.KUBERNETES);
        }

        // The code env depends on the platform
        String envName = connection.params.getCodeEnvName(modelHandle.getModel().inferenceSettings.platform);

        // Called before anything else is built, so a missing Python env for the chosen platform
        // makes getClient, wakeUp or reserved-capacity discovery fail here.
        codeEnvResolutionService.checkEnvExists(CodeEnvModel.EnvLang.PYTHON, envName);

        LLMModelHandle.Model model = modelHandle.getModel();
        // The batch size comes from the model if set, otherwise from the default for its query
        // type; image-input support and the fake-server switch are passed into the start command
        // too.
        StartCommand sc = new StartCommand(modelHandle.getModel().handlingMode, connection, modelHandle.getModel().inferenceSettings, getPythonKernelBatchSize(modelHandle.getModel(), AbstractLLMConnection.QueryType.fromModel(model)),
            modelHandle.getModel().getModelCapabilities().supportsImageInputs, useFakeLLMServer());

        // A fine-tuned model's id is parsed into its project, saved-model id and folder on disk,
        // with the base model id as well; any other model is loaded by its HuggingFace id.
        if (modelHandle.getModel().isDKUFineTuned) {
            FullModelId fmi = FullModelId.parse(modelHandle.getModel().getId());
            sc.setSavedModelInfo(fmi.getSavedModelProjectKey(), fmi.getSavedModelID(), fmi.getModelFolder().getAbsolutePath(), modelHandle.getModel().baseModelId);
        } else {
            sc.setHuggingFaceModelInfo(modelHandle.getModel().huggingFaceId);
        }

        return new KernelConfig(connection.name, envName, containerConfName, clusterId, sc, modelHandle.getModel().environmentVariables, extraEnv);
    }

    /**
     * The usage context is keyed by project and encoded LLM id. The job context is read from the
     * calling thread now, because the kernel later starts on an executor thread, where startKernel
     * restores both.
     */
    private KernelDesc getKernelDesc(HuggingFaceLocalConnection connection, String projectKey, LLMModelHandle<HFLocalModel> modelHandle) throws IOException {
        KernelConfig kc = getKernelConfig(connection, modelHandle);
        String llmId = modelHandle.getRef().encodeToId();
        ComputeResourceUsageContext cruContext = ComputeResourceUsageContext.forHFModel(projectKey, llmId);
        // The config's short hash is stored as kernelConfigHash and joined to the model ref id in
        // descHash, so the same model with a different config gets a different desc hash.
        return new KernelDesc(projectKey, modelHandle, kc, kc.toShortHash(), cruContext, JobContext.getCurrentJobContext());
    }

    /**
     * An unknown or vanished kernel id yields an empty log tail and a warning rather than an
     * exception.
     */
    public SmartLogTail getKernelLogs(String kernelId) {
        return manager.getKernelLogs(kernelId).orElseGet(() -> {
            logger.warn("Requested logs for kernel ID '" + kernelId + "', but it doesn't exist.");
            return new SmartLogTail();
        });
    }

    public HuggingFaceKernelPool() {
        // The pool is created with a raw type, so the controller's generics are not checked
        // against the field. The "hf" name and the logger are handed to the pool.
        this.manager = new KernelPool(new KernelPool.KernelController<HuggingFaceKernelClient, KernelGroup, KernelDesc>() {

            @Override
            public @NonNull HuggingFaceKernelClient createKernel(KernelDesc kernelDesc) {
                DSSAuthCtx authCtx = getAuthCtxForKernels(kernelDesc.kernelConfig.clusterId, kernelDesc.kernelConfig.containerConfName, kernelDesc.kernelConfig.hfConnectionName);
                return new HuggingFaceKernelClient(authCtx, kernelDesc.projectKey, kernelDesc.modelHandle, kernelDesc.kernelConfig, kernelDesc.forReservedCapacity, metricsReporter);
            }

            @Override
            public @NonNull CompletableFuture<Void> startKernel(HuggingFaceKernelClient kernel, KernelDesc kernelDesc) {
                return DKUCompletableFuture.runAsync(() -> {
                    try {
                        // Tags log lines from this thread with the kernel id; the inner finally
                        // pops the tag even when the start throws.
                        NDC.push("start-hf-kernel: " + kernel.getKernelId());
                        try {
                            // Set context for async kernel creation, as we're called outside of the HTTPRequest context
                            DSSKernelUtils.setKernelContext(kernelDesc.cruContext, kernelDesc.jobContext, logger);
                            kernel.startKernel();
                            // The engine and max sequence count reported by the running kernel are
                            // stored on the desc; getHardMaxParallelRequests and the status dump
                            // read them later.
                            HuggingFaceKernelClient.GetKernelInfoResponse kernelInfo = kernel.getKernelInfo();
                            kernelDesc.usedEngine = kernelInfo.usedEngine;
                            kernelDesc.maxNumSeqs = kernelInfo.maxNumSeqs;
                        } finally {
                            NDC.pop();
                        }
                    } catch (Throwable t) {
                        // Lets a checked throwable escape the lambda without being wrapped, so the
                        // returned future fails with the original error.
                        throw sneakyThrow(t);
                    }
                }, executorService);
            }

            // Read from general settings on every call, so a change applies without restarting the
            // pool.
            public int getGlobalMaxKernelCount() {
                return ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().generativeAISettings.huggingFaceLocalSettings.maxConcurrentKernels;
            }

            @Override
            public int getAutoscaleTimeWindowSeconds(KernelDesc kernelDesc) {
                CustomHFLocalModel hfModel = getCustomModelUnsafeUnexpanded(kernelDesc.modelRef);
                if (hfModel != null && hfModel.autoscalingTimeWindowSeconds != null && hfModel.autoscalingTimeWindowSeconds > 0) {
                    return hfModel.autoscalingTimeWindowSeconds;
                } else {
                    return ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().generativeAISettings.huggingFaceLocalSettings.kernelIdleTTLSeconds;
                }
            }

            @Override
            public int getHardMaxParallelRequests(KernelDesc kernelDesc) {
                Integer configuredMaxNumSeqs = kernelDesc.modelHandle.getModel().inferenceSettings.maxNumSeqs;
                if (configuredMaxNumSeqs != null) {
                    return configuredMaxNumSeqs;
                } else if (kernelDesc.maxNumSeqs != null) {
                    return kernelDesc.maxNumSeqs;
                } else {
                    return ApplicationConfigurator.getParams().getIntParam("dku.llm.hf.hardMaxRequestsPerKernel", Constants.HARD_MAX_PARALLEL_REQUESTS);
                }
            }

            @Override
            public int getSoftMaxParallelRequests(KernelDesc kernelDesc) {
                CustomHFLocalModel hfModel = getCustomModelUnsafeUnexpanded(kernelDesc.modelRef);
                if (hfModel != null && hfModel.autoscalingTargetRequestsPerKernel != null && hfModel.autoscalingTargetRequestsPerKernel > 0) {
                    return hfModel.autoscalingTargetRequestsPerKernel;
                } else {
                    return ApplicationConfigurator.getParams().getIntParam("dku.llm.hf.softMaxRequestsPerKernel", Constants.SOFT_MAX_PARALLEL_REQUESTS);
                }
            }

            @Override
            public @NonNull CompletableFuture<Void> killKernel(HuggingFaceKernelClient kernel) {
                return CompletableFuture.runAsync(() -> {
                    NDC.push("stop-hf-kernel: " + kernel.getKernelId());
                    try {
                        kernel.close();
                    } catch (Exception e) {
                        logger.error("Error while closing kernel", e);
                    } finally {
                        NDC.pop();
                    }
                }, executorService);
            }

            @Override
            public boolean isAlive(HuggingFaceKernelClient kernel) {
                return kernel.isAlive();
            }

            @Override
            public String getKernelId(HuggingFaceKernelClient kernel) {
                return kernel.getKernelId();
            }

            @Override
            public SmartLogTail getKernelLog(HuggingFaceKernelClient kernel) {
                return kernel.getKernelLog();
            }

            @Override
            public String getPodName(HuggingFaceKernelClient kernel) {
                return kernel.getPodName();
            }

            @Override
            public String getModelId(HuggingFaceKernelClient kernel) {
                return kernel.getModelId();
            }

            // Only the backend process reports reserved capacity; elsewhere the list is empty.
            // Each HF local connection with reserve capacity enabled is copied and decrypted, and
            // every valid, enabled custom model with a positive minKernelCount becomes a request
            // for that many kernels.
            public @NonNull Collection<ReservedCapacityRequest<KernelGroup, KernelDesc>> getKernelsWithMinCount() {
                if (ApplicationConfigurator.getProcessType() != MainLoggingConfigurator.ProcessType.BACKEND) {
                    return Collections.emptyList();
                }
                Collection<ReservedCapacityRequest<KernelGroup, KernelDesc>> kernelsWithMinCount = new ArrayList<>();
                try {
                    ConnectionsDAO.get().listUnsafe().forEach(((s, dssConnection) -> {
                        if (dssConnection instanceof HuggingFaceLocalConnection && ((HuggingFaceLocalConnection) dssConnection).params.enableReserveCapacity) {
                            // Decrypting the deep copy leaves the connection object returned by
                            // the DAO untouched.
                            HuggingFaceLocalConnection hfConn = JSON.deepCopy((HuggingFaceLocalConnection) dssConnection);
                            DSSAuthCtx authCtx = DSSAuthCtx.internalAdminAuth();
                            hfConn.ensureDecrypted(authCtx);
                            Set<String> alreadyListed = new HashSet<>();
                            hfConn.listRawCustomModels().forEach(customHFModel -> {
                                // When custom model ids repeat within one connection, only the
                                // first is used and later ones are only logged, which matches the
                                // first-match lookup in getCustomModelUnsafeUnexpanded.
                                if (!alreadyListed.contains(customHFModel.id)) {
                                    alreadyListed.add(customHFModel.id);
                                    try {
                                        Integer min = customHFModel.minKernelCount;
                                        if (min != null && min > 0) {
                                            HFLocalModel loadedModel;
                                            try {
                                                loadedModel = hfConn.loadRawCustomModel(authCtx, customHFModel);
                                            } catch (Exception e) {
                                                logger.warn("Ignoring custom model due to underlying error during load", e);
                                                // Returning from the lambda skips only this model;
                                                // the loop goes on with the next custom model.
                                                return;
                                            }
                                            if (loadedModel.isValid() && loadedModel.isEnabled()) {
                                                LLMModelHandle<HFLocalModel> modelHandle = hfConn.new ConnectionModelHandle(loadedModel);
                                                // we use a placeholder project key since we don't have a proper one in this case (it's a global model with reserved capacity)
                                                KernelDesc desc = getKernelDesc(hfConn, "__DKU_ANY_PROJECT__", modelHandle);
                                                // Set after the desc is built and not part of
                                                // descHash; createKernel passes it on to the client.
                                                desc.forReservedCapacity = true;
                                                ReservedCapacityRequest<KernelGroup, KernelDesc> reservedCapacityRequest = new ReservedCapacityRequest<>(min, desc, desc.descHash(), desc, desc.groupHash());
                                                kernelsWithMinCount.add(reservedCapacityRequest);
                                            }
                                        }
                                    } catch (Exception e) {
                                        dedupError(String.format("Unable to collect reserved capacity for model %s in HF connection %s", customHFModel.id, hfConn.name), e);
                                    }
                                } else {
                                    logger.infoV("%s overridden by another custom model in connection %s", customHFModel.id, hfConn.name);
                                }
                            });
                        }
                    }));
                } catch (Exception e) {
                    // When the scan fails partway through, requests added before the failure are
                    // still returned.
                    dedupError("Unable to collect reserved capacities for HF models, proceeding without them.", e);
                }
                return kernelsWithMinCount;
            }

            @Override
            public Integer getMaxKernelCount(KernelGroup kernelGroup) {
                try {
                    DSSConnection conn = ConnectionsDAO.get().listUnsafe().get(kernelGroup.modelRef.connection);
                    if (!(conn instanceof HuggingFaceLocalConnection)) return null;
                    HuggingFaceLocalConnection hfConn = (HuggingFaceLocalConnection) conn;

                    CustomHFLocalModel hfModel = getCustomModelUnsafeUnexpanded(hfConn, kernelGroup.modelRef);
                    if (hfModel == null) return null;

                    if (hfModel.maxKernelCount != null) {
                        return hfModel.maxKernelCount >= 0 ? hfModel.maxKernelCount : null;
                    }

                    // no limit for kernels running in containers
                    ContainerExecSelection containerExecSelection = getContainerExecSelection(hfModel.containerSelection, hfConn.params.containerSelection);
                    if (containerExecSelection.containerMode != ContainerExecSelection.ContainerExecMode.NONE) {
                        return null;
                    }

                    // by default at most 1 local kernel per model
                    // but if hfModel.minKernelCount is set and higher than 1, use that count
                    return hfModel.minKernelCount != null ? Math.max(hfModel.minKernelCount, 1) : 1;

                } catch (Exception e) {
                    dedupError(String.format("Unable to find HF connection %s", kernelGroup.modelRef.connection), e);
                    return null;
                }
            }

            @Override
            public boolean isOutdated(KernelDesc kernelDesc) {
                try {
                    var updatedKernelDesc = buildKernelDesc(kernelDesc);
                    return updatedKernelDesc == null || !updatedKernelDesc.descHash().equals(kernelDesc.descHash());
                } catch (Exception e) {
                    dedupError(String.format("[%s] Failed to assess outdatedness of kernel", kernelDesc.descHash()), e);
                    return false;
                }
            }

            @Override
            public boolean canScaleDownOutdated(KernelDesc kernelDesc, int nConsecutiveIterationsWithNoRequest) {
                int maxConsecutiveIterationsWithNoRequest = DKUApp.getParams().getIntParam("dku.llm.hf.maxConsecutiveIterationsWithNoRequest", 3);
                return nConsecutiveIterationsWithNoRequest > maxConsecutiveIterationsWithNoRequest;
            }

            // Rethrows any exception unchanged from within the async start task
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }, "hf", logger);
    }

    /**
     * Searches the raw custom model list and returns the first whose id matches. Refs of any other
     * type, such as fine-tuned saved models, give null, so callers use their defaults.
     */
    private @Nullable CustomHFLocalModel getCustomModelUnsafeUnexpanded(HuggingFaceLocalConnection hfConn, LLMStructuredRef llmRef) {
        if (LLMStructuredRef.LLMType.HUGGINGFACE_TRANSFORMER_LOCAL.equals(llmRef.type)) {
            for (CustomHFLocalModel customModel: (hfConn.listRawCustomModels())) {
                if (Objects.equals(customModel.id, llmRef.model)) {
                    return customModel;
                }
            }
        }
        return null;
    }

    /**
     * Looks the connection up by the ref's name; a connection that is not HF local, or a lookup
     * error (logged through dedupError), gives null.
     */
    private @Nullable CustomHFLocalModel getCustomModelUnsafeUnexpanded(LLMStructuredRef llmRef) {
        if (LLMStructuredRef.LLMType.HUGGINGFACE_TRANSFORMER_LOCAL.equals(llmRef.type)) {
            try {
                DSSConnection conn = ConnectionsDAO.get().listUnsafe().get(llmRef.connection);
                if (!(conn instanceof HuggingFaceLocalConnection)) return null;
                HuggingFaceLocalConnection hfConn = (HuggingFaceLocalConnection) conn;
                return getCustomModelUnsafeUnexpanded(hfConn, llmRef);
            } catch (Exception e) {
                dedupError(String.format("Unable to find model %s in HF connection", llmRef.id), e);
                return null;
            }
        }
        return null;
    }

    /**
     * Creates an in-memory API key for the kernel, limited to using the given cluster, the single
     * container conf if any, and the single HF connection, with base group permissions. Outside
     * the backend process it throws instead.
     */
    private DSSAuthCtx getAuthCtxForKernels(String clusterId, String containerConfName, String connectionName) {
        if (ApplicationConfigurator.getProcessType() != MainLoggingConfigurator.ProcessType.BACKEND) {
            throw new IllegalStateException("HF kernels may only be created in the backend");
        }
        PublicAPIKeysService publicAPIKeysService = SpringUtils.getBean(PublicAPIKeysService.class);
        Cluster.PermissionItem permissionItem = new Cluster.PermissionItem();
        permissionItem.use = true;
        Set<String> authorizedContainerConfs = containerConfName == null ? Set.of() : Set.of(containerConfName);
        Set<String> authorizedLLMConnections = Set.of(connectionName);
        LegacyGlobalScopePublicAPIKey apiKey = publicAPIKeysService.getInMemoryAPIKey("hf-kernel-pool",
            "hf-kernel-pool",
            "",
            UsersDAO.GroupPermissions.baseGroupPermissionsForUnion(),
            Map.of(clusterId, permissionItem),
            authorizedContainerConfs,
            authorizedLLMConnections);
        try {
            return DSSAuthCtx.forAPIKey(apiKey);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A model-level batch size always overrides the per-type defaults; for example, an embedding
     * model with none gets 8 and a chat model gets 2.
     */
    private static int getPythonKernelBatchSize(HFLocalModel model, AbstractLLMConnection.QueryType queryType) {
        if (model.getBatchSize().isPresent()) {
            logger.info("Using user defined batch size");
            return model.getBatchSize().getAsInt();
        }
        return switch(queryType) {
            case textEmbedding, imageEmbedding -> DEFAULT_EMBEDDING_BATCH_SIZE;
            default -> DEFAULT_NON_EMBEDDING_BATCH_SIZE;
        };
    }

    /**
     * Build a kernel description from its kernel group, to allow easy re-creating and comparison with the known configuration of a running kernel.
     * This allows picking up changes in model settings, connection/environment settings, etc
     */
    private @Nullable KernelDesc buildKernelDesc(KernelGroup kernelGroup) throws Exception {
        DSSAuthCtx authCtx = DSSAuthCtx.internalAdminAuth();
        if (LLMStructuredRef.LLMType.SAVED_MODEL_FINETUNED_HUGGINGFACE_TRANSFORMER.equals(kernelGroup.modelRef.type)) {
            SavedModel sm;
            // The transaction only covers loading the saved model and is closed before the version
            // status is read.
            try (Transaction t = transactionService.retrieveOrBeginRead(IsolationLevel.YOLO)) {
                AnyLoc loc = AnyLoc.resolveSmart(kernelGroup.projectKey, kernelGroup.modelRef.savedModelSmartId);
                sm = SpringUtils.getBean(SavedModelsDAO.class).getOrNull(loc);
            }
            if (sm == null) {
                return null;
            }
            // Only the version recorded in the ref counts; if that version was removed, the desc
            // cannot be rebuilt.
            LLMSMVersionHeader vh = LLMSMMgmtService.getStatus_NT(sm).versions.stream()
                .filter(v -> v.versionId.equals(kernelGroup.modelRef.savedModelVersionId))
                .findFirst().orElse(null);
            if (vh == null) {
                return null;
            }
            DSSConnection conn = ConnectionsDAO.get().getConnection(authCtx, kernelGroup.modelRef.connection);
            if (conn instanceof HuggingFaceLocalConnection) {
                HuggingFaceLocalConnection hfConn = (HuggingFaceLocalConnection) conn;
                hfConn.ensureDecrypted(authCtx);
                HFLocalModel originalModel;
                try {
                    originalModel = hfConn.getLLMModelFromSMInfo(authCtx, vh.snippet.llmSMInfo);
                } catch (IllegalArgumentException ex) {
                    // common error if connection is removed
                    return null;
                }
                // Wraps the resolved base model with the version snippet, so the rebuilt desc
                // matches how a fine-tuned client would have built its own.
                SavedLLMModelHandle<HFLocalModel, HFLocalModel> fineTunedModelHandle = new SavedLLMModelHandle<>(kernelGroup.modelRef, vh.snippet, originalModel);
                if (!fineTunedModelHandle.getModel().isValid() || !fineTunedModelHandle.getModel().isEnabled()) {
                    return null;
                }
                // Uses the group's project key, so a reserved-capacity desc is rebuilt with the
                // same placeholder key it was created with.
                return getKernelDesc(hfConn, kernelGroup.projectKey, fineTunedModelHandle);
            }
        } else {
            DSSConnection conn = ConnectionsDAO.get().getConnection(authCtx, kernelGroup.modelRef.connection);
            if (conn instanceof HuggingFaceLocalConnection) {
                HuggingFaceLocalConnection hfConn = (HuggingFaceLocalConnection) conn;
                hfConn.ensureDecrypted(authCtx);
                LLMModelHandle<HFLocalModel> hfModelHandle;
                try {
                    hfModelHandle = hfConn.getLLMModel(authCtx, kernelGroup.modelRef);
                } catch (IllegalArgumentException ex) {
                    // common error if connection/model is removed. Not a cause for alarm.
                    return null;
                }
                if (!hfModelHandle.getModel().isValid() || !hfModelHandle.getModel().isEnabled()) {
                    return null;
                }
                return getKernelDesc(hfConn, kernelGroup.projectKey, hfModelHandle);
            }
        }
        return null;
    }

    public void killAllRequests() {
        // Passes straight to the pool; requests here are those queued or in flight in the pool.
        manager.killAllRequests();
    }

    public void killAllKernels(DeathReason reason) {
        // Stops every kernel of this pool, recording the same death reason for all of them.
        manager.killAllKernels(reason);
    }

    public void killKernel(String kernelId, DeathReason reason) {
        // Stops one kernel by id, whatever its load.
        manager.forceStopKernel(kernelId, reason);
    }

    /**
     * Holds a decrypted connection and the model handle resolved from it, as returned by
     * checkConnectionAndModel.
     */
    public static class CheckedConnectionAndModel {
        public HuggingFaceLocalConnection connection;
        public LLMModelHandle<HFLocalModel> modelHandle;

        public CheckedConnectionAndModel(HuggingFaceLocalConnection hfConnection, LLMModelHandle<HFLocalModel> modelHandle) {
            this.connection = hfConnection;
            this.modelHandle = modelHandle;
        }
    }

    /**
     * Throws if the connection is missing or of another type, or if the model cannot be resolved;
     * the connection is decrypted with the caller's auth context before the model is looked up.
     */
    public CheckedConnectionAndModel checkConnectionAndModel(AuthCtx authCtx, String connectionName, String modelId) throws Exception {
        HuggingFaceLocalConnection hfConnection = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, connectionName, HuggingFaceLocalConnection.class);
        hfConnection.ensureDecrypted(authCtx);

        LLMStructuredRef llmRef = LLMStructuredRef.forHuggingFaceLocalModel(connectionName, modelId);
        LLMModelHandle<HFLocalModel> modelHandle = hfConnection.getLLMModel(authCtx, llmRef);

        return new CheckedConnectionAndModel(hfConnection, modelHandle);
    }

    /**
     * The model is checked first, so an unknown connection or model throws before any kernel is
     * touched. With force, matching requests are cleared before the kernels, and force is also
     * passed to clearKernels.
     */
    public void shutdownModel(AuthCtx authCtx, String connectionName, String modelId, DeathReason reason, boolean force)
        throws Exception {
        // 1. check that the model exists
        checkConnectionAndModel(authCtx, connectionName, modelId);

        // 2. shutdown the model's kernels
        if (force) {
            // Matches on connection name and model id, so descs of that model from every project,
            // including reserved-capacity ones, are cleared.
            manager.clearRequests((kernelDesc) -> connectionName.equals(kernelDesc.kernelConfig.hfConnectionName) && modelId.equals(kernelDesc.modelHandle.getModel().getId()));
        }

        manager.clearKernels((kernelDesc) -> connectionName.equals(kernelDesc.kernelConfig.hfConnectionName) && modelId.equals(kernelDesc.modelHandle.getModel().getId()), reason, force);
    }

    /**
     * Throws for a disabled model. Otherwise it builds a desc with the placeholder project key and
     * submits a no-op request, so the pool routes a request to that desc; the returned future is
     * not awaited.
     */
    public void wakeUp(AuthCtx authCtx, String connectionName, String modelId) throws Exception {
        // 1. check that the model exists
        CheckedConnectionAndModel checkedConnectionAndModel = checkConnectionAndModel(authCtx, connectionName, modelId);

        if (!checkedConnectionAndModel.modelHandle.getModel().isEnabled()) {
            throw new IllegalArgumentException("Model " + modelId + " is not enabled in connection " + connectionName);
        }

        KernelDesc kernelDesc = getKernelDesc(checkedConnectionAndModel.connection, "__DKU_ANY_PROJECT__", checkedConnectionAndModel.modelHandle);
        // This call passes the desc, its hash and a label, with no group or groupHash argument,
        // unlike the client's calls.
        manager.handle((kernel) -> CompletableFuture.completedFuture(null), kernelDesc, kernelDesc.descHash(), "wakeup-model");
    }

    @UIModel
    public static class HFStatusDump {
        /**
         * Copied from KernelPool's static graveyard timeout.
         */
        public int graveyardTimeoutInS;

        public List<KernelDump> kernels = new ArrayList<>();
        public List<KernelDescDump> kernelDescs = new ArrayList<>();

        /**
         * One entry per kernel of the connection; the engine and platform come from the kernel's
         * desc, the rest from the pool's kernel dump.
         */
        public static class KernelDump {
            public String id;
            public @Nullable String podName;
            public String modelId;
            public String kernelDescHash;
            public KernelState state;
            public String startingAtTime;
            public String readyAtTime;
            public String sentencedAtTime;
            public String diedAtTime;
            public long nbActiveRequests;
            public int nbRequestsLastMinute;
            public String usedEngine;

            // for dead kernels only
            public DeathReason deathReason;
            public String deathError;
            public Platform platform;
        }

        /**
         * One entry per desc state in the pool, with its counts of active and pending requests.
         */
        public static class KernelDescDump {
            public String kernelDescHash;
            public String modelId;

            public long nbActiveRequests;
            public long nbPendingRequests;
        }

        /**
         * Filters both kernels and desc states by the connection name stored in each desc's
         * KernelConfig, so one dump holds only that connection's entries; the desc casts assume
         * every entry in the pool dump holds a KernelDesc.
         */
        public static HFStatusDump dumpFrom(PoolDump dump, String connectionName) {
            HFStatusDump newDump = new HFStatusDump();

            newDump.graveyardTimeoutInS = KernelPool.getGraveyardTimeout();
            dump.streamKernels().filter(kernel -> connectionName.equals(((KernelDesc) kernel.kernelDesc).kernelConfig.hfConnectionName)).forEach(kernel -> {
                KernelDump newKernelDump = new KernelDump();
                newKernelDump.id = kernel.id;
                newKernelDump.podName = kernel.podName;
                newKernelDump.modelId = kernel.modelId;
                newKernelDump.kernelDescHash = kernel.kernelDescHash;
                newKernelDump.state = kernel.state;
                newKernelDump.startingAtTime = kernel.startingAtTime;
                newKernelDump.readyAtTime = kernel.readyAtTime;
                newKernelDump.sentencedAtTime = kernel.sentencedAtTime;
                newKernelDump.diedAtTime = kernel.diedAtTime;
                newKernelDump.nbActiveRequests = kernel.nbActiveRequests;
                newKernelDump.nbRequestsLastMinute = kernel.nbRequestsLastMinute;
                newKernelDump.deathReason = kernel.deathReason;
                newKernelDump.deathError = kernel.deathError;
                // usedEngine stays null until the kernel has started and reported its info.
                newKernelDump.usedEngine = ((KernelDesc) kernel.kernelDesc).usedEngine;
                newKernelDump.platform = ((KernelDesc) kernel.kernelDesc).platform;
                newDump.kernels.add(newKernelDump);
            });

            dump.stream().filter(it -> connectionName.equals(((KernelDesc) it.kernelDesc).kernelConfig.hfConnectionName)).forEach(descStateDump -> {
                KernelDescDump newKernelDescDump = new KernelDescDump();
                newKernelDescDump.kernelDescHash = descStateDump.kernelDescHash;
                newKernelDescDump.modelId = ((KernelDesc) descStateDump.kernelDesc).modelHandle.getModel().getId();
                newKernelDescDump.nbActiveRequests = descStateDump.nbActiveRequests;
                newKernelDescDump.nbPendingRequests = descStateDump.nbPendingRequests;

                newDump.kernelDescs.add(newKernelDescDump);
            });

            return newDump;
        }
    }

    public HFStatusDump dumpConnection(String connectionName) {
        // Always asks the pool for a full dump and then filters it to the connection.
        PoolDump dump = manager.dump(true);

        return HFStatusDump.dumpFrom(dump, connectionName);
    }

    public PoolDump dump(boolean full) {
        return manager.dump(full);
    }

    public Map<String, Map<String, Float>> getMetrics(@Nullable List<String> kernelIds) {
        // The kernel id list is passed to the shared reporter unchanged, null included.
        return metricsReporter.getMetrics(kernelIds);
    }

    public Map<String, Map<String, List<Float>>> getMetricsHistory(@Nullable List<String> kernelIds) {
        return metricsReporter.getMetricsHistory(kernelIds);
    }

    /**
     * The key is the message plus the exception's class and message; Cache.get runs the loader
     * only when the key is absent, so an identical error logs once and then stays quiet until 60
     * seconds after it was written.
     */
    private void dedupError(String message, @Nullable Throwable t) {
        ImmutableTriple<String, String, String> key;
        if (t == null) {
            key = new ImmutableTriple<>(message, null, null);
        } else {
            // The exception message is part of the key, so the same failure with a different
            // message is logged separately.
            key = new ImmutableTriple<>(message, t.getClass().getName(), t.getMessage());
        }
        try {
        logCache.get(key, () -> {
            logger.error(message, t);
            return true;
        });
        } catch (ExecutionException e) {
            // Cache.get wraps a loader failure in ExecutionException; it is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    // A kernel group identifies the kernels serving the same model
    static class KernelGroup {
        /**
         * Part of the group but not of groupHash, so groups of the same model in different
         * projects have the same hash.
         */
        final String projectKey;
        final LLMStructuredRef modelRef;
        /**
         * Set to true only by getKernelsWithMinCount, after the desc is built.
         */
        protected boolean forReservedCapacity = false;

        KernelGroup(String projectKey, LLMStructuredRef modelRef) {
            this.projectKey = projectKey;
            this.modelRef = modelRef;
        }

        /**
         * Only the model ref id, so all descs of one model fall into one group whatever their
         * project or config.
         */
        public String groupHash() {
            return modelRef.id;
        }
    }

    /**
     * A group plus the exact kernel configuration. The immutable fields fix its identity, while
     * usedEngine and maxNumSeqs are filled in by startKernel once the kernel is running.
     */
    static class KernelDesc extends KernelGroup {
        final LLMModelHandle<HFLocalModel> modelHandle;
        final KernelConfig kernelConfig;
        final String kernelConfigHash;
        final ComputeResourceUsageContext cruContext;
        final JobContext jobContext;
        public String usedEngine;
        /**
         * Null until the kernel reports its info, and it may stay null if the kernel reports none;
         * getHardMaxParallelRequests then uses the parameter default.
         */
        public @Nullable Integer maxNumSeqs;
        /**
         * Taken from the model's inference settings when the desc is built, and shown in the
         * status dump.
         */
        public Platform platform;

        KernelDesc(String projectKey, LLMModelHandle<HFLocalModel> modelHandle, KernelConfig kernelConfig, String kernelConfigHash, ComputeResourceUsageContext cruContext, JobContext jobContext) {
            super(projectKey, modelHandle.getRef());
            this.modelHandle = modelHandle;
            this.kernelConfig = kernelConfig;
            this.kernelConfigHash = kernelConfigHash;
            this.cruContext = cruContext;
            this.jobContext = jobContext;
            platform = modelHandle.getModel().inferenceSettings.platform;
        }

        /**
         * For example, groupHash "m1" with config hash "h" gives "m1/h"; two descs with equal
         * hashes are treated as interchangeable, whatever project or reserved-capacity flag they
         * carry.
         */
        private String descHash() {
            return groupHash() + "/" + kernelConfigHash;
        }
    }
}
