/*
 * Runs a Spring-managed pool of Python server kernels that answer vector-store (knowledge bank)
 * query tool requests. Callers build a kernel descriptor with buildKernelDesc and then send
 * requests through the API returned by getServerAPI, which routes each input through the shared
 * KernelPool under the descriptor's pool key. wakeUp starts a kernel without sending a request.
 * The controller built in the constructor tells the pool how to create and start kernels, how many
 * to run, how to scale them and when one is outdated. Kernels are cleared on connection events, on
 * tool or knowledge bank changes, or when a user asks.
 */
package com.daltetra.dip.agents.tools.vectorstore;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolRunner;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.kernel.DSSKernelUtils;
import com.daltetra.dip.kernel.KernelPool;
import com.daltetra.dip.llm.LLMRelatedPoolablePythonServerKernelPool;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeUtils;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.notifications.backend.ConnectionChangedEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKUCompletableFuture;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VectorStoreQueryToolServerPool extends LLMRelatedPoolablePythonServerKernelPool<VectorStoreQueryToolServer, VectorStoreQueryToolServerKernelDesc, VectorStoreQueryToolServerKernelDesc> {

    @Autowired
    private AgentToolsDAO agentToolsDAO;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private PubSubService pubSubService;

    /**
     * Tool ids starting with this prefix have no stored agent tool, so isOutdated and
     * getAgentToolUnsafe skip the DAO lookup for them.
     */
    public static final String VIRTUAL_TOOL_ID_PREFIX = "KB_SEARCH_";

    private static final DKULogger logger = DKULogger.getLogger("dku.agents.tools.vectorstore.pool");

    /**
     * Runs after field injection, so pubSubService is set here; the constructor runs before
     * injection and could not subscribe.
     */
    @PostConstruct
    public void init() {
        // If a connection the KB is using changes, we need to restart the tool's kernel(s)
        this.pubSubService.subscribe("connections-changed", this::clearKernelsOnConnectionChange);
    }

    private void clearKernelsOnConnectionChange(ConnectionChangedEvent event) {
        // Creation events are ignored. Any other action clears every kernel whose knowledge bank
        // names the connection, marking it OUTDATED.
        if (event.getAction() == ConnectionChangedEvent.ActionType.CREATED) return;
        String connectionName = event.getConnectionName();
        this.manager.clearKernels(
            kd -> connectionName.equals(kd.rk.connection),
            KernelPool.DeathReason.OUTDATED
        );
    }

    /**
     * Matches on the tool's source project and id, so kernels of this tool are cleared in every
     * context project that uses it.
     */
    public void invalidateKernels(AgentTool tool) {
        this.manager.clearKernels(
            kd -> tool.projectKey.equals(kd.sourceProjectKey) && tool.id.equals(kd.toolId),
            KernelPool.DeathReason.OUTDATED
        );
    }

    /**
     * Matches on the knowledge bank's project key and id, whatever tool or context project the
     * kernel serves.
     */
    public void clearKernels(RetrievableKnowledge rk) {
        this.manager.clearKernels(
            kd -> rk.projectKey.equals(kd.rk.projectKey) && rk.id.equals(kd.rk.id),
            KernelPool.DeathReason.OUTDATED
        );
    }

    public boolean stopDevKernel(DSSAuthCtx authCtx, AgentTool tool) {
        // Only the auth context, source project, tool id and dev flag are filled; this partial
        // descriptor serves purely as the lookup key for isSameDevKernel.
        VectorStoreQueryToolServerKernelDesc kernelDesc = new VectorStoreQueryToolServerKernelDesc();
        kernelDesc.authCtx = authCtx;
        kernelDesc.sourceProjectKey = tool.projectKey;
        kernelDesc.toolId = tool.id;
        kernelDesc.isDevKernel = true;

        Optional<String> kernelID = manager.getKernelIdFiltered(kd -> kd.isSameDevKernel(kernelDesc));
        // No matching dev kernel means there is nothing to stop, so false is returned without
        // calling the manager.
        if (kernelID.isEmpty()) {
            return false;
        }
        return this.manager.forceStopKernel(kernelID.get(), KernelPool.DeathReason.USER_REQUEST);
    }

    public void shutdownKernels(String projectKey, String toolId, boolean force) {
        // Unlike invalidateKernels, this matches the context project rather than the source
        // project. The force flag is passed straight to the manager.
        this.manager.clearKernels(kd -> projectKey.equals(kd.contextProjectKey) && toolId.equals(kd.toolId),
            KernelPool.DeathReason.USER_REQUEST, force);
    }

    public void wakeUp(DSSAuthCtx authCtx, String projectKey, AgentTool at) throws Exception {
        // Only vector-store query tools are accepted; any other type is rejected before a runner
        // is built.
        if (!Objects.equals(VectorStoreQueryTool.META.getType(), at.type)) {
            throw new RuntimeException("Cannot wake up an agent tool with type " + at.type + ".");
        }

        VectorStoreQueryToolServerKernelDesc desc;
        // The runner exists only to derive the descriptor and is closed by try-with-resources
        // straight after. The cast depends on META.buildRunner returning this runner type.
        try (VectorStoreQueryToolRunner runner = (VectorStoreQueryToolRunner) VectorStoreQueryTool.META.buildRunner(authCtx, projectKey, at)) {
            desc = runner.buildKernelDesc();
        }
        // A no-op handler and a null input make the manager find or start a kernel for the pool
        // key without running a request.
        this.manager.handle(kernel -> CompletableFuture.completedFuture(null), desc, desc.poolKey, null);
    }

    public static VectorStoreQueryToolServerKernelDesc buildKernelDesc(DSSAuthCtx authCtx, String contextProjectKey, AgentTool tool, RetrievableKnowledge rk, VectorStoreQueryTool.VectorStoreQueryToolParams params, String envName, String containerConfName, String clusterId, boolean devKernel) throws IOException {
        VectorStoreQueryToolServerKernelDesc kernelDesc = new VectorStoreQueryToolServerKernelDesc();
        kernelDesc.authCtx = authCtx;
        kernelDesc.contextProjectKey = contextProjectKey;
        kernelDesc.sourceProjectKey = tool.projectKey;
        kernelDesc.toolId = tool.id;
        // A tool without a version tag is recorded as version 0.
        kernelDesc.toolVersionNumber = tool.versionTag != null ? tool.versionTag.versionNumber : 0;
        kernelDesc.isDevKernel = devKernel;
        kernelDesc.cruContext = ComputeResourceUsageContext.forPythonAgentTool(authCtx, contextProjectKey, tool.id);
        kernelDesc.rk = rk;
        kernelDesc.params = params;
        kernelDesc.dkuProperties = AbstractSQLConnection.CustomDatabaseProperty.toParams(tool.dkuProperties);
        kernelDesc.singleInstance = tool.singleInstance;
        kernelDesc.envName = envName;
        kernelDesc.containerConfName = containerConfName;
        kernelDesc.clusterId = clusterId;
        // The key is identifier-contextProject-toolId-SHA1, where the hash covers the JSON of
        // tool, knowledge bank and params plus env, container, cluster and dev flag, joined with
        // "__DKU__". For user "u1", project "P" and tool "t7" it looks like "u1-P-t7-" followed by
        // 40 hex characters. Any change in those inputs gives a new key, so requests reach
        // different kernels than before.
        kernelDesc.poolKey = authCtx.getIdentifier() + "-" + contextProjectKey + "-" + tool.id + "-" + DigestUtils.sha1Hex(
            StringUtils.join(new String[]{
                JSON.json(tool),
                JSON.json(rk),
                JSON.json(params),
                envName,
                containerConfName,
                clusterId,
                "" + devKernel
            }, "__DKU__")
        );
        // Captured at build time; isOutdated compares the knowledge bank's current version against
        // this value.
        kernelDesc.rkVersion = RetrievableKnowledgeUtils.getCurrentVersionUnsafe(rk);
        return kernelDesc;
    }

    public VectorStoreQueryToolServerAPI getServerAPI(VectorStoreQueryToolServerKernelDesc kernelDesc) {
        // The returned API keeps only the descriptor. Kernels stay owned by the pool, which is why
        // close below does nothing.
        return new VectorStoreQueryToolServerAPI() {

            @Override
            public CompletableFuture<AgentToolRunner.AgentToolOutput> runAsync(AgentToolRunner.AgentToolInput input) {
                // Each call goes through the manager with the pool key, which picks a running
                // kernel or starts one before running the input.
                return VectorStoreQueryToolServerPool.this.manager.handle(
                    kernel -> kernel.runAsync(input),
                    kernelDesc,
                    kernelDesc.poolKey,
                    input
                );
            }

            @Override
            public SmartLogTail getKernelLog() {
                // Never throws to the caller. Any failure, including asking a production kernel
                // for logs, comes back as a one-line log tail holding the error.
                try {
                    if (!kernelDesc.isDevKernel)
                        throw new IllegalArgumentException("Production kernels can't return logs");

                    String kernelID = VectorStoreQueryToolServerPool.this.manager.getKernelIdFiltered(kd -> kd.isSameDevKernel(kernelDesc))
                        .orElseThrow(() -> new IllegalArgumentException("Dev kernel not found: " + kernelDesc.getDevKernelKey()));
                    return manager.getKernelLogs(kernelID)
                        .orElseThrow(() -> new IllegalArgumentException("Logs not found for dev kernel: " + kernelDesc.getDevKernelKey()));
                } catch (Exception e) {
                    SmartLogTail fakeSLT = new SmartLogTail();
                    // Falls back to toString when an exception carries no message, so the line is
                    // never empty.
                    fakeSLT.appendLine(e.getMessage() != null ? e.getMessage() : e.toString());
                    return fakeSLT;
                }
            }

            @Override
            public void close() throws IOException {}
        };
    }

    public VectorStoreQueryToolServerPool() {
        // The same "vector-store-tool" name is given to the superclass and to the KernelPool
        // below.
        super("vector-store-tool");
        setManager(new KernelPool<>(new LLMRelatedPoolablePythonServerKernelController() {

            /* PythonServerKernelController overrides */

            @Override
            public @NonNull VectorStoreQueryToolServer createKernel(VectorStoreQueryToolServerKernelDesc kernelDesc) {
                // Only constructs the kernel; the Python process is initialised later in
                // startKernel.
                return new VectorStoreQueryToolServer(
                    kernelDesc.authCtx,
                    kernelDesc.contextProjectKey,
                    kernelDesc.rk,
                    kernelDesc.params,
                    CodeEnvSelection.explicitEnv(kernelDesc.envName),
                    kernelDesc.containerConfName,
                    kernelDesc.clusterId
                );
            }

            @Override
            public @NonNull CompletableFuture<Void> startKernel(VectorStoreQueryToolServer kernel, VectorStoreQueryToolServerKernelDesc kernelDesc) {
                // The log directory is per context project and tool, and is resolved before the
                // asynchronous task starts.
                File logBaseDir = DKUApp.getFile("agent-tools", kernelDesc.contextProjectKey, kernelDesc.toolId, "logs");
                return DKUCompletableFuture.runAsync(() -> {
                    // Runs inside the task so the resource usage and job context apply to the
                    // executor thread doing the init.
                    DSSKernelUtils.setKernelContext(kernelDesc.cruContext, kernelDesc.jobContext, logger);
                    AnyLoc toolSmartId = new AnyLoc(kernelDesc.sourceProjectKey, kernelDesc.toolId);
                    kernel.init(kernelDesc.isDevKernel, false, logBaseDir, toolSmartId);
                }, executorService);
            }

            @Override
            public Long getQueuedRequestTimeoutInNs(VectorStoreQueryToolServerKernelDesc kernelDesc) {
                // The seconds value is turned into nanoseconds, and the 1000L factors keep the
                // arithmetic in long. The default of 1800 s gives 1,800,000,000,000 ns, which
                // would overflow an int.
                return DSSKernelUtils.getIntParamWithFallback(kernelDesc.dkuProperties, "dku.agents.tools.vectorstore.queuedRequestTimeoutSeconds", 30 * 60) * 1000L * 1000L * 1000L;
            }

            /* LLMRelatedPoolable*Controller overrides */

            public int getGlobalMaxKernelCount() {
                // A global cap read from application params, defaulting to 50 kernels.
                return ApplicationConfigurator.getParams().getIntParam("dku.agents.tools.vectorstore.maxKernels", 50);
            }

            @Override
            public Integer getMaxKernelCount(VectorStoreQueryToolServerKernelDesc kernelDesc) {
                // Combines the global cap, the per-tool count and the per-tool proportion
                // overrides from the tool's properties, and the singleInstance flag.
                return DSSKernelUtils.getMaxKernelCount(
                    kernelDesc.dkuProperties, "dku.agents.tools.vectorstore.maxKernels",
                    "dku.agents.tools.vectorstore.maxKernelsPerAgentTool",
                    "dku.agents.tools.vectorstore.maxKernelProportionPerAgentTool",
                    kernelDesc.singleInstance,
                    this.getGlobalMaxKernelCount()
                );
            }

            @Override
            public int getHardMaxParallelRequests(VectorStoreQueryToolServerKernelDesc kernelDesc) {
                // Per-kernel ceiling on parallel requests, 32 unless the tool's properties
                // override it.
                return DSSKernelUtils.getIntParamWithFallback(kernelDesc.dkuProperties, "dku.agents.tools.vectorstore.hardMaxRequestsPerKernel", 32);
            }

            @Override
            public int getSoftMaxParallelRequests(VectorStoreQueryToolServerKernelDesc kernelDesc) {
                // The default soft limit is 85% of the hard limit, rounded up. With the hard
                // default of 32 this gives ceil(27.2) = 28.
                return DSSKernelUtils.getIntParamWithFallback(kernelDesc.dkuProperties, "dku.agents.tools.vectorstore.softMaxRequestsPerKernel", (int)Math.ceil(getHardMaxParallelRequests(kernelDesc)*0.85));
            }

            @Override
            public int getAutoscaleTimeWindowSeconds(VectorStoreQueryToolServerKernelDesc kernelDesc) {
                // Dev kernels use a shorter 120 s window from application params only. Production
                // kernels default to 300 s and can be overridden per tool.
                if (kernelDesc.isDevKernel) {
                    return ApplicationConfigurator.getParams().getIntParam("dku.agents.tools.vectorstore.dev.autoscaleWindowSeconds", 2 * 60);
                } else {
                    return DSSKernelUtils.getIntParamWithFallback(kernelDesc.dkuProperties, "dku.agents.tools.vectorstore.autoscaleWindowSeconds", 5 * 60);
                }
            }

            @Override
            public int getMinimumRetentionTimeSeconds(VectorStoreQueryToolServerKernelDesc kernelDesc) {
                // Dev kernels have no minimum retention. Production kernels are kept at least 1800
                // s by default.
                if (kernelDesc.isDevKernel)
                    return 0;
                else
                    return DSSKernelUtils.getIntParamWithFallback(kernelDesc.dkuProperties, "dku.agents.tools.vectorstore.minimumRetentionTimeSeconds", 30 * 60);
            }

            @Override
            public boolean isOutdated(VectorStoreQueryToolServerKernelDesc kernelDesc) {
                // Outdated when the KB version or the stored tool version changed since the kernel was created

                try {
                    // The knowledge bank version is checked first, so virtual tools are also
                    // marked outdated when their knowledge bank changes.
                    String version = RetrievableKnowledgeUtils.getCurrentVersionUnsafe(kernelDesc.rk);
                    if (!Objects.equals(version, kernelDesc.rkVersion)) {
                        return true;
                    }

                    if (kernelDesc.toolId.startsWith(VIRTUAL_TOOL_ID_PREFIX))
                        return false; // virtual KB search tools have no stored agent tool

                    AgentTool tool = getAgentToolUnsafe(kernelDesc);
                    // A deleted tool counts as outdated. A tool without a version tag is never
                    // outdated on version grounds.
                    return tool == null || (tool.versionTag != null && tool.versionTag.versionNumber != kernelDesc.toolVersionNumber);
                } catch (IOException e) {
                    logger.error(String.format("Failed to check if KB %s is outdated", kernelDesc.rk.getFullId()), e);
                    // If the version cannot be read, the kernel is kept rather than cleared.
                    return false;
                }
            }

            private @Nullable AgentTool getAgentToolUnsafe(VectorStoreQueryToolServerKernelDesc kernelDesc) {
                // Returns null without touching storage for virtual ids or when the id or project
                // is missing.
                if (kernelDesc.toolId == null || kernelDesc.sourceProjectKey == null || kernelDesc.toolId.startsWith(VIRTUAL_TOOL_ID_PREFIX)) {
                    return null;
                }

                // A read transaction is obtained just for the DAO lookup and is closed by
                // try-with-resources.
                try (Transaction t = VectorStoreQueryToolServerPool.this.transactionService.retrieveOrBeginRead(IsolationLevel.YOLO)) {
                    return VectorStoreQueryToolServerPool.this.agentToolsDAO.getOrNullUnsafe(kernelDesc.sourceProjectKey, kernelDesc.toolId);
                } catch (IOException e) {
                    logger.error(String.format("Failed to load agent tool %s.%s", kernelDesc.sourceProjectKey, kernelDesc.toolId), e);
                    return null;
                }
            }

            @Override
            public boolean canScaleDownOutdated(VectorStoreQueryToolServerKernelDesc kernelDesc, int nConsecutiveIterationsWithNoRequest) {
                if (kernelDesc.isDevKernel) {
                    // Dev kernels may be scaled down after a single idle iteration. Production
                    // kernels need more than the configured count, so with the default of 3 that
                    // means 4 consecutive idle iterations.
                    return (nConsecutiveIterationsWithNoRequest > 0);  // Allow immediate down-scale of dev kernels
                } else {
                    int maxConsecutiveIterationsWithNoRequest = DKUApp.getParams().getIntParam("dku.agents.tools.vectorstore.maxConsecutiveIterationsWithNoRequest", 3);
                    return (nConsecutiveIterationsWithNoRequest > maxConsecutiveIterationsWithNoRequest);
                }
            }

            /* Custom overrides */
            @Override
            public SmartLogTail getKernelLog(VectorStoreQueryToolServer kernel) {
                // Delegates to the kernel itself; getServerAPI's getKernelLog reaches logs through
                // the manager instead.
                return kernel.getKernelLog();
            }

        }, "vector-store-tool", logger));
    }
}
