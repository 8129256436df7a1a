/*
 * Pairs a parsed tool descriptor with the element type, element id and owning plugin it was loaded
 * under. getType returns the element type passed in, not the element id. getPythonSetupFileName
 * and getParams read straight from the descriptor.
 */
package com.daltetra.dip.agents.tools.custom;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.custom.AbstractElementLoadedDesc;
import com.google.common.collect.Lists;

import java.util.List;

public class LoadedCustomAgentTool extends AbstractElementLoadedDesc {
    public final CustomAgentToolDesc desc;
    public final String agentType;

    public LoadedCustomAgentTool(String agentType, String ownerPluginId, String id, CustomAgentToolDesc desc) {
        super(id, ownerPluginId);
        this.agentType = agentType;
        this.desc = desc;
    }

    public CustomAgentToolDesc getDesc() {
        return desc;
    }

    @Override
    public String getType() {
        return this.agentType;
    }

    @Override
    public String getPythonSetupFileName() {
        return desc.paramsPythonSetup;
    }

    @Override
    public List<ParamDesc> getParams() {
        // Returns a new list every time, empty when the descriptor has none, so callers can change
        // it without touching the descriptor.
        return desc.params == null ? Lists.<ParamDesc>newArrayList() : Lists.newArrayList(desc.params);
    }
}
