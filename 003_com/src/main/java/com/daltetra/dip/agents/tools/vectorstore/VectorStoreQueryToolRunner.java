/*
 * Runs knowledge bank queries for one configured tool through a server API. Construction only
 * stores state; init must run before run. init obtains the API either from a dedicated server
 * started in dev mode or from the shared VectorStoreQueryToolServerPool, using a kernel
 * description built from the code env, cluster and container config. getKernelLog returns null and
 * close does nothing until init has set the API.
 */
package com.daltetra.dip.agents.tools.vectorstore;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolRunner;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.containers.exec.WorkloadType;
import com.daltetra.dip.io.CustomPythonKernelException;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKUCompletableFuture;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;

public class VectorStoreQueryToolRunner implements AgentToolRunner {
    
    private static DKULogger logger = DKULogger.getLogger("dku.agents.tools.vectorstore");
    
    private final RetrievableKnowledge rk;
    private final String projectKey;
    private final AgentTool tool;
    private final DSSAuthCtx authCtx;
    private final boolean devKernel;
    private final boolean devMode;
    private final VectorStoreQueryTool.VectorStoreQueryToolParams params;
    /**
     * Null until init succeeds; run, getKernelLog and close all depend on it.
     */
    private VectorStoreQueryToolServerAPI serverAPI;

    public VectorStoreQueryToolRunner(DSSAuthCtx authCtx, String projectKey, RetrievableKnowledge rk, AgentTool tool,
            VectorStoreQueryTool.VectorStoreQueryToolParams params, boolean devKernel, boolean devMode) {
        this.authCtx = authCtx;
        this.projectKey = projectKey;
        this.tool = tool;
        this.rk = rk;
        this.params = params;
        this.devKernel = devKernel;
        this.devMode = devMode;
    }

    /**
     * INHERIT falls back to the default container selection in the general generative AI settings.
     * The chosen selection is resolved for the USER_CODE workload.
     */
    private String getContainerConfName() throws IOException {
        ContainerExecSelection containerExecSelection;
        if (rk.containerExecSelection.containerMode == ContainerExecSelection.ContainerExecMode.INHERIT) {
            containerExecSelection = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().generativeAISettings.defaultRetrievableKnowledgeContainerExecSelection;
        } else {
            containerExecSelection = rk.containerExecSelection;
        }
        String containerConfName = new ContainerExecConfigSelector().selectName_autoTXN(projectKey, containerExecSelection, WorkloadType.USER_CODE);
        return containerConfName;
    }

    /**
     * Combines code env, cluster and container config into the description that keys the server
     * pool. The tool's descriptor cache key is taken from this description too.
     */
    public VectorStoreQueryToolServerKernelDesc buildKernelDesc() throws Exception {
        String envName = new CodeEnvSelector().selectForPythonRecipe(projectKey, rk.envSelection);
        String clusterId = new ClusterSelector().selectForProject(authCtx, projectKey).getClusterId();
        String containerConfName = getContainerConfName();
        VectorStoreQueryToolServerKernelDesc kernelDesc = VectorStoreQueryToolServerPool.buildKernelDesc(authCtx, projectKey, tool, rk, params, envName, containerConfName, clusterId, devKernel);
        return kernelDesc;
    }

    /**
     * Exceptions of type CustomPythonKernelException pass through unchanged. Every other failure,
     * including a rethrown dev server failure, is wrapped in an IOException.
     */
    @Override
    public void init() throws IOException {
        try {
            VectorStoreQueryToolServerKernelDesc kernelDesc = buildKernelDesc();
            if (devMode) {
                // In dev mode a dedicated server is started with its logs under
                // agent-tools/<projectKey>/<toolId>/logs. It receives the knowledge bank's own env
                // selection, plus the container and cluster from the kernel description.
                File logBaseDir = DKUApp.getFile("agent-tools", tool.projectKey, tool.id, "logs");
                VectorStoreQueryToolServer server = new VectorStoreQueryToolServer(authCtx, projectKey, rk, params, rk.envSelection, kernelDesc.containerConfName, kernelDesc.clusterId);
                try {
                    AnyLoc toolSmartId = new AnyLoc(tool.projectKey, tool.id);
                    server.init(false, true, logBaseDir, toolSmartId);
                } catch (Exception e) {
                    // A server that fails to start is closed quietly before the error propagates,
                    // so no half-started kernel is left behind.
                    logger.warn("Kernel failed to start, closing it", e);
                    IOUtils.closeQuietly(server, null);
                    throw e;
                }
                serverAPI = server;
            } else {
                VectorStoreQueryToolServerPool kernelPool = SpringUtils.getBean(VectorStoreQueryToolServerPool.class);
                serverAPI = kernelPool.getServerAPI(kernelDesc);
            }
        } catch (CustomPythonKernelException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Failed to initialize agent", e);
        }
    }
    
    @Override
    public SmartLogTail getKernelLog() {
        if (serverAPI == null) {
            return null;
        }
        return serverAPI.getKernelLog();
    }

    @Override
    public void close() throws IOException {
        if (serverAPI != null) {
            serverAPI.close();
        }
    }
    
    @Override
    public AgentToolOutput run(AgentToolInput input) throws Exception {
        logger.trace(() -> "Running with input " + JSON.log(input));
        // Blocks until the asynchronous server call completes. init must have run first, or
        // serverAPI is null.
        return DKUCompletableFuture.collectResponse(serverAPI.runAsync(input));
    }

    @Override
    public boolean stopDevKernel() {
        // Always goes through the pool, whether or not this runner was started in dev mode.
        VectorStoreQueryToolServerPool kernelPool = SpringUtils.getBean(VectorStoreQueryToolServerPool.class);
        return kernelPool.stopDevKernel(authCtx, tool);
    }
}
