/*
 * Pairs a parsed CustomAgentDesc with its computed agent type and owning plugin, exposing the
 * descriptor's params and python setup file name to generic plugin element code.
 */
package com.daltetra.dip.savedmodels.agents;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.custom.AbstractElementLoadedDesc;
import com.google.common.collect.Lists;

import java.util.List;

public class LoadedCustomAgent extends AbstractElementLoadedDesc {

    public final CustomAgentDesc desc;
    public final String agentType;

    public LoadedCustomAgent(String agentType, String ownerPluginId, String id, CustomAgentDesc desc) {
        super(id, ownerPluginId);
        this.agentType =  agentType;
        this.desc = desc;
    }

    public CustomAgentDesc getDesc() {
        return desc;
    }

    @Override
    public String getType() {
        return agentType;
    }

    @Override
    public String getPythonSetupFileName() {
        return desc.paramsPythonSetup;
    }

    @Override
    public List<ParamDesc> getParams() {
        // Returns a fresh copy, or an empty list when params is null, so callers can modify the
        // result without touching the descriptor.
        return desc.params == null ? Lists.<ParamDesc>newArrayList() : Lists.newArrayList(desc.params);
    }
}
