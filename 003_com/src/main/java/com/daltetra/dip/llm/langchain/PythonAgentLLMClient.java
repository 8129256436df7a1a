/*
 * Builds and lazily starts the Python server for an agent whose code is stored inline on the saved
 * model version (smiv.code). It follows the same dev-mode-or-pool lifecycle as the plugin agent
 * client. Unlike that client, it selects its code env from the version's settings, loads project
 * Python libs, and passes no plugin id, lib folder or configs. As a result, the Python start
 * command is sent with isPlugin set to false.
 */
package com.daltetra.dip.llm.langchain;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.io.CustomPythonKernelException;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.collect.Lists;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;

public class PythonAgentLLMClient extends AbstractAgentLLMClient {

    public PythonAgentLLMClient(DSSAuthCtx authCtx, String projectKey, SavedModel sm, SavedModel.SavedModelInlineVersion smiv, boolean devKernel) {
        super(authCtx, projectKey, sm, smiv, devKernel);
    }

    public PythonLLMServerKernelPool.KernelDesc buildKernelDesc() throws Exception {
        // The env is chosen the same way as for a Python recipe, from the version's
        // codeEnvSelection, which can differ from the project default.
        String envName = new CodeEnvSelector().selectForPythonRecipe(savedModel.projectKey, smiv.pythonAgentSettings.codeEnvSelection);
        String containerConfName = new ContainerExecConfigSelector().selectConfName_autoTXN(authCtx, savedModel.projectKey,
                smiv.pythonAgentSettings.containerExecSelection);

        String clusterId = new ClusterSelector().selectForProject(authCtx, savedModel.projectKey).getClusterId();

        // The nulls fill the config, plugin config, plugin id and plugin lib folder slots, because
        // an inline agent has no plugin settings.
        return PythonLLMServerKernelPool.buildKernelDesc(
                authCtx, savedModel.projectKey, savedModel.id, smiv, null,
                smiv.code,
                null, null,
                envName, containerConfName,
                null, null,
                true, clusterId, smiv.pythonAgentSettings, devKernel,
                Lists.newArrayList(),
                Lists.newArrayList()
                );
    }

    @Override
    protected synchronized void initOnce() throws IOException {
        if (serverAPI == null) {
            try {
                PythonLLMServerKernelPool.KernelDesc kernelDesc = buildKernelDesc();
                PythonLLMServerKernelPool kernelPool = SpringUtils.getBean(PythonLLMServerKernelPool.class);
                if (isDevMode()) {
                    File logBaseDir = DKUApp.getFile("saved_models", savedModel.projectKey, savedModel.id, "versions", smiv.versionId, "logs");
                    // The dev server runs the inline code with null configs. The trailing flags
                    // set devMode on, devKernel off and loadPythonLibs on, so project libs are
                    // available to the agent code.
                    PythonLLMServer server = new PythonLLMServer(
                            authCtx, savedModel.projectKey, savedModel.id,  smiv.versionId,
                            null, smiv.code,
                            kernelDesc.envName, kernelDesc.containerConfName, null, null,
                            logBaseDir,
                            null,
                            null,
                            true, false, true, Lists.newArrayList());
                    try {
                        server.start();
                    } catch (Exception e) {
                        logger.warn("Kernel failed to start, closing it", e);
                        // The server is closed on a failed start so its kernel process is not left
                        // behind; the original exception still propagates.
                        IOUtils.closeQuietly(server, null);
                        throw e;
                    }
                    serverAPI= server;
                } else {
                    serverAPI = kernelPool.getServerAPI(kernelDesc);
                }
            } catch (CustomPythonKernelException e) {
                // Thrown because the kernel itself failed to start. The error message, python log and JVm traces are very handy, but the backtrace itself
                // is mostly useless, so we don't wrap/log it.
                throw e;
            } catch (Exception e) {
                throw new IOException("Failed to initialize Python LLM", e);
            }
        }
    }

    @Override
    public boolean requiresCostLimiting() {
        return true;
    }

    @Override
    public boolean canBeBlockedByCostLimiting() {
        // A query is blocked if the global free-query limiting property is true or the version's
        // pythonAgentSettings allow it.
        return DKUApp.getProperty("dku.llm.costLimiting.limitFreeQueries", false) || smiv.pythonAgentSettings.canBeBlockedByCostLimiting;
    }

    @Override
    public String getProviderId() {
        // One fixed provider id is shared by every inline Python agent, unlike the per-plugin id
        // of plugin agents.
        return "python-agent";
    }

    private static DKULogger logger = DKULogger.getLogger("dku.llm.python");
}
