/*
 * Describes a loaded Python plugin step by its id, owning plugin id, step type and step
 * descriptor. It exposes these through the custom Python element interface. The setup file name
 * and parameter list are read from the descriptor on each call.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.custom.AbstractElementLoadedDesc;
import com.daltetra.dip.custom.ICustomPythonElementLoadedDesc;

import java.util.List;

public class LoadedPythonPluginStep extends AbstractElementLoadedDesc implements ICustomPythonElementLoadedDesc {

    public final PythonPluginStepDesc desc;
    public final String stepType;

    public LoadedPythonPluginStep(String id, String ownerPluginId, String stepType, PythonPluginStepDesc desc) {
        super(id, ownerPluginId);
        this.desc = desc;
        this.stepType = stepType;
    }

    @Override
    public String getType() {
        return this.stepType;
    }

    @Override
    public String getPythonSetupFileName() {
        // A null descriptor passed to the constructor makes this accessor and getParams throw
        // NullPointerException.
        return this.desc.paramsPythonSetup;
    }

    @Override
    public List<ParamDesc> getParams() {
        return this.desc.params;
    }
}
