/*
 * Wraps a template descriptor as a loaded plugin element. The id and owning plugin id go to the
 * base class, and the element type is the constructor argument. The parameter list and Python
 * setup file name are read from the descriptor.
 */
package com.daltetra.dip.codestudio.component;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.custom.AbstractElementLoadedDesc;
import com.daltetra.dip.custom.ICustomPythonElementLoadedDesc;

import java.util.List;

public class LoadedPythonPluginCodeStudioTemplate extends AbstractElementLoadedDesc implements ICustomPythonElementLoadedDesc {
	
	public final PythonPluginCodeStudioTemplateDesc desc;
	public final String elementType; 
	
	
	public LoadedPythonPluginCodeStudioTemplate(String id, String ownerPluginId, String elementType, PythonPluginCodeStudioTemplateDesc desc) {
		super(id, ownerPluginId);
		this.desc = desc;
		this.elementType = elementType;
	}

	@Override
	public List<ParamDesc> getParams() {
		// Returns the descriptor's own list rather than a copy, so changes made by callers reach
		// the descriptor.
		return desc.params;
	}

	@Override
	public String getType() {
		return elementType;
	}
	
	@Override
	public String getPythonSetupFileName() {
		return desc.paramsPythonSetup;
	}
}
