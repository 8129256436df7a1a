/*
 * Wraps a LoadedCustomAgent so AgentTypesRegistry can key it by type and reach its description and
 * owning plugin. Every getter reads straight through to the wrapped agent.
 */
package com.daltetra.dip.savedmodels.agents;

import com.daltetra.dip.custom.IElementLoadedDesc;
import com.daltetra.dip.custom.IPluginifiedMeta;

public class CustomAgentMeta implements IPluginifiedMeta {

    public final LoadedCustomAgent loaded;

    public CustomAgentMeta(LoadedCustomAgent loaded) {
        this.loaded = loaded;
    }

    public String getType() {
        return loaded.getType();
    }

    public CustomAgentDesc getAgentDesc() {
        return loaded.desc;
    }

    public String getOwnerPluginId() {
        return loaded.ownerPluginId;
    }

    @Override
    public IElementLoadedDesc getLoadedDesc() {
        return loaded;
    }
}
