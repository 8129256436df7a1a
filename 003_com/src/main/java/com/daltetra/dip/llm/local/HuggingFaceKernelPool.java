/*
 * Runs local Hugging Face model servers as pooled "kernels" and hands callers an LLMClient that
 * sends each request to one of them. A connection and a model handle are turned into a KernelDesc
 * holding the built KernelConfig, its short hash and the current usage and job contexts. Every
 * client call goes through manager.handle with that desc and its descHash and groupHash, so
 * matching requests share kernels. The controller passed to KernelPool tells the pool how to
 * create, start and kill kernels, what limits apply, which models keep reserved kernels, and when
 * a desc is outdated (rebuilt and compared by hash). The pool, the start/stop executor and the
 * error-dedup cache are shared by all callers.
 */
package com.daltetra.dip.llm.local;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.llm.LLMSMMgmtService.LLMSMVersionHeader;
import com.daltetra.dip.analysis.ml.llm.SavedLLMModelHandle;
import com.daltetra.dip.analysis.model.llm.LLMModelSnippetData;
import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.Cluster.PermissionItem;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.HuggingFaceLocalConnection;
import com.daltetra.dip.connections.HuggingFaceLocalConnection.HFLocalModel;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.LLMStructuredRef.LLMType;
import com.daltetra.dip.llm.kernel.KernelPool;
import com.daltetra.dip.llm.kernel.KernelPool.DeathReason;
import com.daltetra.dip.llm.kernel.KernelPool.KernelSpec;
import com.daltetra.dip.llm.kernel.KernelPool.KernelState;
import com.daltetra.dip.llm.kernel.KernelPoolThreadFactory;
import com.daltetra.dip.llm.kernel.KernelScalingStrategyBuilder;
import com.daltetra.dip.llm.local.HuggingFaceKernelClient.KernelConfig;
import com.daltetra.dip.llm.local.HuggingFaceKernelClient.StartCommand;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsage.InternalLLMUsageData;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.model.GlobalScopePublicAPIKey;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.api.auth.PublicAPIKeysService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKUCompletableFuture;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.com.google.common.cache.Cache;
import com.daltetra.dss.shadelib.com.google.common.cache.CacheBuilder;
import com.daltetra.dss.shadelib.com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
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

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.log4j.NDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.daltetra.dip.analysis.ml.llm.LLMSMMgmtService.getStatus_NT;
import static com.daltetra.dip.transactions.ifaces.IsolationLevel.YOLO;

/**
 * The constructor only builds the pool and its controller. The injected services are read later,
 * inside getKernelConfig and buildKernelDesc, which run from getClient or from pool callbacks.
 */
@Service
public class HuggingFaceKernelPool {

    /**
     * Lets getKernelConfig check that the connection's Python code env exists every time a kernel
     * config is built.
     */
    @Autowired
    private CodeEnvResolutionService codeEnvResolutionService;
    /**
     * Provides the read transaction that buildKernelDesc needs to look up fine-tuned saved models.
     */
    @Autowired
    private TransactionService transactionService;

    /**
     * Typed by kernel client, grouping key and descriptor. KernelGroup drives per-model maximum
     * counts. KernelDesc carries everything needed to create and start one kernel.
     */
    private final KernelPool<HuggingFaceLocalClient, KernelGroup, KernelDesc> manager;

    /**
     * startKernel and killKernel submit their blocking work here, so the futures they return
     * complete on these named threads rather than on the caller's.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool(
            new ThreadFactoryBuilder().setNameFormat("hf-kernel-pool-startstop-%d").build());

    /**
     * One builder instance is handed to every HuggingFaceLocalClient created by createKernel.
     */
    private final HuggingFaceKernelBuilder kernelBuilder = new HuggingFaceKernelBuilder();

    /**
     * Key under which kernels of the same model are grouped, whatever their kernel config. authCtx
     * is null for reserved-capacity descs, which getKernelsWithMinCount builds without a user.
     */
    static class KernelGroup {
        @Nullable
        final AuthCtx authCtx;
        final String projectKey;
        final LLMStructuredRef modelRef;

        /**
         * Set to true only in getKernelsWithMinCount. createKernel then swaps in a cluster-scoped
         * API-key auth context and passes the flag on to the client.
         */
        protected boolean forReservedCapacity = false;

        KernelGroup(AuthCtx authCtx, String projectKey, LLMStructuredRef modelRef) {
            this.authCtx = authCtx;
            this.projectKey = projectKey;
            this.modelRef = modelRef;
        }

        /**
         * The model ref id alone, so two descs for the same model with different kernel configs
         * fall into one group. Used as the group key in manager.handle and KernelSpec.
         */
        public String groupHash() {
            return modelRef.id;
        }
    }

