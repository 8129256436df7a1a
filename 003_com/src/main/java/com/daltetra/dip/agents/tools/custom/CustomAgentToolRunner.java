/*
 * Runs a plugin agent tool's tool.py in a Python tool server kernel. The constructor copies the
 * tool's params and gets the loaded descriptor from the meta registered for the tool's type.
 * buildKernelDesc gathers the plugin's code env, the container config, the project's cluster, the
 * plugin Python lib folder, the tool.py source and the resolved settings, and passes them to
 * PythonAgentToolServerPool. initOnce uses that description to start the server the first time it
 * is needed. The plugin config also carries, under dkuPasswordParams, the names of password
 * parameters declared by the plugin and by the tool.
 */
package com.daltetra.dip.agents.tools.custom;

import com.daltetra.dip.agents.tools.AbstractPythonAgentToolRunner;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolParams;
import com.daltetra.dip.agents.tools.AgentToolsRegistry;
import com.daltetra.dip.agents.tools.PythonAgentToolServerKernelDesc;
import com.daltetra.dip.agents.tools.PythonAgentToolServerPool;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.CustomPythonKernelException;
import com.daltetra.dip.llm.langchain.PluginAgentLLMClient;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.model.PluginDesc;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class CustomAgentToolRunner extends AbstractPythonAgentToolRunner {
    private final CustomAgentToolParams params;
    private final LoadedCustomAgentTool desc;

    /**
     * These are the parameters stored on an AgentTool of this kind: a free-form JSON config with
     * the tool's own values, and the container execution choice.
     */
    public static class CustomAgentToolParams implements AgentToolParams, ParamsWithContainerizable {
        public JsonObject config = new JsonObject();
        public ContainerExecSelection containerExecSelection;

        public CustomAgentToolParams() {
            // A default-constructed instance starts with a non-null container selection.
            this.containerExecSelection = new ContainerExecSelection();
        }

        @Override
        public ContainerExecSelection getContainerSelection() {
            return containerExecSelection;
        }

        @Override
        public void setContainerSelection(ContainerExecSelection containerExecSelection) {
            this.containerExecSelection = containerExecSelection;
        }
    }

    public CustomAgentToolRunner(DSSAuthCtx authCtx, AgentTool at, boolean devKernel, boolean devMode) throws Exception {
        super(authCtx, at);
        // This is a copy, so later edits to the tool's params are not seen by this runner.
        this.params = at.getParamsCopyAs(CustomAgentToolParams.class);
        this.devKernel = devKernel;
        this.devMode = devMode;
        // The cast throws if the type's registered meta is not a CustomAgentToolMeta.
        CustomAgentToolMeta meta = (CustomAgentToolMeta) AgentToolsRegistry.getMeta(at.type);
        this.desc = meta.getLoadedDesc();
    }

    private String getLibFolder() {
        CustomAgentToolsService customAgentToolsService = SpringUtils.getBean(CustomAgentToolsService.class);
        // Throws a coded not-installed error if the type is not among the service's loaded
        // descriptors.
        return customAgentToolsService.getPythonLibFolder(this.desc.getType());
    }

    private String getCode() throws IOException {
        IPluginsRegistryService pluginsService = SpringUtils.getBean(IPluginsRegistryService.class);
        File pluginFolder = pluginsService.getActualPluginFolder(this.desc.ownerPluginId);
        File codeFolder = new File(pluginFolder, this.desc.folderName);
        // Reads tool.py as UTF-8 from the tool's folder inside its plugin's actual folder.
        return DKUFileUtils.readFileToStringUTF8(new File(codeFolder, "tool.py"));
    }

    private PluginSettingsResolver.ResolvedSettings getExpandedPluginSettings() throws IOException, DKUSecurityException {
        IPluginsRegistryService pluginsService = SpringUtils.getBean(IPluginsRegistryService.class);
        CustomAgentToolsService customAgentToolsService = SpringUtils.getBean(CustomAgentToolsService.class);
        // Settings are resolved with this runner's auth context and project against the tool's
        // config.
        PluginSettingsResolver.ResolvedSettings expandedPluginSettings = customAgentToolsService.getExpandedPluginSettings(this.desc.getType(), this.authCtx, this.projectKey, this.params.config);
        PluginDesc pluginDesc = pluginsService.getDesc(this.desc.ownerPluginId);
        // A set, so a name declared by both the plugin and the tool is listed once.
        Set<String> passwordParams = new HashSet<>();
        PluginAgentLLMClient.PluginPasswordFinder finder = new PluginAgentLLMClient.PluginPasswordFinder();
        passwordParams.addAll(finder.findPasswordParams(pluginDesc.params));
        passwordParams.addAll(finder.findPasswordParams(this.desc.getParams()));
        JsonArray jsonPasswordParams = new JsonArray();
        passwordParams.forEach(jsonPasswordParams::add);
        // Attached to the plugin config object that is passed on to the kernel description.
        expandedPluginSettings.pluginConfig.add("dkuPasswordParams", jsonPasswordParams);
        return expandedPluginSettings;
    }

    @Override
    public PythonAgentToolServerKernelDesc buildKernelDesc() throws Exception {
        String envName = new CodeEnvSelector().getCodeEnvNameForPlugin(this.desc.ownerPluginId);
        // The container config honours the params' selection; the cluster is chosen per project.
        String containerConfName = new ContainerExecConfigSelector().selectConfName_autoTXN(this.authCtx, this.projectKey, this.params.containerExecSelection);
        String clusterId = new ClusterSelector().selectForProject(this.authCtx, this.projectKey).getClusterId();

        String libFolder = getLibFolder();
        String code = getCode();
        PluginSettingsResolver.ResolvedSettings expandedPluginSettings = getExpandedPluginSettings();
        return PythonAgentToolServerPool.buildKernelDesc(this.authCtx, this.at, null, code, this.desc.getOwnerPluginId(), libFolder, false, expandedPluginSettings.config, expandedPluginSettings.pluginConfig, envName, containerConfName, clusterId, this.devKernel);
    }

    @Override
    protected synchronized void initOnce() throws IOException {
        if (this.serverAPI == null) {
            try {
                initToolServer(buildKernelDesc());
            } catch (CustomPythonKernelException e) {
                // Kernel errors pass through unchanged so callers see the Python-side failure. Any
                // other exception is wrapped in an IOException to fit the signature.
                throw e;
            } catch (Exception e) {
                throw new IOException("Failed to initialize Python Agent Tool", e);
            }
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.genai.agents.tools");
}
