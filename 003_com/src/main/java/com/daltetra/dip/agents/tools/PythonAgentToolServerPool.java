/*
 * Runs agent tools in pooled Python server kernels. Each request names a descriptor, and the pool
 * reuses or starts a kernel whose pool key matches. buildKernelDesc derives that key from the
 * caller, the tool and every run parameter. getServerAPI sends each call through manager.handle,
 * and wakeUp sends a no-op call to get a kernel started. The controller installed by the
 * constructor creates and starts kernels and reads limits from tool properties or global params.
 * It also retires a kernel once the stored tool is gone or its version tag changes, and it handles
 * dev kernels differently: shorter windows, no retention, and logs exposed.
 */
package com.daltetra.dip.agents.tools;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.kernel.DSSKernelUtils;
import com.daltetra.dip.kernel.KernelPool;
import com.daltetra.dip.llm.LLMRelatedPoolablePythonServerKernelPool;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUCompletableFuture;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PythonAgentToolServerPool extends LLMRelatedPoolablePythonServerKernelPool<PythonAgentToolServer, PythonAgentToolServerKernelDesc, PythonAgentToolServerKernelDesc> {
    /**
     * Used by getAgentToolUnsafe to reload the stored tool when the pool asks whether a kernel is
     * outdated.
     */
    @Autowired
    private AgentToolsDAO agentToolsDAO;
    @Autowired
    private TransactionService transactionService;

    /**
     * Invalidate all kernels for an agent tool, regardless of any descriptor
     */
    public void invalidateKernels(AgentTool tool) {
        // Matches on project key and tool id only, so kernels of every caller, version and
        // parameter set for this tool are cleared together.
        manager.clearKernels(
                kd -> tool.projectKey.equals(kd.projectKey) && tool.id.equals(kd.toolId),
                KernelPool.DeathReason.OUTDATED);
    }

    /**
     * Stop a single dev kernel for a tool
     */
    public boolean stopDevKernel(DSSAuthCtx authCtx, AgentTool tool) {
        // A partial descriptor used only as a match template for isSameDevKernel; it is never
        // handed to the pool, so the pool key and the other run fields stay unset.
        PythonAgentToolServerKernelDesc kernelDesc = new PythonAgentToolServerKernelDesc();
        kernelDesc.authCtx = authCtx;
        kernelDesc.projectKey = tool.projectKey;
        kernelDesc.toolId = tool.id;
        kernelDesc.isDevKernel = true;
        Optional<String> kernelID = manager.getKernelIdFiltered(kd -> kd.isSameDevKernel(kernelDesc));
        // Returns false when no dev kernel matches; otherwise returns whatever forceStopKernel
        // reports for the id found.
        return kernelID.isEmpty() == false ? manager.forceStopKernel(kernelID.get(), KernelPool.DeathReason.USER_REQUEST) : false;
    }

    /**
     * Stop all kernels for a tool
     */
    public void shutdownKernels(String projectKey, String toolId, boolean force) {
        // Same project and tool match as invalidateKernels, but the reason is USER_REQUEST and
        // force is passed through unchanged.
        manager.clearKernels(
                kd -> projectKey.equals(kd.projectKey) && toolId.equals(kd.toolId),
                KernelPool.DeathReason.USER_REQUEST,
                force);
    }

    public static PythonAgentToolServerKernelDesc buildKernelDesc(DSSAuthCtx authCtx, AgentTool tool,
                                           String pyClazz, String code,
                                           String pluginId, String libFolder,
                                           boolean loadPythonLibs,
                                           JsonObject config, JsonObject pluginConfig,
                                           String envName, String containerConfName, String clusterId, boolean devKernel) {
        PythonAgentToolServerKernelDesc kernelDesc = new PythonAgentToolServerKernelDesc();
        kernelDesc.authCtx = authCtx;
        kernelDesc.projectKey = tool.projectKey;
        kernelDesc.toolId = tool.id;
        // An untagged tool records version 0; isOutdated later compares this number with the
        // stored tool's tag.
        kernelDesc.toolVersionNumber = tool.versionTag != null ? tool.versionTag.versionNumber : 0;
        kernelDesc.isDevKernel = devKernel;
        kernelDesc.cruContext = ComputeResourceUsageContext.forPythonAgentTool(authCtx, tool.projectKey, tool.id);
        kernelDesc.pyClazz = pyClazz;
        kernelDesc.code = code;
        kernelDesc.pluginId = pluginId;
        kernelDesc.libFolder = libFolder;
        kernelDesc.loadPythonLibs = loadPythonLibs;
        kernelDesc.config = config;
        kernelDesc.pluginConfig = pluginConfig;
        // The pool limits and timeouts in the controller below are read from these params, so tool
        // properties can override the global defaults.
        kernelDesc.dkuProperties = AbstractSQLConnection.CustomDatabaseProperty.toParams(tool.dkuProperties);
        kernelDesc.singleInstance = tool.singleInstance;
        kernelDesc.envName = envName;
        kernelDesc.containerConfName = containerConfName;
        kernelDesc.clusterId = clusterId;

        // Key definition:
        //  - compute from all parameters of the run()
        kernelDesc.poolKey = authCtx.getIdentifier()
                + "-" + tool.projectKey
                + "-" + tool.id
                + "-" + DigestUtils.sha1Hex(StringUtils.join(new String[] {
                        JSON.json(tool),
                        pyClazz,
                        code,
                        pluginId,
                        libFolder,
                        "" + loadPythonLibs,
                        JSON.json(config),
                        JSON.json(pluginConfig),
                        envName, containerConfName, clusterId, "" + devKernel
                    }, "__DKU__"));
        return kernelDesc;
    }

    public void wakeUp(final DSSAuthCtx authCtx, final String projectKey, AgentTool at) throws Exception {
        PythonAgentToolServerKernelDesc desc = null;
        AgentToolMeta meta = AgentToolsRegistry.getMeta(at.type);
        // The runner is built only to derive the descriptor and is closed right after; tool types
        // whose runner is not Python-based leave desc null and nothing is started.
        try (AgentToolRunner baseRunner = meta.buildRunner(authCtx, projectKey, at)) {
            if (baseRunner instanceof AbstractPythonAgentToolRunner runner) {
                desc = runner.buildKernelDesc();
            }
        }
        if (desc != null) {
            // The submitted action completes at once with null, so the call's only effect is that
            // the pool finds or starts a kernel for this pool key.
            manager.handle(kernel -> CompletableFuture.completedFuture(null), desc, desc.poolKey, null);
        }
    }

    /**
     * Shared by the tool lookup error path, the kernel start context and the KernelPool itself.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.agents.tools.python.pool");

    /**
     * Returns null both when the tool no longer exists and when loading it fails, and isOutdated
     * treats either case as a deleted tool.
     */
    private @Nullable AgentTool getAgentToolUnsafe(PythonAgentToolServerKernelDesc kernelDesc) {
        // Reuses the current transaction if there is one, or opens a read transaction at the YOLO
        // level.
        try (Transaction t = transactionService.retrieveOrBeginRead(IsolationLevel.YOLO)) {
            return agentToolsDAO.getOrNullUnsafe(kernelDesc.projectKey, kernelDesc.toolId);
        } catch (IOException e) {
            logger.errorV(e, "Failed to load agent tool %s.%s", kernelDesc.projectKey, kernelDesc.toolId);
            return null;
        }
    }

    /**
     * An implementation of a {@link PythonAgentToolServerAPI} using a {@link KernelPool} under the hood
     */
    public PythonAgentToolServerAPI getServerAPI(PythonAgentToolServerKernelDesc kernelDesc) {
        // Every method routes through manager.handle with the same descriptor and pool key, so the
        // pool picks, reuses or starts a kernel per call; the last argument is the request object
        // given to the pool.
        return new PythonAgentToolServerAPI() {
            @Override
            public CompletableFuture<AgentToolRunner.AgentToolOutput> runAsync(AgentToolRunner.AgentToolInput input) {
                return manager.handle(kernel -> kernel.runAsync(input), kernelDesc, kernelDesc.poolKey, input);
            }

            @Override
            public CompletableFuture<AgentToolMeta.ToolDescriptor> getResultingDescriptorAsync(AgentTool tool) throws Exception {
                return manager.handle(kernel -> kernel.getResultingDescriptorAsync(tool), kernelDesc, kernelDesc.poolKey, tool);
            }

            @Override
            public CompletableFuture<AgentToolMeta.ToolCallDescription> getToolCallDescriptionAsync(AgentTool tool, LLMClient.FunctionTool toolDescriptor, AgentToolRunner.AgentToolInput input) {
                return manager.handle(kernel -> kernel.getToolCallDescriptionAsync(tool, toolDescriptor, input), kernelDesc, kernelDesc.poolKey, tool);
            }

            @Override
            public CompletableFuture<JsonObject> loadSampleQuery(AgentTool tool) {
                return manager.handle(kernel -> kernel.loadSampleQuery(tool), kernelDesc, kernelDesc.poolKey, tool);
            }

            @Override
            public SmartLogTail getKernelLog() {
                try {
                    // Only dev kernels expose logs. Any failure here, this check included, is
                    // turned by the catch below into a one-line log tail rather than thrown.
                    if (kernelDesc.isDevKernel == false) {
                        throw new IllegalArgumentException("Production kernels can't return logs");
                    }
                    String kernelID = manager.getKernelIdFiltered(kd -> kd.isSameDevKernel(kernelDesc)).orElseThrow(() -> new IllegalArgumentException("Dev kernel not found: " + kernelDesc.getDevKernelKey()));
                    return manager.getKernelLogs(kernelID).orElseThrow(() -> new IllegalArgumentException("Logs not found for dev kernel: " + kernelDesc.getDevKernelKey()));
                } catch (Exception e) {
                    SmartLogTail fakeSLT = new SmartLogTail();
                    // Falls back to toString when the exception carries no message, so the line is
                    // never null.
                    fakeSLT.appendLine(e.getMessage() != null ? e.getMessage() : e.toString());
                    return fakeSLT;
                }
            }

            // Closing the API leaves the pooled kernels untouched, because their lifetime is
            // decided by the pool.
            @Override
            public void close() throws IOException {
                // Nothing to do here
            }
        };
    }

    /**
     * Registers the pool under "python-agent-tool" and installs the controller whose callbacks the
     * KernelPool uses to create, start, size and retire kernels.
     */
    public PythonAgentToolServerPool() {
        super("python-agent-tool");
        setManager(new KernelPool<>(new LLMRelatedPoolablePythonServerKernelController() {

            @Override
            public @NonNull PythonAgentToolServer createKernel(PythonAgentToolServerKernelDesc kernelDesc) {
                return new PythonAgentToolServer(kernelDesc.authCtx, kernelDesc.projectKey, kernelDesc.toolId,
                        kernelDesc.pyClazz, kernelDesc.code, kernelDesc.envName, kernelDesc.containerConfName,
                        kernelDesc.pluginId, kernelDesc.libFolder, kernelDesc.config, kernelDesc.pluginConfig,
                        kernelDesc.loadPythonLibs);
            }

            @Override
            public @NonNull CompletableFuture<Void> startKernel(PythonAgentToolServer kernel, PythonAgentToolServerKernelDesc kernelDesc) {
                // The log directory is per project and tool and is resolved before the task is
                // queued.
                File logBaseDir = DKUApp.getFile("agent-tools", kernelDesc.projectKey, kernelDesc.toolId, "logs");
                return DKUCompletableFuture.runAsync(() -> {
                    try {
                        // Runs inside the async task on executorService, right before
                        // kernel.start.
                        DSSKernelUtils.setKernelContext(kernelDesc.cruContext, kernelDesc.jobContext, logger);
                        kernel.start(kernelDesc.isDevKernel, false, logBaseDir);
                    } catch (Throwable t) {
                        // Any failure, checked or not, is rethrown as is, so the returned future
                        // completes exceptionally with it.
                        throw sneakyThrow(t);
                    }
                }, executorService);
            }

            @Override
            public Long getQueuedRequestTimeoutInNs(PythonAgentToolServerKernelDesc kernelDesc) {
                // Default 1800 s. The 1000L factors keep the product in long arithmetic: 1800
                // gives 1.8e12 ns, far beyond int range.
                return DSSKernelUtils.getIntParamWithFallback(kernelDesc.dkuProperties, "dku.agents.tools.python.queuedRequestTimeoutSeconds", 1800) * 1000L * 1000L * 1000L;
            }

            public int getGlobalMaxKernelCount() {
                // Default 50; passed to getMaxKernelCount as the global ceiling.
                return ApplicationConfigurator.getParams().getIntParam("dku.agents.tools.python.maxKernels", 50);
            }

            @Override
            public int getAutoscaleTimeWindowSeconds(PythonAgentToolServerKernelDesc kernelDesc) {
                // Dev kernels use a 120 s window from global params only, so tool properties
                // cannot change it; production kernels default to 300 s and can be overridden per
                // tool.
                if (kernelDesc.isDevKernel) {
                    return ApplicationConfigurator.getParams().getIntParam("dku.agents.tools.python.dev.autoscaleWindowSeconds", 120);
                }
                return DSSKernelUtils.getIntParamWithFallback(kernelDesc.dkuProperties, "dku.agents.tools.python.autoscaleWindowSeconds", 300);
            }

            @Override
            public int getMinimumRetentionTimeSeconds(PythonAgentToolServerKernelDesc kernelDesc) {
                if (kernelDesc.isDevKernel) {
                    return 0; // Do NOT allow retaining dev kernels, they must be killed as soon as they go idle
                }
                return DSSKernelUtils.getIntParamWithFallback(kernelDesc.dkuProperties, "dku.agents.tools.python.minimumRetentionTimeSeconds", 1800);
            }

            @Override
            public Integer getRequestExecutionTimeoutSeconds(PythonAgentToolServerKernelDesc kernelDesc) {
                // Default 86400 s, that is one day per request.
                return DSSKernelUtils.getIntParamWithFallback(kernelDesc.dkuProperties, "dku.agents.tools.python.requestExecutionTimeoutSeconds", 86400);
            }

            @Override
            public Integer getMaxKernelCount(PythonAgentToolServerKernelDesc kernelDesc) {
                // Combines the global cap, a per-tool count, a per-tool proportion and the tool's
                // singleInstance flag into one limit for this descriptor.
                return DSSKernelUtils.getMaxKernelCount(kernelDesc.dkuProperties,
                        "dku.agents.tools.python.maxKernels",
                        "dku.agents.tools.python.maxKernelsPerAgentTool",
                        "dku.agents.tools.python.maxKernelProportionPerAgentTool",
                        kernelDesc.singleInstance,
                        getGlobalMaxKernelCount());
            }

            @Override
            public int getHardMaxParallelRequests(PythonAgentToolServerKernelDesc kernelDesc) {
                // Default 32 concurrent requests per kernel.
                return DSSKernelUtils.getIntParamWithFallback(kernelDesc.dkuProperties, "dku.agents.tools.python.hardMaxRequestsPerKernel", 32);
            }

            @Override
            public int getSoftMaxParallelRequests(PythonAgentToolServerKernelDesc kernelDesc) {
                // The default is 85% of the hard limit, rounded up: with the hard limit at 32, 32
                // × 0.85 = 27.2, which gives 28.
                return DSSKernelUtils.getIntParamWithFallback(kernelDesc.dkuProperties, "dku.agents.tools.python.softMaxRequestsPerKernel",
                        (int) Math.ceil(getHardMaxParallelRequests(kernelDesc) * 0.85));
            }

            @Override
            public boolean isOutdated(PythonAgentToolServerKernelDesc kernelDesc) {
                AgentTool tool = getAgentToolUnsafe(kernelDesc);
                // An untagged stored tool never counts as outdated, whatever version the kernel
                // recorded; a missing tool always does.
                return tool == null || (tool.versionTag != null && tool.versionTag.versionNumber != kernelDesc.toolVersionNumber);
            }

            @Override
            public boolean canScaleDownOutdated(PythonAgentToolServerKernelDesc kernelDesc, int nConsecutiveIterationsWithNoRequest) {
                if (kernelDesc.isDevKernel) {
                    // Dev kernels may be scaled down after a single idle iteration. Production
                    // kernels need more than the max, which defaults to 3, so at least 4 idle
                    // iterations.
                    return nConsecutiveIterationsWithNoRequest > 0;
                }
                int maxConsecutiveIterationsWithNoRequest = DKUApp.getParams().getIntParam("dku.agents.tools.python.maxConsecutiveIterationsWithNoRequest", 3);
                return nConsecutiveIterationsWithNoRequest > maxConsecutiveIterationsWithNoRequest;
            }

            @Override
            public SmartLogTail getKernelLog(PythonAgentToolServer kernel) {
                return kernel.getKernelLog();
            }

            @Override
            public KernelPool.FailureHandlingStrategy kernelActionOnRequestFailure(PythonAgentToolServerKernelDesc kernelDesc, Throwable throwable) {
                // A timed-out request sentences the kernel; every other failure falls back to the
                // parent controller's choice.
                if (throwable instanceof TimeoutException) {
                    return KernelPool.FailureHandlingStrategy.SENTENCE_KERNEL;
                }
                return super.kernelActionOnRequestFailure(kernelDesc, throwable);
            }

            // Rethrows any throwable unchanged, without having to declare it
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // The cast to T is erased at runtime, so nothing is wrapped. The RuntimeException
                // return type lets the call sit in a throw statement inside a Runnable, which
                // cannot declare checked exceptions.
                throw (T) thrown;
            }
        }, "python-agent-tool", logger));
    }
}