    /**
     * A full kernel descriptor. Its descHash adds the config short hash to the group hash, so any
     * change that alters kc.toShortHash yields a different hash; isOutdated relies on this.
     */
    static class KernelDesc extends KernelGroup {
        final HuggingFaceLocalConnection connection;
        final LLMModelHandle<HFLocalModel> modelHandle;
        final KernelConfig kernelConfig;
        final String kernelConfigHash;
        /**
         * Both contexts are captured when the desc is built and reapplied on the executor thread
         * by startKernel, so kernel start-up is attributed to the caller's project, model and job.
         */
        final ComputeResourceUsageContext cruContext;
        final JobContext jobContext;

        KernelDesc(AuthCtx authCtx,
                   String projectKey,
                   HuggingFaceLocalConnection connection,
                   LLMModelHandle<HFLocalModel> modelHandle,
                   KernelConfig kernelConfig,
                   String kernelConfigHash,
                   ComputeResourceUsageContext cruContext,
                   JobContext jobContext) {
            super(authCtx, projectKey, modelHandle.getRef());
            this.connection = connection;
            this.modelHandle = modelHandle;
            this.kernelConfig = kernelConfig;
            this.kernelConfigHash = kernelConfigHash;
            this.cruContext = cruContext;
            this.jobContext = jobContext;
        }

        /**
         * Example: a model ref id of "m1" with a config short hash of "h1" gives "m1/h1". The
         * forReservedCapacity flag and the auth context play no part in the hash.
         */
        private String descHash() {
            return groupHash() + "/" + kernelConfigHash;
        }
    }

