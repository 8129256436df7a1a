/*
 * Wraps a parsed user-supplier descriptor with its element id, owning plugin id and type string
 * for use as a Java custom element. It reports no Python setup file and no parameters.
 */
package com.daltetra.dip.security.auth.custom;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.custom.AbstractElementLoadedDesc;
import com.daltetra.dip.custom.ICustomJavaElementLoadedDesc;
import com.google.common.collect.Lists;

import java.util.List;

public class LoadedJavaUserSupplier extends AbstractElementLoadedDesc implements ICustomJavaElementLoadedDesc {

	public final CustomJavaUserSupplierDesc desc;

	/**
	 * Holds the type string passed in by the loader, unchanged.
	 */
	public final String type;

	public LoadedJavaUserSupplier(String id, String ownerPluginId, String type, CustomJavaUserSupplierDesc desc) {
		super(id, ownerPluginId);
		this.desc = desc;
		this.type = type;
	}
	
	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getPythonSetupFileName() {
		// Returns null because there is no Python setup file for a Java element.
		return null;
	}

	@Override
	public List<ParamDesc> getParams() {
		// A new empty list is built on each call, so callers do not share it.
		return Lists.newArrayList();
	}

}
