/*
 * Loaded format backed by a Python format description. Each call for the Python setup file name
 * reads the description's paramsPythonSetup field.
 */
package com.daltetra.dip.formats.custom;

import com.daltetra.dip.custom.ICustomPythonElementLoadedDesc;

public class LoadedPythonFormat extends LoadedFormat<CustomPythonFormatDesc> implements ICustomPythonElementLoadedDesc {
	LoadedPythonFormat(String formatterType, String ownerPluginId, String id, CustomPythonFormatDesc desc) {
		super(formatterType, ownerPluginId, id, desc);
	}
	
	@Override
	public String getPythonSetupFileName() {
		return desc.paramsPythonSetup;
	}
}
