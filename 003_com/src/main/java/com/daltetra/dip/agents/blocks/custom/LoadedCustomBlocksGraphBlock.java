/*
 * Pairs a parsed block descriptor with its element type, owning plugin and element id, and answers
 * the base class's queries by reading from that descriptor.
 */
package com.daltetra.dip.agents.blocks.custom;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.custom.AbstractElementLoadedDesc;
import com.google.common.collect.Lists;

import java.util.List;

public class LoadedCustomBlocksGraphBlock extends AbstractElementLoadedDesc {
    public final CustomBlocksGraphBlockDesc desc;
    public final String blockType;

    public LoadedCustomBlocksGraphBlock(String blockType, String ownerPluginId, String id, CustomBlocksGraphBlockDesc desc) {
        super(id, ownerPluginId);

        this.blockType = blockType;
        this.desc = desc;
    }

    public CustomBlocksGraphBlockDesc getDesc() {
        return desc;
    }

    @Override
    public String getType() {
        return blockType;
    }

    @Override
    public String getPythonSetupFileName() {
        return desc.paramsPythonSetup;
    }

    @Override
    public List<ParamDesc> getParams() {
        // A new list is returned on each call, and it is empty when the descriptor has no params,
        // so callers can change it without touching the descriptor.
        return desc.params == null ? Lists.<ParamDesc>newArrayList() : Lists.newArrayList(desc.params);
    }

}