    /**
     * The desc is built once per client, so a missing code env or a bad config fails here with an
     * IOException before any request is sent. All calls of the returned client add to one
     * usageData, which getTotalCRU reports as running totals.
     */
    public LLMClient getClient(AuthCtx authCtx,
                               HuggingFaceLocalConnection connection,
                               String projectKey,
                               LLMModelHandle<HFLocalModel> modelHandle) throws IOException {

        KernelDesc kernelDesc = getKernelDesc(authCtx, connection, projectKey, modelHandle);
        final InternalLLMUsageData usageData = new ComputeResourceUsage.InternalLLMUsageData();

        return new LLMClient() {
            // Every future made through track is recorded here, so close can cancel all requests
            // still in flight.
            private final DKUCompletableFuture.FutureCancellationTracker futureCancellationTracker = new DKUCompletableFuture.FutureCancellationTracker();

            @Override
            public void close() {
                futureCancellationTracker.cancelAll("LLM client closed");
            }

            @Override
            public boolean supportNativeBatch() {
                return false;
            }

            @Override
            public boolean requiresCostLimiting() {
                return false;
            }

            @Override
            public String getProviderId() {
                return "HuggingFaceLocal";
            }

            @Override
            public HuggingFaceLocalConnection getConnection() {
                return connection;
            }

            // Together with supportNativeBatch being false, batches are never sent as one request;
            // completeBatch and embedBatch fan out single queries.
            @Override
            public int getBatchSize(AbstractLLMConnection.QueryType queryType, LLMStructuredRef llmRef) {
                return 1;
            }

            // Uses the model's own parallelism if set, else the fixed soft default of 64. This is
            // not the value of the dku.llm.hf.softMaxRequestsPerKernel param used by the pool.
            @Override
            public int getMaxParallelism() {
                return modelHandle.getModel().getParallelism().orElse(SOFT_MAX_PARALLEL_REQUESTS);
            }

            // Package-private helper used by completeBatch. It records no usage itself; the
            // callers add tokens and time when the future succeeds.
            CompletableFuture<SimpleCompletionResponse> complete(SingleCompletionQuery query, CompletionSettings settings) {
                // The pool picks or starts a kernel for this desc and runs the lambda on it. The
                // desc is passed both as the kernel descriptor and as its group, each with its own
                // hash.
                return futureCancellationTracker.track(() -> manager.handle(
                        kernel -> kernel.asyncComplete(query, settings),
                        kernelDesc,
                        kernelDesc.descHash(),
                        kernelDesc,
                        kernelDesc.groupHash(),
                        query));
            }

            CompletableFuture<SimpleEmbeddingResponse> embed(EmbeddingQuery query, EmbeddingSettings settings) {
                return futureCancellationTracker.track(() -> manager.handle(
                        kernel -> kernel.asyncEmbed(query, settings),
                        kernelDesc,
                        kernelDesc.descHash(),
                        kernelDesc,
                        kernelDesc.groupHash(),
                        query));
            }

            @Override // Responsible for producing usageData
            public void streamComplete(
                    LLMClient.SingleCompletionQuery query,
                    LLMClient.CompletionSettings settings,
                    LLMClient.StreamedCompletionResponseConsumer consumer
            ) throws Exception {
                // Started before the request enters the pool, so the recorded time spans
                // everything up to the footer, including any wait for a free or new kernel.
                Stopwatch sw = Stopwatch.createStarted();
                // Forwards streamed chunks to the caller's consumer. When the footer arrives, it
                // adds that request's tokens, elapsed milliseconds and estimated cost to
                // usageData.
                final LLMClient.StreamedCompletionResponseConsumerProxy wrappedConsumer =
                        new StreamedCompletionResponseConsumerProxy(consumer, footer -> {
                            usageData.incrementTotalPromptTokens(footer.promptTokens);
                            usageData.incrementTotalCompletionTokens(footer.completionTokens);
                            usageData.incrementTotalComputationTimeMS(sw.elapsed(TimeUnit.MILLISECONDS));
                            usageData.incrementEstimatedCostUSD(footer.estimatedCost);
                        });
                final CompletableFuture<Integer> future = futureCancellationTracker.track(() -> manager.handle(
                        kernel -> kernel.asyncStreamComplete(
                                query,
                                settings,
                                wrappedConsumer),
                        kernelDesc,
                        kernelDesc.descHash(),
                        kernelDesc,
                        kernelDesc.groupHash(),
                        query));
                // Waits on the streaming future, so the caller is blocked until the kernel
                // finishes sending.
                DKUCompletableFuture.collectResponse(future);
            }

            @Override
            public boolean supportsStream() {
                return true;
            }

            @Override // Responsible for producing usageData
            public List<SimpleCompletionResponse> completeBatch(List<SingleCompletionQuery> queries, CompletionSettings settings) {
                // Every query is submitted before any result is awaited, so the pool can run them
                // side by side up to its per-kernel and kernel-count limits.
                final List<CompletableFuture<SimpleCompletionResponse>> futures = queries.stream().map(
                        q -> {
                            final Stopwatch sw = Stopwatch.createStarted();
                            final CompletableFuture<SimpleCompletionResponse> future = complete(q, settings);
                            // thenAccept runs only when the future completes normally, so failed
                            // queries add no usage. The original future is returned, not the
                            // thenAccept one, so results keep the order of the queries.
                            future.thenAccept(
                                    response -> {
                                        usageData.incrementTotalPromptTokens(response.promptTokens);
                                        usageData.incrementTotalCompletionTokens(response.completionTokens);
                                        usageData.incrementTotalComputationTimeMS(sw.elapsed(TimeUnit.MILLISECONDS));
                                        usageData.incrementEstimatedCostUSD(response.estimatedCost);
                                    }
                            );
                            return future;
                        }
                ).collect(Collectors.toList());
                // Gathers the responses in the same order as the queries list.
                return DKUCompletableFuture.collectResponsesNoException(futures);
            }

            @Override // Responsible for producing usageData
            public List<SimpleEmbeddingResponse> embedBatch(List<EmbeddingQuery> queries, EmbeddingSettings settings) {
                final List<CompletableFuture<SimpleEmbeddingResponse>> futures = queries.stream().map(
                        q -> {
                            final Stopwatch sw = Stopwatch.createStarted();
                            final CompletableFuture<SimpleEmbeddingResponse> future = embed(q, settings);
                            future.thenAccept(
                                    response -> {
                                        // Embeddings record prompt tokens, time and cost only;
                                        // there are no completion tokens.
                                        usageData.incrementTotalPromptTokens(response.promptTokens);
                                        usageData.incrementTotalComputationTimeMS(sw.elapsed(TimeUnit.MILLISECONDS));
                                        usageData.incrementEstimatedCostUSD(response.estimatedCost);
                                    }
                            );
                            return future;
                        }
                ).collect(Collectors.toList());
                return DKUCompletableFuture.collectResponsesNoException(futures);
            }

            @Override
            public ImageGenerationResponse generateImages(ImageGenerationQuery query) throws Exception {
                // Image generation goes through the same pool path but adds nothing to usageData.
                final CompletableFuture<ImageGenerationResponse> future = futureCancellationTracker.track(() -> manager.handle(
                        kernel -> kernel.asyncGenerateImages(query),
                        kernelDesc,
                        kernelDesc.descHash(),
                        kernelDesc,
                        kernelDesc.groupHash(),
                        query));
                return DKUCompletableFuture.collectResponse(future);
            }

            // The ref passed in labels the usage record. The counters are cumulative since the
            // client was built, so calling this twice returns the same totals plus anything added
            // in between.
            @Override
            public ComputeResourceUsage getTotalCRU(ComputeResourceUsage.LLMUsageType usageType, LLMStructuredRef llmRef) {
                ComputeResourceUsage cru = new ComputeResourceUsage();
                cru.setupLLMUsage(usageType, llmRef.connection, llmRef.type.toString(), llmRef.id);
                cru.llmUsage.setFromInternal(usageData);
                return cru;
            }

            @Override
            public EnrichedLLMStructuredRef getEnrichedRef() {
                return kernelDesc.modelHandle.getEnrichedRef();
            }

            @Override
            public List<LLMClient.ChatMessage> getFormattedPrompt(List<LLMClient.ChatMessage> chatMessages) {
                // Formatting depends only on the model's handling mode, not on the kernel.
                return HuggingFaceLocalClient.getFormattedPrompt(chatMessages, kernelDesc.modelHandle.getModel().handlingMode);
            }
        };
    }

