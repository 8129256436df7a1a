/*
 * Pairs a parsed check spec descriptor with its id, owning plugin and element type, and exposes
 * them through the loaded-element interfaces. The type comes from the stored element type, while
 * the params and the Python setup file name are read straight from the descriptor on each call.
 */
package com.daltetra.dip.projectstandards.component;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.custom.AbstractElementLoadedDesc;
import com.daltetra.dip.custom.ICustomPythonElementLoadedDesc;

import java.util.List;

public class LoadedPythonPluginProjectStandardsCheckSpec extends AbstractElementLoadedDesc implements ICustomPythonElementLoadedDesc {
    public final PythonPluginProjectStandardsCheckSpecDesc desc;
    public final String elementType;

    public LoadedPythonPluginProjectStandardsCheckSpec(String id, String ownerPluginId, String elementType, PythonPluginProjectStandardsCheckSpecDesc desc) {
        super(id, ownerPluginId);
        this.desc = desc;
        this.elementType = elementType;
    }

    @Override
    public String getType() {
        return elementType;
    }

    @Override
    public List<ParamDesc> getParams() {
        return desc.params;
    }

    @Override
    public String getPythonSetupFileName() {
        return desc.paramsPythonSetup;
    }
}
