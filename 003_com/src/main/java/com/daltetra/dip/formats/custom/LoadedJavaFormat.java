/*
 * Loaded format backed by a Java format description. It reports its formatter type, and it takes
 * the Python setup file name from the description's paramsPythonSetup field.
 */
package com.daltetra.dip.formats.custom;

import com.daltetra.dip.custom.ICustomJavaElementLoadedDesc;

public class LoadedJavaFormat extends LoadedFormat<CustomJavaFormatDesc> implements ICustomJavaElementLoadedDesc {
	LoadedJavaFormat(String formatterType, String ownerPluginId, String id, CustomJavaFormatDesc desc) {
		super(formatterType, ownerPluginId, id, desc);
	}
	
	@Override
	public String getType() {
		return formatterType;
	}
	
	@Override
	public String getPythonSetupFileName() {
		return desc.paramsPythonSetup;
	}
}
