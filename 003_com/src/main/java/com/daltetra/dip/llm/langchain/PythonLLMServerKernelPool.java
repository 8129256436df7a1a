/*
 * Runs Python LLM server kernels for agent saved-model versions through one shared KernelPool,
 * keyed by the pool key that buildKernelDesc computes. A caller first gets a KernelDesc, either
 * directly or through the agent client picked in wakeUp. The caller then uses getServerAPI, whose
 * methods send each completion or streaming query through manager.handle to a pooled
 * PythonLLMServer. The KernelController built in the constructor tells the pool how to create,
 * start, kill and probe kernels and when they are outdated. It also supplies limits and timeouts
 * read from the agent's properties, with global defaults. Dev kernels are flagged on the desc and
 * get their own autoscale window, no minimum retention, log access and stopping by user, project,
 * model and version.
 */
package com.daltetra.dip.llm.langchain;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.agents.tools.PythonAgentToolServerPool;
import com.daltetra.dip.agents.tools.vectorstore.VectorStoreQueryTool;
import com.daltetra.dip.agents.tools.vectorstore.VectorStoreQueryToolServerPool;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.kernel.DSSKernelUtils;
import com.daltetra.dip.kernel.KernelPool;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKUCompletableFuture;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PythonLLMServerKernelPool {
    /**
     * Spring injects these fields after the constructor has run, so the controller built there
     * reads savedModelsDAO and transactionService only inside its isOutdated callback, never while
     * constructing.
     */
    @Autowired
    private SavedModelsDAO savedModelsDAO;

    @Autowired
    private AgentToolsDAO agentToolsDAO;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private PythonAgentToolServerPool pythonAgentToolServerPool;

    @Autowired
    private VectorStoreQueryToolServerPool vectorStoreQueryToolServerPool;

    /**
     * The kernel is a PythonLLMServer and KernelDesc fills both descriptor type slots. The pool is
     * created once in the constructor and is the only holder of kernel state.
     */
    private final KernelPool<PythonLLMServer, KernelDesc, KernelDesc> manager;

    /**
     * Cached pool with named threads; it runs kernel start and kernel close so those blocking
     * calls never run on the caller's thread.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool(
            new ThreadFactoryBuilder()
                    .setNameFormat("python-llm-poolmgr-%d")
                    .build());

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.python.pool");

    /**
     * Matches on project, model and version only, so every kernel of that version is cleared, dev
     * or not and for every user. A desc field that is null never matches because equals is called
     * on the argument.
     */
    public void shutdownKernels(String projectKey, String savedModelId, String savedModelVersionId, boolean force) {
        manager.clearKernels(kd -> projectKey.equals(kd.projectKey) &&
                savedModelId.equals(kd.savedModelId) &&
                savedModelVersionId.equals(kd.savedModelVersionId), KernelPool.DeathReason.USER_REQUEST, force);
    }

    public KernelPool.PoolDump getKernelDump() {
        return manager.dump(true);
    }

    /**
     * Builds a probe desc holding only the identity fields and the dev flag, which is all
     * isSameDevKernel is given to compare. Returns false when no such dev kernel exists, otherwise
     * whatever forceStopKernel reports.
     */
    public boolean stopDevKernel(DSSAuthCtx authCtx, String projectKey, String savedModelId, String savedModelVersionId) {
        KernelDesc kernelDesc = new KernelDesc();
        kernelDesc.authCtx = authCtx;
        kernelDesc.projectKey = projectKey;
        kernelDesc.savedModelId = savedModelId;
        kernelDesc.savedModelVersionId = savedModelVersionId;
        kernelDesc.isDevKernel = true;
        Optional<String> kernelID = manager.getKernelIdFiltered(kd -> kd.isSameDevKernel(kernelDesc));
        if (kernelID.isEmpty()) {
            return false;
        }
        return manager.forceStopKernel(kernelID.get(), KernelPool.DeathReason.USER_REQUEST);
    }

    /**
     * Ownership needs the kernel to be a dev kernel of exactly this project, model and version,
     * with the same auth identifier. A desc without authCtx is never owned. Because Objects.equals
     * is used, two null identifiers count as equal.
     */
    public boolean isDevKernelOwnedBy(DSSAuthCtx authCtx, String projectKey, String savedModelId, String versionId, String kernelId) {
        Optional<KernelDesc> kernelDesc = manager.getKernelDescByKernelId(kernelId);
        if (kernelDesc.isEmpty()) {
            return false;
        }
        KernelDesc kd = kernelDesc.get();
        return kd.isDevKernel && projectKey.equals(kd.projectKey) && savedModelId.equals(kd.savedModelId) &&
                versionId.equals(kd.savedModelVersionId) &&
                kd.authCtx != null && Objects.equals(authCtx.getIdentifier(), kd.authCtx.getIdentifier());
    }

    /**
     * Stops any kernel, dev or production, but only when its desc belongs to the given model
     * version, so an id from another version returns false instead of stopping it.
     */
    public boolean stopKernelById(String projectKey, String savedModelId, String savedModelVersionId, String kernelId) {
        Optional<KernelDesc> kernelDesc = manager.getKernelDescByKernelId(kernelId);
        if (kernelDesc.isEmpty()) {
            return false;
        }
        KernelDesc kd = kernelDesc.get();
        if (!projectKey.equals(kd.projectKey) || !savedModelId.equals(kd.savedModelId) || !savedModelVersionId.equals(kd.savedModelVersionId)) {
            return false;
        }
        return manager.forceStopKernel(kernelId, KernelPool.DeathReason.USER_REQUEST);
    }

    /**
     * Copies its arguments into a new desc and derives the resource-usage context, the numeric
     * version and the pool key. settings must be non-null because its dkuProperties are read.
     * additionalPluginMetadataKeys is not stored on the desc; it only changes the pool key.
     */
    public static KernelDesc buildKernelDesc(
            DSSAuthCtx authCtx,
            String projectKey,
            String savedModelId,
            SavedModel.SavedModelInlineVersion savedModelVersion,
            String pyClazz,
            String code,
            JsonObject config,
            JsonObject pluginConfig,
            String envName,
            String containerConfName,
            String pluginId,
            String libFolder,
            boolean loadPythonLibs,
            String clusterId,
            SavedModel.AgentSettings settings,
            boolean devKernel,
            List<String> additionalPluginLibs,
            List<String> additionalPluginMetadataKeys) {
        KernelDesc kernelDesc = new KernelDesc();
        kernelDesc.authCtx = authCtx;
        kernelDesc.projectKey = projectKey;
        kernelDesc.savedModelId = savedModelId;
        kernelDesc.savedModelVersionId = savedModelVersion.versionId;
        kernelDesc.isDevKernel = devKernel;
        // The resource-usage context is tagged with an id encoded from the model and version, so
        // usage is attributed to this agent version.
        kernelDesc.cruContext =
                ComputeResourceUsageContext.forPythonAgentKernel(authCtx, projectKey,
                        LLMStructuredRef.forAgentSavedModelVersion(savedModelId, savedModelVersion.versionId).encodeToId());
        // An untagged version records 0, and isOutdated then treats the kernel as current as long
        // as the stored version still has no tag.
        kernelDesc.savedModelVersionVersionNumber = savedModelVersion.versionTag != null ? savedModelVersion.versionTag.versionNumber : 0;
        kernelDesc.pyClazz = pyClazz;
        kernelDesc.code = code;
        kernelDesc.config = config;
        kernelDesc.pluginConfig = pluginConfig;
        kernelDesc.envName = envName;
        kernelDesc.containerConfName = containerConfName;
        kernelDesc.pluginId = pluginId;
        kernelDesc.libFolder = libFolder;
        kernelDesc.loadPythonLibs = loadPythonLibs;
        kernelDesc.clusterId = clusterId;
        kernelDesc.settings = settings;
        // Per-agent properties become Params; every limit and timeout in the controller is looked
        // up in them first, before its fallback.
        kernelDesc.dkuProperties = AbstractSQLConnection.CustomDatabaseProperty.toParams(settings.dkuProperties);
        kernelDesc.additionalPythonLibFolders = additionalPluginLibs;
        // Kernels are only shared between requests whose whole configuration hashes the same
        kernelDesc.poolKey = authCtx.getIdentifier() + "-" +
                projectKey + "-" +
                savedModelId + "-" +
                savedModelVersion.versionId + "-" +
                DigestUtils.sha1Hex(StringUtils.join(new String[]{
                        pyClazz,
                        code,
                        JSON.json(config),
                        JSON.json(pluginConfig),
                        envName,
                        containerConfName,
                        pluginId,
                        libFolder,
                        clusterId,
                        JSON.json(settings),
                        devKernel + "",
                        JSON.json(additionalPluginLibs),
                        JSON.json(additionalPluginMetadataKeys)
                }, "__DKU__"));
        return kernelDesc;
    }

    /**
     * Each supported type gets its own client, used only to build the desc and then closed by
     * try-with-resources. External agents and unknown types throw before anything reaches the
     * pool.
     */
    public void wakeUp(DSSAuthCtx authCtx, String projectKey, SavedModel savedModel, SavedModel.SavedModelInlineVersion smiv) throws Exception {
        KernelDesc kernelDesc;
        switch (savedModel.savedModelType) {
            case TOOLS_USING_AGENT:
            case STRUCTURED_AGENT:
                try (VisualAgentLLMClient client = new VisualAgentLLMClient(authCtx, projectKey, savedModel, smiv, false)) {
                    kernelDesc = client.buildKernelDesc();
                }
                break;
            case PYTHON_AGENT:
                try (PythonAgentLLMClient client = new PythonAgentLLMClient(authCtx, projectKey, savedModel, smiv, false)) {
                    kernelDesc = client.buildKernelDesc();
                }
                break;
            case PLUGIN_AGENT:
                try (PluginAgentLLMClient client = new PluginAgentLLMClient(authCtx, projectKey, savedModel, smiv, false)) {
                    kernelDesc = client.buildKernelDesc();
                }
                break;
            case EXTERNAL_AGENT:
                throw new IllegalStateException("Cannot warm up an external agent kernel");
            default:
                throw new IllegalStateException("Cannot wake up a saved model with type " + savedModel.savedModelType);
        }
        // Sends a no-op through the pool: the function returns an already completed future and the
        // query is null, so nothing is asked of the kernel. Only the desc and pool key, the same
        // ones used for real queries, are handed to the pool.
        manager.handle(k -> CompletableFuture.completedFuture(null),
                kernelDesc, kernelDesc.poolKey, null);
        List<AgentTool> agentTools = new ArrayList<>();
        // Only tools-using agents with a non-null tool list wake their tools; every other type
        // stops after the kernel step.
        if (savedModel.savedModelType == SavedModel.SavedModelType.TOOLS_USING_AGENT && smiv.toolsUsingAgentSettings.tools != null) {
            // All tool lookups share one read transaction, which closes before any tool server is
            // woken. Null entries are skipped, and refs are resolved against the saved model's own
            // project, not the projectKey argument.
            try (Transaction ignored = transactionService.beginRead()) {
                for (SavedModel.UsedTool ut : smiv.toolsUsingAgentSettings.tools) {
                    if (ut == null) continue;
                    AgentTool at = agentToolsDAO.getMandatoryUnsafe(
                            AnyLoc.resolveSmart(savedModel.projectKey, ut.toolRef)
                    );
                    agentTools.add(at);
                }
            }
        }
        for (AgentTool at : agentTools) {
            // Vector store query tools have their own server pool and every other tool type goes
            // to the Python tool pool; either way the tool's own projectKey is passed.
            if (Objects.equals(VectorStoreQueryTool.META.getType(), at.type)) {
                vectorStoreQueryToolServerPool.wakeUp(authCtx, at.projectKey, at);
            } else {
                pythonAgentToolServerPool.wakeUp(authCtx, at.projectKey, at);
            }
        }
    }

    public PythonLLMServerAPI getServerAPI(KernelDesc kernelDesc) {
        // Each returned API has its own cancellation tracker, so closing one API cancels only the
        // futures it started.
        return new PythonLLMServerAPI() {
            private final DKUCompletableFuture.FutureCancellationTracker futureCancellationTracker = new DKUCompletableFuture.FutureCancellationTracker();

            @Override
            public CompletableFuture<LLMClient.SimpleCompletionResponse> processAsync(
                    LLMClient.SingleCompletionQuery query,
                    LLMClient.CompletionSettings settings) {
                // The supplier runs inside track, so the future returned by manager.handle is
                // registered and can be cancelled by close. The query is also passed to the pool
                // alongside the kernel call.
                return futureCancellationTracker.track(() ->
                        manager.handle(
                                k -> {
                                    return k.processAsync(query, settings);
                                },
                                kernelDesc,
                                kernelDesc.poolKey,
                                query
                        )
                );
            }

            @Override
            public CompletableFuture<Integer> streamProcessAsync(
                    LLMClient.SingleCompletionQuery query,
                    LLMClient.CompletionSettings settings, LLMClient.StreamedCompletionResponseConsumer consumer) {
                // Streaming works like processAsync; the consumer is handed to the kernel, and the
                // future yields the Integer that streamProcessAsync returns.
                return futureCancellationTracker.track(() ->
                        manager.handle(
                                k -> {
                                    return k.streamProcessAsync(query, settings, consumer);
                                },
                                kernelDesc,
                                kernelDesc.poolKey,
                                query
                        )
                );
            }

            @Override
            public SmartLogTail getKernelLog() {
                // Any failure, whether a production kernel, no running dev kernel or no logs, is
                // turned into a one-line log holding the error message. Callers therefore always
                // get a SmartLogTail and never an exception.
                try {
                    if (!kernelDesc.isDevKernel) {
                        throw new IllegalArgumentException("Production kernels can't return logs");
                    }
                    String kernelID = manager
                            .getKernelIdFiltered(kd -> kd.isSameDevKernel(kernelDesc))
                            .orElseThrow(() -> new IllegalArgumentException("Dev kernel not found: " + kernelDesc.getDevKernelKey()));
                    return manager
                            .getKernelLogs(kernelID)
                            .orElseThrow(() -> new IllegalArgumentException("Logs not found for dev kernel: " + kernelDesc.getDevKernelKey()));
                } catch (Exception e) {
                    SmartLogTail fakeSLT = new SmartLogTail();
                    // Falls back to toString when the exception has no message, so the line is
                    // never null.
                    fakeSLT.appendLine(e.getMessage() != null ? e.getMessage() : e.toString());
                    return fakeSLT;
                }
            }

            @Override
            public void close() throws IOException {
                // Cancels every future this API tracked, including in-flight streams, with the
                // given reason.
                futureCancellationTracker.cancelAll("Python LLM server API closed");
            }
        };
    }

    public KernelPool.PoolDump dump(boolean full) {
        return manager.dump(full);
    }

    public PythonLLMServerKernelPool() {
        // The controller is the pool's only view of how kernels are made and tuned. Each limit
        // below is read per desc, so agents with different properties get different values.
        manager = new KernelPool<>(new KernelPool.KernelController<PythonLLMServer, KernelDesc, KernelDesc>() {
            @Override
            public @NonNull PythonLLMServer createKernel(KernelDesc kernelDesc) {
                // Logs are stored per version under
                // saved_models/<project>/<model>/versions/<version>/logs.
                File logBaseDir = DKUApp.getFile("saved_models",
                        kernelDesc.projectKey,
                        kernelDesc.savedModelId,
                        "versions",
                        kernelDesc.savedModelVersionId,
                        "logs");
                return new PythonLLMServer(kernelDesc.authCtx,
                        kernelDesc.projectKey,
                        kernelDesc.savedModelId,
                        kernelDesc.savedModelVersionId,
                        kernelDesc.pyClazz,
                        kernelDesc.code,
                        kernelDesc.envName,
                        kernelDesc.containerConfName,
                        kernelDesc.pluginId,
                        kernelDesc.libFolder,
                        logBaseDir,
                        kernelDesc.config,
                        kernelDesc.pluginConfig,
                        false,
                        kernelDesc.isDevKernel,
                        kernelDesc.loadPythonLibs,
                        kernelDesc.additionalPythonLibFolders);
            }

            @Override
            public @NonNull CompletableFuture<Void> startKernel(PythonLLMServer kernel, KernelDesc kernelDesc) {
                // The kernel context is set on the executor thread that runs start, because that
                // is the thread doing the start work. rethrow lets checked throwables from start
                // leave the lambda unwrapped.
                return DKUCompletableFuture.runAsync(() -> {
                    try {
                        DSSKernelUtils.setKernelContext(kernelDesc.cruContext, kernelDesc.jobContext, logger);
                        kernel.start();
                    } catch (Throwable e) {
                        throw rethrow(e);
                    }
                }, executorService);
            }

            @Override
            public Long getQueuedRequestTimeoutInNs(KernelDesc kernelDesc) {
                // The int from the lookup is cast to long before multiplying, which avoids int
                // overflow. The default of 1800 seconds becomes 1800 * 1000 * 1000 * 1000 =
                // 1,800,000,000,000 ns, far above the int maximum of about 2.1e9.
                return (long) (DSSKernelUtils.getIntParamWithFallback(kernelDesc.dkuProperties, "dku.llm.python.queuedRequestTimeoutSeconds", 1800)) * 1000 * 1000 * 1000;
            }

            public int getGlobalMaxKernelCount() {
                // Instance-wide cap read from application params with a default of 50; it feeds
                // the per-agent cap below.
                return ApplicationConfigurator.getParams().getIntParam("dku.llm.python.maxKernels", 50);
            }

            @Override
            public Integer getMaxKernelCount(KernelDesc kernelDesc) {
                // The per-agent cap is computed from the global key, a per-agent count key, a
                // per-agent proportion key, the agent's singleInstance setting and the global cap.
                return DSSKernelUtils.getMaxKernelCount(kernelDesc.dkuProperties,
                    "dku.llm.python.maxKernels",
                    "dku.llm.python.maxKernelsPerAgent", 
                    "dku.llm.python.maxKernelProportionPerAgent",
                    kernelDesc.settings.singleInstance,
                    getGlobalMaxKernelCount());
            }

            @Override
            public int getAutoscaleTimeWindowSeconds(KernelDesc kernelDesc) {
                // Dev kernels read the window from application params only (default 120 seconds);
                // production kernels read it from agent properties first (default 300).
                if (kernelDesc.isDevKernel) {
                    return ApplicationConfigurator.getParams().getIntParam("dku.llm.python.dev.autoscaleWindowSeconds", 120);
                }
                return DSSKernelUtils.getIntParamWithFallback(kernelDesc.dkuProperties, "dku.llm.python.autoscaleWindowSeconds", 300);
            }

            @Override
            public int getMinimumRetentionTimeSeconds(KernelDesc kernelDesc) {
                // Dev kernels have no minimum retention, so the pool may drop them as soon as its
                // other rules allow.
                if (kernelDesc.isDevKernel) {
                    return 0;
                }
                return DSSKernelUtils.getIntParamWithFallback(kernelDesc.dkuProperties, "dku.llm.python.minimumRetentionTimeSeconds", 1800);
            }

            @Override
            public Integer getRequestExecutionTimeoutSeconds(KernelDesc kernelDesc) {
                // The default of 86400 seconds allows one request to run for up to one day.
                return DSSKernelUtils.getIntParamWithFallback(kernelDesc.dkuProperties, "dku.llm.python.requestExecutionTimeoutSeconds", 86400);
            }

            @Override
            public int getHardMaxParallelRequests(KernelDesc kernelDesc) {
                // Default of 32 concurrent requests per kernel before the hard limit is reached.
                return DSSKernelUtils.getIntParamWithFallback(kernelDesc.dkuProperties, "dku.llm.python.hardMaxRequestsPerKernel", 32);
            }

            @Override
            public int getSoftMaxParallelRequests(KernelDesc kernelDesc) {
                // The soft limit defaults to 85% of the hard limit, rounded up: a hard limit of 32
                // gives ceil(27.2) = 28, and a hard limit of 10 gives ceil(8.5) = 9.
                return DSSKernelUtils.getIntParamWithFallback(kernelDesc.dkuProperties, "dku.llm.python.softMaxRequestsPerKernel", (int) Math.ceil(getHardMaxParallelRequests(kernelDesc) * 0.85));
            }

            @Override
            public @NonNull CompletableFuture<Void> killKernel(PythonLLMServer kernel) {
                // Close errors are logged and swallowed, so the returned future always completes
                // normally and the pool continues.
                return CompletableFuture.runAsync(() -> {
                    try {
                        kernel.close();
                    } catch (Exception e) {
                        logger.error("Error while closing kernel", e);
                    }
                }, executorService);
            }

            @Override
            public boolean isAlive(PythonLLMServer kernel) {
                return kernel.isAlive();
            }

            @Override
            public String getKernelId(PythonLLMServer kernel) {
                return kernel.getKernelId();
            }

            @Override
            public SmartLogTail getKernelLog(PythonLLMServer kernel) {
                return kernel.getKernelLog();
            }

            @Override
            public boolean isOutdated(KernelDesc kernelDesc) {
                // A desc without a version id is never outdated.
                if (kernelDesc.savedModelVersionId == null) {
                    return false;
                }
                // A read with the YOLO isolation level, reusing the current transaction when there
                // is one. A deleted model or a deleted version marks the kernel outdated.
                try (Transaction t = transactionService.retrieveOrBeginRead(IsolationLevel.YOLO)) {
                    SavedModel sm = savedModelsDAO.getOrNullUnsafe(kernelDesc.projectKey, kernelDesc.savedModelId);
                    if (sm == null) {
                        return true;
                    }
                    Optional<SavedModel.SavedModelInlineVersion> smiv = sm.getVersion(kernelDesc.savedModelVersionId);
                    // A tagged version is outdated only when its number differs from the one
                    // recorded at build time, e.g. 4 stored versus 5 now. An untagged version is
                    // never outdated here.
                    return smiv.isEmpty() ||
                            (smiv.get().versionTag != null && smiv.get().versionTag.versionNumber != kernelDesc.savedModelVersionVersionNumber);
                } catch (IOException e) {
                    // A read failure is logged and the kernel is kept, since the method falls
                    // through to false.
                    logger.error(String.format("Failed to check if agent %s.%s version %s is outdated",
                            kernelDesc.projectKey, kernelDesc.savedModelId, kernelDesc.savedModelVersionId), e);
                }
                return false;
            }

            @Override
            public KernelPool.FailureHandlingStrategy kernelActionOnRequestFailure(KernelDesc kernelDesc, Throwable throwable) {
                // Only a TimeoutException thrown directly sentences the kernel; any other
                // throwable, including one that merely wraps a timeout, gets the default handling.
                if (throwable instanceof TimeoutException) {
                    return KernelPool.FailureHandlingStrategy.SENTENCE_KERNEL;
                }
                return KernelPool.KernelController.super.kernelActionOnRequestFailure(kernelDesc, throwable);
            }

            @Override
            public boolean canScaleDownOutdated(KernelDesc kernelDesc, int nConsecutiveIterationsWithNoRequest) {
                // An outdated dev kernel may be scaled down after one idle iteration.
                if (kernelDesc.isDevKernel) {
                    return nConsecutiveIterationsWithNoRequest > 0;
                }
                // A production kernel needs more idle iterations than the limit: with the default
                // of 3, it can go down at the fourth.
                int maxConsecutiveIterationsWithNoRequest = DKUApp.getParams().getIntParam("dku.llm.python.maxConsecutiveIterationsWithNoRequest", 3);
                return nConsecutiveIterationsWithNoRequest > maxConsecutiveIterationsWithNoRequest;
            }
        }, "python-llm", logger);
    }

    /**
     * Both bulk operations act on the whole pool, whatever the agent or user.
     */
    public void killAllRequests() {
        manager.killAllRequests();
    }

    public void killAllKernels(KernelPool.DeathReason reason) {
        manager.killAllKernels(reason);
    }

    /** Rethrows any throwable, checked or not, without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged. The
        // RuntimeException return type lets callers write throw rethrow(e) so the compiler sees
        // that the path ends.
        throw (T) thrown;
    }

    /**
     * Describes one kernel configuration. Fields are package-private and filled by buildKernelDesc
     * or by the probe in stopDevKernel, and poolKey decides which pooled kernels can serve a
     * request.
     */
    public static class KernelDesc extends DevKernelDesc {
        DSSAuthCtx authCtx;
        String projectKey;
        String savedModelId;
        String savedModelVersionId;
        /**
         * Version number recorded at build time; isOutdated compares it with the stored version's
         * tag number.
         */
        long savedModelVersionVersionNumber;
        String pyClazz;
        String code;
        JsonObject config;
        JsonObject pluginConfig;
        String envName;
        String containerConfName;
        String pluginId;
        String libFolder;
        boolean loadPythonLibs;
        String clusterId;
        /**
         * Pool entry key; requests that use the same key can share kernels.
         */
        String poolKey;
        SavedModel.AgentSettings settings;
        Params dkuProperties;
        List<String> additionalPythonLibFolders;

        /**
         * Set on the kernel's start thread in startKernel, together with jobContext, to attribute
         * compute resource usage.
         */
        ComputeResourceUsageContext cruContext;

        JobContext jobContext;

        /**
         * The dev key has no config hash, unlike poolKey, so a user has one dev kernel identity
         * per project, model and version even after the code changes. The assert documents that
         * only dev descs should be asked for it.
         */
        @Override
        public String getDevKernelKey() {
            assert isDevKernel;
            return authCtx.getIdentifier() + "-" + projectKey + "-"
                    + savedModelId + "-" + savedModelVersionId;
        }

        public String getProjectKey() {
            return projectKey;
        }

        public String getSavedModelId() {
            return savedModelId;
        }

        public String getSavedModelVersionId() {
            return savedModelVersionId;
        }
    }
}