    /**
     * The model's selection wins unless it is INHERIT, then the connection's, and if both inherit,
     * NONE. Example: model INHERIT with connection EXPLICIT_CONTAINER returns the connection's
     * selection.
     */
    private static ContainerExecSelection getContainerExecSelection(
            ContainerExecSelection modelContainerExecSelection,
            ContainerExecSelection connectionContainerExecSelection) {
        if (modelContainerExecSelection.containerMode == ContainerExecSelection.ContainerExecMode.INHERIT) {
            if (connectionContainerExecSelection.containerMode == ContainerExecSelection.ContainerExecMode.INHERIT) {
                return new ContainerExecSelection(ContainerExecSelection.ContainerExecMode.NONE);
            } else {
                return connectionContainerExecSelection;
            }
        } else {
            return modelContainerExecSelection;
        }
    }

    /**
     * Enabled when the FAKE_LLM_SERVER environment variable equals "1" or the
     * dku.llm.hf.fakeLLMServer param is true. The flag is passed into the StartCommand.
     */
    private boolean useFakeLLMServer() {
        boolean fakeLLMServerEnv = "1".equals(System.getenv("FAKE_LLM_SERVER"));
        boolean fakeLLMServerProp = ApplicationConfigurator.getParams().getBoolParam("dku.llm.hf.fakeLLMServer", false);
        return fakeLLMServerEnv || fakeLLMServerProp;
    }

    /**
     * Collects the container, cluster, code env and start command for the model. containerConfName
     * stays null unless the resolved mode is EXPLICIT_CONTAINER. Any change here changes the
     * config hash and therefore the descHash.
     */
    private KernelConfig getKernelConfig(HuggingFaceLocalConnection connection, LLMModelHandle<HFLocalModel> modelHandle) throws IOException {

        String containerConfName = null;
        ContainerExecSelection containerExecSelection = getContainerExecSelection(
                modelHandle.getModel().containerSelection,
                connection.params.containerSelection);
        if (containerExecSelection.containerMode == ContainerExecSelection.ContainerExecMode.EXPLICIT_CONTAINER) {
            containerConfName = containerExecSelection.containerConf;
        }

        String clusterId;
        // With no cluster set on the connection, the builtin or default Kubernetes cluster is
        // used. That cluster id is also what reserved-capacity kernels get permission to use.
        if ((connection.params.clusterId == null)) {
            clusterId = new ClusterSelector().getBuiltinOrDefaultClusterId(Cluster.ClusterArchitecture.KUBERNETES);
        } else {
            clusterId = connection.params.clusterId;
        }

        final String envName = connection.params.getCodeEnvName();
        // Runs every time a config is built, including from isOutdated. If it throws there, the
        // error is logged through dedupError and the kernel counts as not outdated.
        codeEnvResolutionService.checkEnvExists(CodeEnvModel.EnvLang.PYTHON, envName);

        LLMModelHandle.Model model = modelHandle.getModel();
        StartCommand sc = new StartCommand(
                modelHandle.getModel().handlingMode,
                connection,
                modelHandle.getModel().inferenceSettings,
                HuggingFaceLocalClient.getBatchSize(modelHandle.getModel(), AbstractLLMConnection.QueryType.fromModel(model)),
                modelHandle.getModel().getModelCapabilities().supportsImageInputs,
                useFakeLLMServer());

        // A fine-tuned model's id is parsed as a full saved-model id to get its project, saved
        // model id, model folder path and base model. Any other model is started from its Hugging
        // Face id.
        if (modelHandle.getModel().isDKUFineTuned) {
            FullModelId fmi = FullModelId.parse(modelHandle.getModel().getId());
            sc.setSavedModelInfo(fmi.getSavedModelProjectKey(),
                    fmi.getSavedModelID(),
                    fmi.getModelFolder().getAbsolutePath(),
                    modelHandle.getModel().baseModelId);
        } else {
            sc.setHuggingFaceModelInfo(modelHandle.getModel().huggingFaceId);
        }
        // The connection name is what dumpConnection filters on, and clusterId is what
        // createKernel uses to scope the reserved-capacity auth context.
        return new KernelConfig(connection.name, envName, containerConfName, clusterId, sc);
    }

    private KernelDesc getKernelDesc(
            AuthCtx authCtx,
            HuggingFaceLocalConnection connection,
            String projectKey,
            LLMModelHandle<HFLocalModel> modelHandle) throws IOException {

        // The config is built first because its short hash becomes the second half of descHash.
        KernelConfig kc = getKernelConfig(connection, modelHandle);

        String llmId = modelHandle.getRef().encodeToId();
        // Usage is attributed by project key and the encoded LLM id.
        ComputeResourceUsageContext cruContext = ComputeResourceUsageContext.forHFModel(projectKey, llmId);

        // Reads the job context of the calling thread at the moment the desc is built.
        return new KernelDesc(authCtx, projectKey, connection, modelHandle, kc, kc.toShortHash(), cruContext, JobContext.getCurrentJobContext());
    }

