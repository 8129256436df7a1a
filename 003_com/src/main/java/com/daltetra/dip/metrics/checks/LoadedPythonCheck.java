/*
 * Describes a check type contributed by a plugin. It pairs the element id and owning plugin id
 * with a check type string and a CustomPythonCheckDesc. The Python setup file name and the
 * parameter list are both read straight from that descriptor.
 */
package com.daltetra.dip.metrics.checks;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.custom.AbstractElementLoadedDesc;
import com.daltetra.dip.custom.ICustomPythonElementLoadedDesc;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;

@UIModel
public class LoadedPythonCheck extends AbstractElementLoadedDesc implements ICustomPythonElementLoadedDesc {
    public final CustomPythonCheckDesc desc;
    public final String checkType;

    public LoadedPythonCheck(String id, String ownerPluginId, String checkType, CustomPythonCheckDesc desc) {
        super(id, ownerPluginId);
        this.checkType = checkType;
        this.desc = desc;
    }

    @Override
    public String getType() {return checkType;}

    @Override
    public String getPythonSetupFileName() {return desc.paramsPythonSetup;}

    @Override
    public List<ParamDesc> getParams() {return desc.params;}
}
