/*
 * Holds one parsed guardrail descriptor with its computed type, and exposes the type, Python setup
 * file and params through the accessors the loaded-element base class defines.
 */
package com.daltetra.dip.llm.governance.custom;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.custom.AbstractElementLoadedDesc;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Loaded (in memory representation) guardrail
 */
public class LoadedCustomGuardrail extends AbstractElementLoadedDesc {
    public final CustomGuardrailDesc desc;
    /**
     * Full type id computed by the service, kept apart from the plain element id passed to the
     * superclass.
     */
    public final String guardrailType;

    public LoadedCustomGuardrail(String guardrailType, String ownerPluginId, String id, CustomGuardrailDesc desc) {
        super(id, ownerPluginId);
        this.guardrailType = guardrailType;
        this.desc = desc;
    }

    public CustomGuardrailDesc getDesc() {
        return desc;
    }

    @Override
    public String getType() {
        return guardrailType;
    }

    @Override
    public String getPythonSetupFileName() {
        return desc.paramsPythonSetup;
    }

    @Override
    public List<ParamDesc> getParams() {
        // Returns a new list on every call, empty when the descriptor has no params, so callers
        // can change it without touching desc.params.
        return desc.params == null ? Lists.<ParamDesc>newArrayList() : Lists.newArrayList(desc.params);
    }
}
