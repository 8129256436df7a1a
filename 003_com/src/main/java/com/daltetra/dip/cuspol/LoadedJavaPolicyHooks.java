/*
 * Describes a Java policy-hooks element tied to an owner plugin id. It keeps the type string and
 * hooks descriptor it was given, and answers the element-description interface with that type, no
 * Python setup file and no parameters.
 */
package com.daltetra.dip.cuspol;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.custom.AbstractElementLoadedDesc;
import com.daltetra.dip.custom.ICustomJavaElementLoadedDesc;
import com.google.common.collect.Lists;

import java.util.List;

public class LoadedJavaPolicyHooks  extends AbstractElementLoadedDesc implements ICustomJavaElementLoadedDesc {

    public final String policyHooksTypes;

    public final CustomJavaPolicyHooksDesc desc;

    public LoadedJavaPolicyHooks(String id, String ownerPluginId, String policyHooksTypes, CustomJavaPolicyHooksDesc desc) {
        super(id, ownerPluginId);
        this.desc = desc;
        this.policyHooksTypes = policyHooksTypes;
    }

    @Override
    public String getType() {
        // Reports the constructor's string as given, not anything read from desc.
        return policyHooksTypes;
    }

    @Override
    public String getPythonSetupFileName() {
        return null; // not handled
    }

    @Override
    public List<ParamDesc> getParams() {
        // Builds a new empty list on every call, so a caller that adds to it leaves later calls
        // unchanged.
        return Lists.newArrayList();
    }
}
