/*
 * Builds and lazily starts the Python server for an agent whose code ships inside a plugin. The
 * constructor looks up the agent's loaded descriptor from its type. buildKernelDesc gathers the
 * plugin's code env, container config, cluster, Python lib folder, agent.py source and expanded
 * settings, and hands them to PythonLLMServerKernelPool. initOnce then either starts a private
 * PythonLLMServer in dev mode or takes one from the pool, storing it in the inherited serverAPI
 * field. PluginPasswordFinder walks parameter descriptors, including object lists and presets, to
 * collect password parameter names, which are passed to Python in the plugin config so they can be
 * redacted from its logs.
 */
package com.daltetra.dip.llm.langchain;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.io.CustomPythonKernelException;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.plugins.model.PluginDesc;
import com.daltetra.dip.plugins.presets.LoadedParameterSet;
import com.daltetra.dip.plugins.presets.PluginParameterSetsService;
import com.daltetra.dip.savedmodels.agents.AgentTypesRegistry;
import com.daltetra.dip.savedmodels.agents.CustomAgentMeta;
import com.daltetra.dip.savedmodels.agents.CustomAgentsService;
import com.daltetra.dip.savedmodels.agents.LoadedCustomAgent;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.collect.Lists;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.gson.JsonArray;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class PluginAgentLLMClient extends AbstractAgentLLMClient {

    /**
     * Loaded descriptor of the agent type; it supplies the owner plugin id, code folder name, type
     * and parameter list used by every build helper below.
     */
    private final LoadedCustomAgent desc;
    public PluginAgentLLMClient(DSSAuthCtx authCtx, String projectKey, SavedModel sm, SavedModel.SavedModelInlineVersion smiv, boolean devKernel) {
        super(authCtx, projectKey, sm, smiv, devKernel);
        CustomAgentMeta meta = AgentTypesRegistry.getMeta(smiv.pluginAgentType);
        // The cast assumes that the loaded descriptor registered for a plugin agent type is a
        // LoadedCustomAgent.
        this.desc = (LoadedCustomAgent) meta.getLoadedDesc();
    }

    /**
     * Resolves the version's agent config against the plugin settings for the project, then adds
     * the key "dkuPasswordParams" to the plugin config. Its value is the union of password names
     * declared at plugin level and at agent level. Because a Set is used, a name such as "apiKey"
     * declared in both places appears once.
     */
    private PluginSettingsResolver.ResolvedSettings getExpandedPluginSettings() throws Exception {
        CustomAgentsService customAgentsService = SpringUtils.getBean(CustomAgentsService.class);
        PluginSettingsResolver.ResolvedSettings expandedPluginSettings = customAgentsService.getExpandedPluginSettings(desc.getType(), authCtx, savedModel.projectKey, smiv.pluginAgentConfig);
        IPluginsRegistryService pluginsService = SpringUtils.getBean(IPluginsRegistryService.class);
        PluginDesc pluginDesc = pluginsService.getDesc(desc.ownerPluginId);
        Set<String> passwordParams = new HashSet<>();
        // A new finder is built on each call, and its constructor takes a fresh list of loaded
        // plugins, so presets from newly loaded plugins are seen.
        PluginPasswordFinder finder = new PluginPasswordFinder();
        passwordParams.addAll(finder.findPasswordParams(pluginDesc.params));
        passwordParams.addAll(finder.findPasswordParams(desc.getParams()));
        JsonArray jsonPasswordParams = new JsonArray();
        passwordParams.forEach(jsonPasswordParams::add);
        // This mutates the pluginConfig of the settings object that is returned, so the Python
        // side receives the list together with the rest of the plugin config.
        expandedPluginSettings.pluginConfig.add("dkuPasswordParams", jsonPasswordParams);
        return expandedPluginSettings;
    }

    /**
     * Reads <actual plugin folder>/<desc.folderName>/agent.py as UTF-8. A missing or unreadable
     * file throws, and buildKernelDesc and initOnce propagate that.
     */
    private String getCode() throws Exception {
        IPluginsRegistryService pluginsService = SpringUtils.getBean(IPluginsRegistryService.class);
        File pluginFolder = pluginsService.getActualPluginFolder(desc.ownerPluginId);
        File codeFolder = new File(pluginFolder, desc.folderName);
        return DKUFileUtils.readFileToStringUTF8(new File(codeFolder, "agent.py"));
    }

    private String getLibFolder() {
        CustomAgentsService customAgentsService = SpringUtils.getBean(CustomAgentsService.class);
        return customAgentsService.getPythonLibFolder(desc.getType());
    }

    /**
     * The code env always comes from the owner plugin, not from a per-version selection. The
     * container config comes from the version's pluginAgentSettings, and the cluster comes from
     * the project. Every lookup runs again on each call.
     */
    public PythonLLMServerKernelPool.KernelDesc buildKernelDesc() throws Exception {
        String envName = new CodeEnvSelector().getCodeEnvNameForPlugin(desc.ownerPluginId);
        String containerConfName = new ContainerExecConfigSelector().selectConfName_autoTXN(authCtx, savedModel.projectKey,
                smiv.pluginAgentSettings.containerExecSelection);
        String clusterId = new ClusterSelector().selectForProject(authCtx, savedModel.projectKey).getClusterId();
        String libFolder = getLibFolder();
        String code = getCode();
        PluginSettingsResolver.ResolvedSettings expandedPluginSettings = getExpandedPluginSettings();

        return PythonLLMServerKernelPool.buildKernelDesc(
                authCtx, savedModel.projectKey, savedModel.id, smiv, null,
                code, expandedPluginSettings.config, expandedPluginSettings.pluginConfig,
                envName, containerConfName,
                desc.ownerPluginId, libFolder,
                false, clusterId, smiv.pluginAgentSettings, devKernel,
                Lists.newArrayList(), Lists.newArrayList());
    }

    @Override
    protected synchronized void initOnce() throws IOException {
        if (serverAPI == null) {
            try {
                PythonLLMServerKernelPool.KernelDesc kernelDesc = buildKernelDesc();
                PythonLLMServerKernelPool kernelPool = SpringUtils.getBean(PythonLLMServerKernelPool.class);
                // In dev mode the server is private to this client and is not pooled. Its logs go
                // under saved_models/<project>/<model id>/versions/<version>/logs. The flags set
                // devMode on, devKernel off and loadPythonLibs off, so project libs are not
                // loaded.
                if (isDevMode()) {
                    File logBaseDir = DKUApp.getFile("saved_models", savedModel.projectKey, savedModel.id, "versions", smiv.versionId, "logs");
                    PythonLLMServer server = new PythonLLMServer(
                            authCtx, savedModel.projectKey, savedModel.id,  smiv.versionId,
                            null, kernelDesc.code,
                            kernelDesc.envName, kernelDesc.containerConfName, desc.ownerPluginId, kernelDesc.libFolder,
                            logBaseDir,
                            kernelDesc.config,
                            kernelDesc.pluginConfig,
                            true, false, false, Lists.newArrayList());
                    // If start fails, the half-started server is closed so its kernel does not
                    // linger, and the original exception is rethrown.
                    try {
                        server.start();
                    } catch (Exception e) {
                        logger.warn("Kernel failed to start, closing it", e);
                        IOUtils.closeQuietly(server, null);
                        throw e;
                    }
                    // serverAPI is assigned only after a successful start, so a failed
                    // initialization leaves it null and the next call tries again.
                    serverAPI= server;
                } else {
                    serverAPI = kernelPool.getServerAPI(kernelDesc);
                }
            } catch (CustomPythonKernelException e) {
                // Thrown because the kernel itself failed to start. The error message, python log and JVm traces are very handy, but the backtrace itself
                // is mostly useless, so we don't wrap/log it.
                throw e;
            } catch (Exception e) {
                // Any other failure, including a missing agent.py or a settings error, is wrapped
                // to fit the IOException signature.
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
        // A query can be blocked when the global property "dku.llm.costLimiting.limitFreeQueries"
        // is true or when this version's plugin agent settings allow it. Either one is enough.
        return DKUApp.getProperty("dku.llm.costLimiting.limitFreeQueries", false) || smiv.pluginAgentSettings.canBeBlockedByCostLimiting;
    }

    @Override
    public String getProviderId() {
        // The id is scoped per plugin, so a plugin with id "my-plugin" yields
        // "plugin-agent:my-plugin".
        return "plugin-agent:" + desc.getOwnerPluginId();
    }

    /**
     * Collects the names of parameters of type PASSWORD from a parameter descriptor list,
     * following nested object lists and preset parameter sets.
     */
    public static class PluginPasswordFinder {

        @Autowired
        private PluginParameterSetsService pluginParameterSetsService;
        @Autowired
        private IPluginsRegistryService pluginsService;
        /**
         * Snapshot of the plugins installed when the finder was built; PRESET lookups search only
         * this list.
         */
        List<InstalledPluginDesc> pluginDescs;

        public PluginPasswordFinder() {
            // Autowiring must run before the next line, because that line calls pluginsService.
            SpringUtils.getInstance().autowire(this);
            pluginDescs  = pluginsService.getLoadedPlugins().stream().toList();
        }

        /**
         * Returns a flat set of names. A null list gives an empty set. OBJECT_LIST recurses into
         * subParams, and nested names are added without a prefix. PRESET resolves the referenced
         * parameter set. Types other than the three handled ones are ignored.
         */
        public Set<String> findPasswordParams(List<ParamDesc> params) {
            if (params == null) {
                return new HashSet<>();
            }
            Set<String> passwordParams = new HashSet<>();
            for (ParamDesc d : params) {

                switch (d.type) {
                    case PASSWORD -> passwordParams.add(d.name);
                    case OBJECT_LIST -> passwordParams.addAll(findPasswordParams(d.subParams));
                    case PRESET -> {
                        LoadedParameterSet parameterSetDesc = null;
                        for (InstalledPluginDesc installedPluginDesc : pluginDescs) {
                            // Each installed plugin is tried in list order, and the first match
                            // wins. For example, plugin "p" with set "creds" gives the type
                            // "parameter-set-p-creds".
                            String elementType = "parameter-set-" + installedPluginDesc.desc.id + "-" + d.parameterSetId;
                            parameterSetDesc = pluginParameterSetsService.getOrNull(elementType);
                            if (parameterSetDesc != null) {
                                break;
                            }
                        }
                        if (parameterSetDesc == null) {
                            // An unresolved preset adds no names, and the parameters after it are
                            // still scanned.
                            logger.warn("Unknown parameter set " + d.parameterSetId + ", passwords won't be redacted in Python logs");
                        } else {
                            if (parameterSetDesc.desc == null) {
                                // A set that resolves but has no descriptor adds nothing; continue
                                // moves on to the next parameter.
                                continue;
                            }
                            // Both the set's own params and its pluginParams can hold passwords,
                            // so both are scanned recursively.
                            passwordParams.addAll(findPasswordParams(parameterSetDesc.desc.params));
                            passwordParams.addAll(findPasswordParams(parameterSetDesc.desc.pluginParams));
                        }
                    }
                }

            }
            return passwordParams;
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.llm.python");
}
