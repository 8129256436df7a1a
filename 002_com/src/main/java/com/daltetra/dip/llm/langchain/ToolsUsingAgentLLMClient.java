/*
 * Serves a visual tools-using agent by talking to a Python LLM server that runs the agent class.
 * initOnce validates the settings, picks a code env, container config and cluster, and builds a
 * JSON config from the agent settings plus the agent's id and name. In dev mode it starts a
 * dedicated server that logs under the saved model version's logs folder. Otherwise it obtains a
 * server API from the shared kernel pool. A boolean parameter chooses between two Python agent
 * implementations.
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
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.base.Strings;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

public class ToolsUsingAgentLLMClient extends AbstractAgentLLMClient{

    private static final String PY_CLAZZ_V1 = "daltetra.llm.python.tools_using.ToolUsingAgent";
    private static final String PY_CLAZZ_V2 = "daltetra.llm.python.tools_using_2.ToolUsingAgent";

    public ToolsUsingAgentLLMClient(
            DSSAuthCtx authCtx, String projectKey,
            SavedModel savedModel,
            SavedModel.SavedModelInlineVersion smiv,
            boolean devKernel) {
        super(authCtx, projectKey, savedModel, smiv, devKernel);
    }

    @Override
    protected synchronized void initOnce() throws IOException {
        // Read on every call, before the initialized check. It defaults to false, which selects
        // the first implementation.
        final String pyClazz = DKUApp.getParams().getBoolParam("dku.agents.visual.agenticLoopV2", false) ? PY_CLAZZ_V2 : PY_CLAZZ_V1;
        // A null serverAPI means not yet initialized. Because the method is synchronized,
        // concurrent callers on one instance wait, and later ones see the assigned server.
        if (serverAPI == null) {
            // Runs outside the try, so its IllegalArgumentException reaches the caller without
            // being wrapped.
            validateParameters();
            try {
                String envName = new CodeEnvSelector().selectForLLMAgent();
                String containerConfName = new ContainerExecConfigSelector().selectConfName_autoTXN(authCtx, savedModel.projectKey, smiv.toolsUsingAgentSettings.containerExecSelection);
                // Used only by the kernel pool branch.
                String clusterId = new ClusterSelector().selectForProject(authCtx, savedModel.projectKey).getClusterId();
                JsonObject config = JSON.toJsonObject(smiv.toolsUsingAgentSettings);
                config.addProperty("agentId", savedModel.id);
                config.addProperty("agentName", savedModel.name);
                PythonLLMServerKernelPool kernelPool = SpringUtils.getBean(PythonLLMServerKernelPool.class);
                if (isDevMode()) {
                    File logBaseDir = DKUApp.getFile("saved_models", savedModel.projectKey, savedModel.id, "versions", smiv.versionId, "logs");

                    final PythonLLMServer server = new PythonLLMServer(
                            authCtx, savedModel.projectKey, savedModel.id, smiv.versionId, pyClazz, null, envName, containerConfName, null, null,
                            logBaseDir, config, null, true, false, false);
                    try {
                        server.start();
                    } catch(Exception e) {
                        logger.warn("Kernel failed to start, closing it", e);
                        IOUtils.closeQuietly(server, null);
                        throw e;
                    }
                    serverAPI = server;
                } else {
                    serverAPI = kernelPool.getServerAPI(
                            authCtx, savedModel.projectKey, savedModel.id, smiv, pyClazz, null, config,
                            null, envName, containerConfName, null, null, false, clusterId, smiv.toolsUsingAgentSettings, devKernel);
                }
            } catch (CustomPythonKernelException e){
                throw e;
            } catch(Exception e) {
                throw new IOException("Failed to initialize Python LLM", e);
            }
        }
    }

    private void validateParameters() throws IllegalArgumentException {
        if (Strings.isNullOrEmpty(smiv.toolsUsingAgentSettings.llmId)) {
            throw new IllegalArgumentException("Missing llmId for visual agent, model " + savedModel.id + " version " + smiv.versionId);
        }
        // Prefix test: for agent id abc, any llmId beginning with agent:abc is rejected, which
        // stops the agent from calling itself.
        if (smiv.toolsUsingAgentSettings.llmId.startsWith("agent:" + savedModel.id)) {
            throw new IllegalArgumentException("Illegal self-reference for visual agent, " + savedModel.id + " version " + smiv.versionId);
        }
    }

    @Override
    public String getProviderId() {
        return "tools-using-agent";
    }

    private static DKULogger logger = DKULogger.getLogger("dku.llm.agent");

}
