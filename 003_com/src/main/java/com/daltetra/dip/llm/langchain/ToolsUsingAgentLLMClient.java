/*
 * Builds the Python kernel for a saved-model version's tool-using agent settings and opens a
 * connection to it the first time it is needed. getPyClazz picks which Python agent class to load.
 * getConfig turns the settings into a JSON config. buildKernelDesc adds the code env, container
 * config, cluster and plugin library folders, then passes everything to PythonLLMServerKernelPool.
 * initOnce runs only while serverAPI is null; it checks the parameters, then either starts a
 * dedicated dev-mode server or takes a server API from the shared pool. The blocks-graph mode
 * changes the Python class, the code-env choice, the extra config keys, the plugin libraries and
 * the validation.
 */
package com.daltetra.dip.llm.langchain;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.agents.blocks.custom.CustomBlocksGraphBlocksService;
import com.daltetra.dip.agents.blocks.custom.LoadedCustomBlocksGraphBlock;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.CustomPythonKernelException;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.base.Strings;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ToolsUsingAgentLLMClient extends AbstractAgentLLMClient {

    /**
     * Python class paths loaded by the kernel; getPyClazz returns one of them.
     */
    private static final String PY_CLAZZ_V1 = "daltetra.llm.python.tools_using.ToolUsingAgent";
    private static final String PY_CLAZZ_V2 = "daltetra.llm.python.tools_using_2.ToolUsingAgent";
    private static final String PY_CLAZZ_BLOCK_GRAPH = "daltetra.llm.python.blocks_graph.BlocksGraphAgent";

    public ToolsUsingAgentLLMClient(DSSAuthCtx authCtx, String projectKey, SavedModel sm, SavedModel.SavedModelInlineVersion smiv, boolean devKernel) {
        super(authCtx, projectKey, sm, smiv, devKernel);
    }

    /**
     * The app parameter defaults to true, so V2 is used unless it is turned off; BLOCKS_GRAPH mode
     * then replaces either choice with the blocks-graph class.
     */
    private String getPyClazz() {
        String pyClazz = DKUApp.getParams().getBoolParam("dku.agents.visual.agenticLoopV2", true) ? PY_CLAZZ_V2 : PY_CLAZZ_V1;

        if (smiv.toolsUsingAgentSettings.mode == SavedModel.ToolsUsingAgentMode.BLOCKS_GRAPH) {
            pyClazz = PY_CLAZZ_BLOCK_GRAPH;
        }
        
        return pyClazz;
    }

    private JsonObject getConfig() throws IOException, DKUSecurityException {
        CustomBlocksGraphBlocksService customBlocksGraphBlocksService = SpringUtils.getBean(CustomBlocksGraphBlocksService.class);
        
        // Copy and expand all custom block settings
        SavedModel.ToolsUsingAgentSettings expandedSettings = JSON.deepCopy(smiv.toolsUsingAgentSettings);
        for (SavedModel.BlocksGraphBlock block: expandedSettings.blocks) {
            if (block instanceof SavedModel.CustomBlock) {
                SavedModel.CustomBlock cblock = (SavedModel.CustomBlock)block;
                PluginSettingsResolver.ResolvedSettings expandedPluginSettings = customBlocksGraphBlocksService.getExpandedPluginSettings(cblock.componentId, authCtx, projectKey, cblock.config);
                cblock.config = expandedPluginSettings.config;
            }
        }
        
        // These properties are added after serialization, so they sit beside the settings fields
        // in one flat object.
        JsonObject config = JSON.toJsonObject(expandedSettings);
        config.addProperty("agentId", savedModel.id);
        config.addProperty("agentName", savedModel.name);
        config.add("dkuRedactionConfig", JSON.toJsonElement(LLMClient.inputRedactionConfig()));

        // For advanced mode, add class names
        if (smiv.toolsUsingAgentSettings.mode == SavedModel.ToolsUsingAgentMode.BLOCKS_GRAPH) {
            // Maps every block type returned by list() to its Python class name, including types
            // that this graph does not use.
            JsonObject customBlockTypeToPythonClazz = new JsonObject();
            for (LoadedCustomBlocksGraphBlock loadedDesc : SpringUtils.getBean(CustomBlocksGraphBlocksService.class).list()) {
                customBlockTypeToPythonClazz.addProperty(loadedDesc.getType(), loadedDesc.desc.pyClazzName);
            }
            config.add("customBlockClassNames", customBlockTypeToPythonClazz);
            logger.info("Blocks graph agent custom block class names: " + JSON.log(customBlockTypeToPythonClazz));
        }

        return config;
    }

    /**
     * Returns a description of the kernel rather than a running server; initOnce uses it for both
     * the dev server and the pool lookup.
     */
    public PythonLLMServerKernelPool.KernelDesc buildKernelDesc() throws Exception {
        CustomBlocksGraphBlocksService customBlocksGraphBlocksService = SpringUtils.getBean(CustomBlocksGraphBlocksService.class);

        List<String> additionalPluginLibs = new ArrayList<>();

        // Collect python libs from plugins
        if (smiv.toolsUsingAgentSettings.mode == SavedModel.ToolsUsingAgentMode.BLOCKS_GRAPH) {
            // Reads the original settings, not the expanded copy, because only componentId is
            // needed; two blocks with the same componentId add the same folder twice.
            for (SavedModel.BlocksGraphBlock block: smiv.toolsUsingAgentSettings.blocks) {
                if (block instanceof SavedModel.CustomBlock) {
                    SavedModel.CustomBlock cblock = (SavedModel.CustomBlock)block;
                    String libFolder = customBlocksGraphBlocksService.getPythonLibFolder(cblock.componentId);
                    logger.info("Adding plugin lib folder for block " + cblock.componentId + ": " + libFolder);
                    additionalPluginLibs.add(libFolder);
                }
            }
        }

        String envName;
        // Blocks-graph agents use the env chosen in their own codeEnvSelection; other modes use
        // the default env for LLM agents.
        if (smiv.toolsUsingAgentSettings.mode == SavedModel.ToolsUsingAgentMode.BLOCKS_GRAPH) {
            envName = new CodeEnvSelector().selectForAdvancedLLMAgent(savedModel.projectKey, smiv.toolsUsingAgentSettings.codeEnvSelection);
        } else {
            envName = new CodeEnvSelector().selectForLLMAgent();
        }

        String containerConfName = new ContainerExecConfigSelector().selectConfName_autoTXN(authCtx, savedModel.projectKey, smiv.toolsUsingAgentSettings.containerExecSelection);
        String clusterId = new ClusterSelector().selectForProject(authCtx, savedModel.projectKey).getClusterId();

        String pyClazz = getPyClazz();

        JsonObject config = getConfig();

        // The positional nulls and false stand for options this agent leaves unset; pyClazz and
        // config come from the two private helpers above.
        return PythonLLMServerKernelPool.buildKernelDesc(authCtx, savedModel.projectKey, savedModel.id, smiv, pyClazz, null, config, null, envName, containerConfName, null, null, false, clusterId, smiv.toolsUsingAgentSettings, devKernel, additionalPluginLibs);
    }

    @Override
    protected synchronized void initOnce() throws IOException {
        String pyClazz = getPyClazz();

        if (serverAPI == null) {
            // Called outside the try, so its IllegalArgumentException reaches the caller as it is,
            // without the IOException wrapping below.
            validateParameters();
            try {
                PythonLLMServerKernelPool.KernelDesc kernelDesc = buildKernelDesc();
                PythonLLMServerKernelPool kernelPool = SpringUtils.getBean(PythonLLMServerKernelPool.class);
                // Dev mode starts a server owned by this client, with logs under the version's
                // folder, instead of sharing a pooled kernel.
                if (isDevMode()) {
                    File logBaseDir = DKUApp.getFile("saved_models", savedModel.projectKey, savedModel.id, "versions", smiv.versionId, "logs");
                    PythonLLMServer server = new PythonLLMServer(authCtx, savedModel.projectKey, savedModel.id, smiv.versionId, pyClazz, null, kernelDesc.envName, kernelDesc.containerConfName, null, null, logBaseDir, kernelDesc.config, null, true, false, false, kernelDesc.additionalPythonLibFolders);
                    try {
                        server.start();
                    } catch (Exception e) {
                        // Closing before rethrowing stops a half-started process from being left
                        // running; serverAPI stays null, so a later call tries again.
                        logger.warn("Kernel failed to start, closing it", e);
                        IOUtils.closeQuietly(server, null);
                        throw e;
                    }
                    serverAPI = server;
                } else {
                    serverAPI = kernelPool.getServerAPI(kernelDesc);
                }
            } catch (CustomPythonKernelException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("Failed to initialize Python LLM", e);
            }
        }
    }

    @Override
    public boolean requiresCostLimiting() {
        return false;
    }

    @Override
    public boolean canBeBlockedByCostLimiting() {
        return false;
    }

    /**
     * Outside BLOCKS_GRAPH mode, an llmId must be set and must not point back at this agent.
     */
    private void validateParameters() throws IllegalArgumentException {
        // Advanced mode does not require LLM
        if (smiv.toolsUsingAgentSettings.mode == SavedModel.ToolsUsingAgentMode.BLOCKS_GRAPH) {
            return;
        }

        if (Strings.isNullOrEmpty(smiv.toolsUsingAgentSettings.llmId)) {
            throw new IllegalArgumentException("Missing llmId for visual agent, model " + savedModel.id + " version " + smiv.versionId);
        }

        // This is a prefix match: for id "ab12", the llmId "agent:ab12x" is rejected as well as
        // "agent:ab12".
        if (smiv.toolsUsingAgentSettings.llmId.startsWith("agent:" + savedModel.id) ) {
            throw new IllegalArgumentException("Illegal self-reference for visual agent, "+ savedModel.id  + " version " + smiv.versionId);
        }
    }

    @Override
    public String getProviderId() {
        return "tools-using-agent";
    }

    private static DKULogger logger = DKULogger.getLogger("dku.llm.agent");
}
