/*
 * Pairs a Python plugin trigger's parsed descriptor with its element id, owning plugin id and
 * trigger type. The Python setup file name and the parameter list are read straight from that
 * descriptor.
 */
package com.daltetra.dip.scheduler.triggers;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.custom.AbstractElementLoadedDesc;
import com.daltetra.dip.custom.ICustomPythonElementLoadedDesc;

import java.util.List;

public class LoadedPythonPluginTrigger extends AbstractElementLoadedDesc implements ICustomPythonElementLoadedDesc {
    
    
    public final PythonPluginTriggerDesc desc;
    public final String triggerType;
    
    public LoadedPythonPluginTrigger(String id, String ownerPluginId, String triggerType, PythonPluginTriggerDesc desc) {
        super(id, ownerPluginId);
        this.triggerType = triggerType;
        this.desc = desc;
    }

    /**
     * Returns the type passed to the constructor, which is the key used to register and deregister
     * the trigger.
     */
    @Override
    public String getType() {
        return triggerType;
    }

    @Override
    public String getPythonSetupFileName() {
        return desc.paramsPythonSetup;
    }

    @Override
    public List<ParamDesc> getParams() {
        return desc.params;
    }

}
