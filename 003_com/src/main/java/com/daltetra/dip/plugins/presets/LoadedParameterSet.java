/*
 * Wraps a loaded parameter-set descriptor with its id, owning plugin id and element type, and
 * exposes the type and the descriptor's Python setup file name.
 */
package com.daltetra.dip.plugins.presets;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.custom.AbstractElementLoadedDesc;
import com.google.common.collect.Lists;

import java.util.List;

public class LoadedParameterSet extends AbstractElementLoadedDesc {

    public final ParameterSetDesc desc;
    private final String elementType;

    /**
     * Leaves desc and elementType null, so getPythonSetupFileName throws NullPointerException on
     * such an instance.
     */
    public LoadedParameterSet() {
        this.desc = null;
        this.elementType = null;
    }
    public LoadedParameterSet(String id, String ownerPluginId, String elementType, ParameterSetDesc desc)
    {
    	super(id, ownerPluginId);
        this.desc = desc;
        this.elementType = elementType;
    }

    public String getType() {
    	return this.elementType;
    }

    public String getPythonSetupFileName() {
        return desc.paramsPythonSetup;
    }
    
	@Override
	public List<ParamDesc> getParams() {
		// Returns a new empty list on every call, whatever desc holds.
		return Lists.newArrayList();
	}

}
