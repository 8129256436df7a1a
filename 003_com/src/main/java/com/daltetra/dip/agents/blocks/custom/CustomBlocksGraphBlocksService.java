/*
 * Plugs structured-agent blocks into the generic plugin element machinery, under folder
 * "python-structured-agent-blocks" with prefix "block". Loading each element parses its JSON
 * descriptor, stamps it with the computed type, wraps it and registers a meta in
 * CustomBlocksGraphBlocksRegistry. Validation checks parameters and metadata. getPythonLibFolder
 * maps a loaded element type to its owning plugin's Python library folder.
 */
package com.daltetra.dip.agents.blocks.custom;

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

@Service
public class CustomBlocksGraphBlocksService extends AbstractElementService<CustomBlocksGraphBlockDesc, LoadedCustomBlocksGraphBlock> {

    @Override
    public String getFolderName() {
        return "python-structured-agent-blocks";
    }

    @Override
    public String getPrefix() {
        return "block";
    }

    @Override
    protected String getCodeExtension(LoadedCustomBlocksGraphBlock desc) {
        return "";
    }

    @Override
    public Class<CustomBlocksGraphBlockDesc> getDescClass() {
        return CustomBlocksGraphBlockDesc.class;
    }

    @Override
    public Class<LoadedCustomBlocksGraphBlock> getLoadedDescClass() {
        return LoadedCustomBlocksGraphBlock.class;
    }

    /**
     * Nothing is removed from CustomBlocksGraphBlocksRegistry here, so a block's meta stays
     * registered after its element is removed.
     */
    @Override
    protected void removeElement(LoadedCustomBlocksGraphBlock elementDef) {
    }

    @Override
    protected String makeType(String pluginId, String elementId) {
        // For example, plugin "p" and element "e" give "blocks_graph_block_p_e", which the
        // registry then stores under "Custom_blocks_graph_block_p_e".
        return "blocks_graph_block_" + pluginId + "_" + elementId;
    }

    @Override
    protected LoadedCustomBlocksGraphBlock load(String elementType, String pluginId, String elementId, File file) throws IOException {
        CustomBlocksGraphBlockDesc desc = JSON.parseFile(file, CustomBlocksGraphBlockDesc.class);
        // The file's own id is replaced, so the descriptor id always equals the element type.
        desc.id = elementType;

        LoadedCustomBlocksGraphBlock loaded = new LoadedCustomBlocksGraphBlock(elementType, pluginId, elementId, desc);

        CustomBlocksGraphBlockMeta meta = new CustomBlocksGraphBlockMeta(loaded);
        // Registration is a side effect of loading, so a block becomes visible to registry lookups
        // as soon as its descriptor parses.
        CustomBlocksGraphBlocksRegistry.register(meta);

        return loaded;
    }

    @Override
    public InfoMessage.InfoMessages validate(String componentId, String pluginId, CustomBlocksGraphBlockDesc desc) {
        // Parameters are validated only when present, while metadata is always checked. Results
        // collect in the validator's inherited messages.
        return new PluginComponentDescValidator(componentId) {
            @Override
            public InfoMessage.InfoMessages validate() {
                if (desc.params != null) {
                    genericValidateParams(desc.params, CustomBlocksGraphBlocksService.this.getPrefix());
                }

                genericValidateMeta(desc.meta);

                return messages;
            }
        }.validate();
    }

    public String getPythonLibFolder(String elementType) {
        // An unloaded element type raises the plugin-component-not-installed error. Otherwise the
        // owning plugin's library folder is returned as an absolute path.
        if (!this.loadedDescs.containsKey(elementType)) {
            throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_COMPONENT_NOT_INSTALLED, "Element " + elementType + " not found.");
        }
        LoadedCustomBlocksGraphBlock loadedDesc = this.loadedDescs.get(elementType);
        File libDir = this.pluginsService.getPluginPythonlibFolder(loadedDesc.getOwnerPluginId());
        return libDir.getAbsolutePath();
    }

    protected static DKULogger logger = DKULogger.getLogger("dku.genai.agents.block");
}