    /**
     * An unknown kernel id gives a warning and an empty log tail instead of an exception.
     */
    public SmartLogTail getKernelLogs(String kernelId) {
        return manager.getKernelLogs(kernelId).orElseGet(
                () -> {
                    logger.warn("Requested logs for kernel ID '" + kernelId + "', but it doesn't exist.");
                    return new SmartLogTail(); // empty placeholder
                }
        );
    }

    /**
     * Every limit and setting below is read from configuration when the pool asks for it rather
     * than stored in a field, so new settings take effect on the next call.
     */
    public HuggingFaceKernelPool() {
        this.manager = new KernelPool<>(
                new KernelPool.KernelController<HuggingFaceLocalClient, KernelGroup, KernelDesc>() {
                    @Override
                    public HuggingFaceLocalClient createKernel(KernelDesc kernelDesc) {
                        // Reserved-capacity descs carry a null auth context, so one scoped to the
                        // kernel config's cluster is created here instead.
                        AuthCtx authCtx = kernelDesc.authCtx;
                        if (kernelDesc.forReservedCapacity) {
                            authCtx = getAuthCtxForReservedCapacityKernels(kernelDesc.kernelConfig.clusterId);
                        }

                        return new HuggingFaceLocalClient(authCtx,
                                kernelDesc.projectKey,
                                kernelDesc.connection,
                                kernelDesc.modelHandle,
                                kernelBuilder,
                                kernelDesc.kernelConfig,
                                kernelDesc.forReservedCapacity);
                    }

                    @Override
                    public CompletableFuture<Void> startKernel(HuggingFaceLocalClient kernel, KernelDesc k) {
                        // The NDC tag is pushed and popped in finally, because the cached pool
                        // reuses threads and a leftover tag would mislabel later logs. The
                        // contexts are set before the start so its work is attributed to the
                        // desc's project and job.
                        return DKUCompletableFuture.runAsync(() -> {
                            NDC.push("start-hf-kernel: " + kernel.getKernelId());
                            try {
                                setKernelContext(k.cruContext, k.jobContext, logger);
                                kernel.startKernel();
                            } finally {
                                NDC.pop();
                            }
                        }, executorService);
                    }

                    // Global cap on kernels across all connections, read from general settings
                    // each time.
                    @Override
                    public int getGlobalMaxKernelCount() {
                        return ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().generativeAISettings.huggingFaceLocalSettings.maxConcurrentKernels;
                    }

                    @Override
                    public int getAutoscaleTimeWindowSeconds() {
                        // If a kernel for {group} is idle, we expect the autoscaling to wait
                        // this many seconds after the kernel became idle, with no new active
                        // requests, to purge it.
                        return ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().generativeAISettings.huggingFaceLocalSettings.kernelIdleTTLSeconds;
                    }

                    // Per-kernel hard cap on requests, 256 by default, overridable by param. It is
                    // the same for every desc.
                    @Override
                    public int getHardMaxParallelRequests(KernelDesc k) {
                        return ApplicationConfigurator.getParams().getIntParam("dku.llm.hf.hardMaxRequestsPerKernel", HARD_MAX_PARALLEL_REQUESTS);
                    }

                    // Per-kernel soft cap, 64 by default, overridable by param. It is the same for
                    // every desc.
                    @Override
                    public int getSoftMaxParallelRequests(KernelDesc k) {
                        return ApplicationConfigurator.getParams().getIntParam("dku.llm.hf.softMaxRequestsPerKernel", SOFT_MAX_PARALLEL_REQUESTS);
                    }

                    @Override
                    public CompletableFuture<Void> killKernel(HuggingFaceLocalClient kernel) {
                        // Errors from close are logged and swallowed, so the returned future
                        // completes normally even when closing fails.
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
                    public boolean isAlive(HuggingFaceLocalClient kernel) {
                        return kernel.isAlive();
                    }

                    @Override
                    public String getKernelId(HuggingFaceLocalClient kernel) {
                        return kernel.getKernelId();
                    }

                    @Override
                    public SmartLogTail getKernelLog(HuggingFaceLocalClient kernel) {
                        return kernel.getKernelLog();
                    }

                    @Override
                    public String getPodName(HuggingFaceLocalClient kernel) {
                        return kernel.getPodName();
                    }

                    @Override
                    public String getModelId(HuggingFaceLocalClient kernel) {
                        return kernel.getModelId();
                    }


                    // Returns descHash mapped to a spec and a minimum count for each enabled,
                    // valid custom model whose connection enables reserved capacity. Errors for
                    // one model skip only that model. Errors while listing give back whatever was
                    // gathered so far.
                    @Override
                    public Map<String, Pair<KernelSpec<KernelGroup, KernelDesc>, Integer>> getKernelsWithMinCount() {
                        // Outside the backend no reserved kernels are requested, which also keeps
                        // getAuthCtxForReservedCapacityKernels from being reached there.
                        if (ApplicationConfigurator.getProcessType() != MainLoggingConfigurator.ProcessType.BACKEND) {
                            // Reserved capacity only applies in the backend
                            return Collections.emptyMap();
                        }

                        Map<String, Pair<KernelSpec<KernelGroup, KernelDesc>, Integer>> kernelsWithMinCount = new HashMap<>();
                        try {
                            // Only Hugging Face local connections with enableReserveCapacity set
                            // take part; other connections are passed over.
                            ConnectionsDAO.get().listUnsafe().forEach((s, dssConnection) -> {
                                if (dssConnection instanceof HuggingFaceLocalConnection hfConn
                                        && hfConn.params.enableReserveCapacity) {

                                    // Make a copy, and decrypt it
                                    hfConn = (HuggingFaceLocalConnection) JSON.deepCopy(dssConnection);
                                    hfConn.ensureDecrypted();
                                    // Tracks ids per connection so that, among custom models
                                    // sharing an id, only the first one listed counts.
                                    Set<String> alreadyListed = new HashSet<>();

                                    for (HuggingFaceLocalConnection.CustomHFLocalModel customHFModel : hfConn.listRawCustomModels()) {
                                        if (alreadyListed.contains(customHFModel.id)) {
                                            // Only the first custom model with a given id is used
                                            logger.infoV("%s overridden by another custom model in connection %s", customHFModel.id, hfConn.name);
                                            continue;
                                        }
                                        alreadyListed.add(customHFModel.id);

                                        try {
                                            // A null, zero or negative minimum means the model has
                                            // no reserved capacity. Example: minKernelCount 2 is
                                            // paired with the spec as the count 2.
                                            Integer min = customHFModel.minKernelCount;
                                            if (min == null || min <= 0) {
                                                continue;
                                            }

                                            HFLocalModel loadedModel;
                                            try {
                                                // Load failures are logged as plain warnings, not
                                                // through dedupError, so each call logs them again.
                                                loadedModel = hfConn.loadRawCustomModel(customHFModel);
                                            } catch (Exception e) {
                                                logger.warn("Ignoring custom model due to underlying error during load", e);
                                                continue;
                                            }

                                            if (!loadedModel.isValid() || !loadedModel.isEnabled()) {
                                                continue;
                                            }

                                            LLMModelHandle<HFLocalModel> modelHandle = hfConn.new ConnectionModelHandle(loadedModel);

                                            // The fixed project key and the null auth context mean
                                            // the desc is not tied to any project or user;
                                            // createKernel supplies the auth context later.
                                            KernelDesc desc = getKernelDesc(
                                                    null, // no auth context; reserved capacity kernels get their own at creation
                                                    hfConn,
                                                    "__DKU_ANY_PROJECT__",
                                                    modelHandle);
                                            // Set after construction because the constructor
                                            // leaves it false. It is not part of descHash, so a
                                            // reserved desc and a user desc for the same model and
                                            // config share one hash.
                                            desc.forReservedCapacity = true;

                                            KernelSpec<KernelGroup, KernelDesc> kernelSpec = new KernelSpec<>(
                                                    desc,
                                                    desc.descHash(),
                                                    desc,
                                                    desc.groupHash());
                                            kernelsWithMinCount.put(desc.descHash(), new Pair<>(kernelSpec, min));

                                        } catch (Exception e) {
                                            // Caught per model so that one broken model does not
                                            // drop the reserved capacity of the others. dedupError
                                            // logs the same failure at most once per 60 seconds.
                                            dedupError(String.format("Unable to collect reserved capacity for model %s in HF connection %s", customHFModel.id, hfConn.name), e);
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {
                            // Catches failures while listing or iterating the connections; the map
                            // gathered up to that point is still returned.
                            dedupError("Unable to collect reserved capacities for HF models, proceeding without them.", e);
                        }
                        return kernelsWithMinCount;
                    }

                    // Other models look up the first custom model in the connection whose id
                    // matches the ref's model and return its maxKernelCount, which may itself be
                    // null. No match or any error returns null.
                    @Override
                    public Integer getMaxKernelCount(KernelGroup kernelGroup) {
                        if (LLMType.SAVED_MODEL_FINETUNED_HUGGINGFACE_TRANSFORMER.equals(kernelGroup.modelRef.type)) {
                            // No per-model max for fine-tuned models
                            return null;
                        }
                        try {
                            HuggingFaceLocalConnection hfConn = ConnectionsDAO.get()
                                    .getMandatoryConnectionAs(kernelGroup.authCtx, kernelGroup.modelRef.connection, HuggingFaceLocalConnection.class);

                            for (HuggingFaceLocalConnection.CustomHFLocalModel customModel : hfConn.listRawCustomModels()) {
                                if (!Objects.equals(customModel.id, kernelGroup.modelRef.model)) {
                                    continue;
                                }
                                return customModel.maxKernelCount;
                            }
                        } catch (Exception e) {
                            dedupError(String.format("Unable to collect max capacity for model %s in HF connection %s", kernelGroup.modelRef.model, kernelGroup.modelRef.connection), e);
                        }
                        return null;
                    }

                    // Rebuilds the desc from the current connection, model and saved model. It is
                    // outdated when the rebuild returns null (model gone, invalid or disabled) or
                    // its descHash differs. Example: a change that alters kc.toShortHash gives
                    // "m1/h2" against "m1/h1" and returns true. An exception logs and returns
                    // false, so the kernel is kept.
                    @Override
                    public boolean isOutdated(KernelDesc kernelDesc) {
                        try {
                            KernelDesc updatedKernelDesc = buildKernelDesc(kernelDesc);
                            return updatedKernelDesc == null
                                    || !updatedKernelDesc.descHash().equals(kernelDesc.descHash());
                        } catch (Exception e) {
                            dedupError(String.format("[%s] Failed to assess outdatedness of kernel", kernelDesc.descHash()), e);
                            return false;
                        }
                    }
                },
                new KernelScalingStrategyBuilder(),
                new KernelPoolThreadFactory("hf"),
                logger
        );
    }

    /**
     * Builds an in-memory API key with base group permissions and a use permission on the one
     * given cluster only. An IOException from building the auth context is rethrown unchecked, so
     * createKernel fails with it.
     */
    private DSSAuthCtx getAuthCtxForReservedCapacityKernels(String clusterId) {
        if (ApplicationConfigurator.getProcessType() != MainLoggingConfigurator.ProcessType.BACKEND) {
            // This is very specific to the backend
            throw new IllegalStateException("Reserved capacity is only allowed in the backend");
        }

        // In-memory API key for the kernel pool, allowed to use the given cluster,
        // independent of which user will eventually use the kernel.
        PublicAPIKeysService publicAPIKeysService = SpringUtils.getBean(PublicAPIKeysService.class);
        PermissionItem permissionItem = new PermissionItem();
        permissionItem.use = true;
        GlobalScopePublicAPIKey apiKey = publicAPIKeysService.getInMemoryAPIKey(
                "hf-kernel-pool",
                "hf-kernel-pool",
                "",
                UsersDAO.GroupPermissions.baseGroupPermissionsForUnion(),
                Map.of(clusterId, permissionItem));
        try {
            return DSSAuthCtx.forAPIKey(apiKey);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null when the saved model or its version is missing, when the model lookup throws
     * IllegalArgumentException, or when the model is invalid or disabled. Other exceptions, such
     * as a missing connection, are thrown to the caller.
     */
    @Nullable
    private KernelDesc buildKernelDesc(KernelGroup kernelGroup) throws Exception {
        if (LLMType.SAVED_MODEL_FINETUNED_HUGGINGFACE_TRANSFORMER.equals(kernelGroup.modelRef.type)) {
            // Fetch the associated saved model
            SavedModel sm;
            // The transaction covers only the saved-model lookup and is closed by
            // try-with-resources before the version and connection steps.
            try (Transaction t = transactionService.retrieveOrBeginRead(YOLO)) {
                AnyLoc loc = AnyLoc.resolveSmart(kernelGroup.projectKey, kernelGroup.modelRef.savedModelSmartId);
                sm = SpringUtils.getBean(SavedModelsDAO.class).getOrNull(loc);
            }
            if (sm == null) {
                return null;
            }

            // Find the version
            LLMSMVersionHeader vh = getStatus_NT(sm).versions.stream().filter(v -> v.versionId.equals(kernelGroup.modelRef.savedModelVersionId)).findFirst().orElse(null);
            if (vh == null) {
                return null;
            }

            HuggingFaceLocalConnection hfConn = ConnectionsDAO.get()
                    .getMandatoryConnectionAs(kernelGroup.authCtx, kernelGroup.modelRef.connection, HuggingFaceLocalConnection.class);
            hfConn.ensureDecrypted();
            HuggingFaceLocalConnection.HFLocalModel originalModel;
            try {
                // Maps the version's saved-model info back to the base model defined on the
                // connection; an unknown base model gives null.
                originalModel = hfConn.getLLMModelFromSMInfo(((LLMModelSnippetData) vh.snippet).llmSMInfo);
            } catch (IllegalArgumentException e) {
                return null;
            }

            // Get the sm model
            SavedLLMModelHandle<HFLocalModel, HFLocalModel> fineTunedModelHandle = new SavedLLMModelHandle<>(
                    kernelGroup.modelRef,
                    vh.snippet,
                    originalModel);
            // Validity and enablement are checked on the fine-tuned handle, not only on the base
            // model.
            if (!fineTunedModelHandle.getModel().isValid() || !fineTunedModelHandle.getModel().isEnabled()) {
                return null;
            }

            return getKernelDesc(kernelGroup.authCtx, hfConn, kernelGroup.projectKey, fineTunedModelHandle);
        } else {
            // Non-fine-tuned models are resolved straight from the connection by their ref.
            HuggingFaceLocalConnection hfConn = ConnectionsDAO.get()
                    .getMandatoryConnectionAs(kernelGroup.authCtx, kernelGroup.modelRef.connection, HuggingFaceLocalConnection.class);
            hfConn.ensureDecrypted();
            LLMModelHandle<HFLocalModel> hfModelHandle;
            try {
                hfModelHandle = hfConn.getLLMModel(kernelGroup.modelRef);
            } catch (IllegalArgumentException e) {
                return null;
            }
            if (!hfModelHandle.getModel().isValid() || !hfModelHandle.getModel().isEnabled()) {
                return null;
            }

            return getKernelDesc(kernelGroup.authCtx, hfConn, kernelGroup.projectKey, hfModelHandle);
        }
    }

    /**
     * Passes the request to the pool, which holds all kernel and request state.
     */
    public void killAllRequests() {
        manager.killAllRequests();
    }

    public void killAllKernels(DeathReason reason) {
        manager.killAllKernels(reason);
    }

    /**
     * Kills one kernel by id and records the given reason.
     */
    public void killKernel(String kernelId, DeathReason reason) {
        manager.killKernel(kernelId, reason);
    }

    public KernelPool.PoolDump dump(boolean full) {
        return this.manager.dump(full);
    }

    /**
     * Takes a full pool dump and keeps only kernels whose config names this connection.
     */
    public HFStatusDump dumpConnection(String connectionName) {
        KernelPool.PoolDump dump = manager.dump(true);
        return HFStatusDump.dumpFrom(dump, connectionName);
    }

    /**
     * Copies each kernel's fields out of the pool dump into a flat form, together with the pool's
     * graveyard timeout in seconds.
     */
    public static class HFStatusDump {
        public List<KernelDump> kernels = new ArrayList<>();
        public int graveyardTimeoutInS;

        public static class KernelDump {
            public String id;
            public String podName;
            public String modelId;
            public String group;
            public KernelState state;
            public Instant startingAtTime;
            public Instant readyAtTime;
            public Instant sentencedAtTime;
            public Instant diedAtTime;
            public long nbActiveRequests;
            public DeathReason deathReason;
        }

        /**
         * Kernels of other connections are skipped, so a connection with no kernels gets an empty
         * list. The cast holds because the pool is typed with KernelDesc.
         */
        public static HFStatusDump dumpFrom(KernelPool.PoolDump dump, String connectionName) {
            HFStatusDump newDump = new HFStatusDump();
            newDump.graveyardTimeoutInS = KernelPool.getGraveyardTimeout();
            for (KernelPool.PoolDump.KernelDump kernel : dump.kernels) {
                if (!connectionName.equals(((KernelDesc) kernel.kernelDesc).kernelConfig.hfConnectionName)) {
                    continue;
                }
                KernelDump newKernelDump = new KernelDump();
                newKernelDump.id = kernel.id;
                newKernelDump.podName = kernel.podName;
                newKernelDump.modelId = kernel.modelId;
                newKernelDump.group = kernel.group;
                newKernelDump.state = kernel.state;
                newKernelDump.startingAtTime = kernel.startingAtTime;
                newKernelDump.readyAtTime = kernel.readyAtTime;
                newKernelDump.sentencedAtTime = kernel.sentencedAtTime;
                newKernelDump.diedAtTime = kernel.diedAtTime;
                newKernelDump.nbActiveRequests = kernel.nbActiveRequests;
                newKernelDump.deathReason = kernel.deathReason;
                newDump.kernels.add(newKernelDump);
            }
            return newDump;
        }
    }

    /**
     * Keyed by message, exception class and exception message. Each entry expires 60 seconds after
     * it is written.
     */
    private final Cache<ImmutableTriple<String, String, String>, Boolean> logCache =
            CacheBuilder.newBuilder().expireAfterWrite(Duration.ofSeconds(60)).build();

    /**
     * The loader runs, and the error is logged, only when the key is absent. Example: the same
     * failure every 10 seconds is logged at t=0 and again at the first call after the entry
     * expires, at about t=60 or t=70. A different exception message counts as a new key and is
     * logged at once.
     */
    private void dedupError(String message, @Nullable Throwable t) {
        ImmutableTriple<String, String, String> key;
        if (t == null) {
            key = new ImmutableTriple<>(message, null, null);
        } else {
            key = new ImmutableTriple<>(message, t.getClass().getName(), t.getMessage());
        }
        try {
            // Logging happens inside the loader, so a cache hit returns the cached true without
            // logging.
            logCache.get(key, () -> {
                logger.error(message, t);
                return true;
            });
        } catch (ExecutionException e) {
            // Raised only if the loader throws; it is rethrown unchecked to the caller.
            throw new RuntimeException(e);
        }
    }

    // Default hard and soft limits on parallel requests per kernel
    private final int HARD_MAX_PARALLEL_REQUESTS = 256;
    /**
     * The soft default serves two purposes: the pool's soft limit when no param is set, and the
     * client's parallelism when the model sets none.
     */
    private final int SOFT_MAX_PARALLEL_REQUESTS = 64;

    /**
     * Used by the controller callbacks and also passed to KernelPool, so pool logs share this
     * category.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.hfpool");
}
