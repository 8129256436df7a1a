/*
 * Wraps a loaded block as the entry stored in CustomBlocksGraphBlocksRegistry, keyed by getType,
 * and exposes the block's descriptor and owning plugin.
 */
package com.daltetra.dip.agents.blocks.custom;

import com.daltetra.dip.custom.IPluginifiedMeta;

public class CustomBlocksGraphBlockMeta implements IPluginifiedMeta {
    public final LoadedCustomBlocksGraphBlock loaded;
    
    public CustomBlocksGraphBlockMeta(LoadedCustomBlocksGraphBlock loaded) {
        this.loaded = loaded;
    }

    public String getType() {
        // For example, loaded type "blocks_graph_block_p_e" gives the registry key
        // "Custom_blocks_graph_block_p_e".
        return "Custom_" + loaded.getType();
    }
    
    public CustomBlocksGraphBlockDesc getAgentDesc() {
        return loaded.desc;
    }
    
    public String getOwnerPluginId() {
        return loaded.ownerPluginId;
    }

    @Override
    public LoadedCustomBlocksGraphBlock getLoadedDesc() {
        return loaded;
    }

}
