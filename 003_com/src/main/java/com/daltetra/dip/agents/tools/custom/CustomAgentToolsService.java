/*
 * Loads plugin agent tools whose element folder name is python-agent-tools and keeps them in
 * loadedDescs, inherited from AbstractElementService. For each element, load parses the JSON into
 * a CustomAgentToolDesc and wraps it as a LoadedCustomAgentTool. It then registers a
 * CustomAgentToolMeta with AgentToolsRegistry, which is where CustomAgentToolRunner later looks it
 * up. validate checks params and metadata, and getPythonLibFolder maps a loaded type to its
 * plugin's Python lib folder.
 */
package com.daltetra.dip.agents.tools.custom;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.agents.tools.AgentToolsRegistry;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.AbstractElementService;
import com.daltetra.dip.custom.PluginComponentDescValidator;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

import org.springframework.stereotype.Service;

@Service
public class CustomAgentToolsService extends AbstractElementService<CustomAgentToolDesc, LoadedCustomAgentTool> {
    @Override public String getFolderName() { return "python-agent-tools"; }
    @Override public String getPrefix() { return "tool"; }
    @Override protected String getCodeExtension(LoadedCustomAgentTool desc) { return ""; }

    @Override public Class<CustomAgentToolDesc> getDescClass() {return  CustomAgentToolDesc.class;}
    @Override public Class<LoadedCustomAgentTool> getLoadedDescClass() {return  LoadedCustomAgentTool.class;}

    @Override
    protected void removeElement(LoadedCustomAgentTool agentToolDesc) {
        // todo
    }

    @Override
    protected String makeType(String pluginId, String elementId) {
        // For example, plugin p and element search give agent_tool_p_search.
        return "agent_tool_" + pluginId + "_" +  elementId;
    }

    @Override
    protected LoadedCustomAgentTool load(String elementType, String pluginId, String elementId, File codeFile) throws IOException {
        CustomAgentToolDesc retrievedDesc = JSON.parseFile(codeFile, CustomAgentToolDesc.class);
        // Any id in the file is replaced by the element type.
        retrievedDesc.id = elementType;
        LoadedCustomAgentTool agentDesc = new LoadedCustomAgentTool(elementType, pluginId, elementId, retrievedDesc);
        CustomAgentToolMeta stepMeta = new CustomAgentToolMeta(agentDesc);
        // Registration is a side effect of loading; without it, runners for this type could not
        // find their meta.
        AgentToolsRegistry.register(stepMeta);
        return agentDesc;
    }

    @Override
    public InfoMessage.InfoMessages validate(String componentId, final String pluginId, final CustomAgentToolDesc desc) {
        return new PluginComponentDescValidator(componentId) {
            @Override
            public InfoMessage.InfoMessages validate() {
                // Params are checked only when present; meta is always checked.
                if (desc.params != null) {
                    genericValidateParams(desc.params, CustomAgentToolsService.this.getPrefix());
                }
                genericValidateMeta(desc.meta);
                return messages;
            }
        }.validate();
    }

    public String getPythonLibFolder(String elementType) {
        // Unknown types fail with a coded not-installed error before any lookup.
        if (!loadedDescs.containsKey(elementType)) {
            throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_COMPONENT_NOT_INSTALLED, "Element " + elementType + " not found.");
        }
        LoadedCustomAgentTool loadedDesc = loadedDescs.get(elementType);
        File libDir = this.pluginsService.getPluginPythonlibFolder(loadedDesc.getOwnerPluginId());
        return libDir.getAbsolutePath();
    }

    protected static DKULogger logger = DKULogger.getLogger("dku.genai.agents.tools");
}
