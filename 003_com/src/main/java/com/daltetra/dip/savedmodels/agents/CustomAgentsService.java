/*
 * Supplies the generic element service with the folder name, prefix and descriptor classes for
 * plugin agents. It gives each loaded agent a type built from its plugin and element ids. load
 * parses the descriptor, sets its id to that type, and registers a CustomAgentMeta in
 * AgentTypesRegistry, which AgentSubtypeFormatter later consults. validate checks params and
 * metadata. getPythonLibFolder resolves the owning plugin's python library directory for a loaded
 * type.
 */
package com.daltetra.dip.savedmodels.agents;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.AbstractElementService;
import com.daltetra.dip.custom.PluginComponentDescValidator;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

import org.springframework.stereotype.Service;

/**
 * Manages the registration of plugin agents
 */
@Service
public class CustomAgentsService extends AbstractElementService<CustomAgentDesc, LoadedCustomAgent> {
    protected static DKULogger logger = DKULogger.getLogger("dku.genai.agents.plugins");
    @Override
    public String getFolderName() {
        return "python-agents";
    }

    @Override
    public String getPrefix() {
        return "agent";
    }

    @Override
    protected String getCodeExtension(LoadedCustomAgent desc) {
        return "";
    }

    @Override
    public Class<CustomAgentDesc> getDescClass() {
        return CustomAgentDesc.class;
    }

    @Override
    public Class<LoadedCustomAgent> getLoadedDescClass() {
        return LoadedCustomAgent.class;
    }

    @Override
    protected void removeElement(LoadedCustomAgent desc) {
    }

    @Override
    protected String makeType(String pluginId, String elementId) {
        // Plugin id "p" and element id "e" give "agent_p_e", the same key later used in
        // AgentTypesRegistry.
        return "agent_" + pluginId + "_" + elementId;
    }

    @Override
    protected LoadedCustomAgent load(String elementType, String pluginId, String elementId, File file) throws IOException {
        CustomAgentDesc desc = JSON.parseFile(file, CustomAgentDesc.class);
        // The descriptor id is set to the computed type, so desc.id matches the registry key.
        desc.id = elementType;
        LoadedCustomAgent loaded = new LoadedCustomAgent(elementType, pluginId, elementId, desc);

        // Registered in the agent types registry rather than through the generic component registry
        CustomAgentMeta stepMeta = new CustomAgentMeta(loaded);
        // Registration happens on each load, and a later load of the same type replaces the
        // earlier registry entry.
        AgentTypesRegistry.register(stepMeta);
        return loaded;
    }

    @Override
    public InfoMessage.InfoMessages validate(String componentId, String pluginId, final CustomAgentDesc desc) {
        return new PluginComponentDescValidator(componentId) {
            @Override
            public InfoMessage.InfoMessages validate() {
                if (desc.params != null) {
                    // Parameters are validated with the agent prefix; a null params list skips
                    // this check, while metadata is always validated.
                    genericValidateParams(desc.params, CustomAgentsService.this.getPrefix());
                }
                genericValidateMeta(desc.meta);
                return messages;
            }
        }.validate();
    }

    public String getPythonLibFolder(String elementType) {
        // Unknown types raise a not-installed plugin component error before any plugin folder
        // lookup.
        if (!this.loadedDescs.containsKey(elementType)) {
            throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_COMPONENT_NOT_INSTALLED, "Element " + elementType + " not found.");
        }
        LoadedCustomAgent loadedDesc = this.loadedDescs.get(elementType);
        File libDir = pluginsService.getPluginPythonlibFolder(loadedDesc.getOwnerPluginId());
        return libDir.getAbsolutePath();
    }
}
