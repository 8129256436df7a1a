/*
 * Pairs a parsed authenticator-and-supplier descriptor with its element id, owning plugin id and
 * the type string built by the service. This lets the element be treated as a Java custom element.
 * It has no Python setup file and always reports an empty parameter list.
 */
package com.daltetra.dip.security.auth.custom;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.custom.AbstractElementLoadedDesc;
import com.daltetra.dip.custom.ICustomJavaElementLoadedDesc;
import com.google.common.collect.Lists;

import java.util.List;

public class LoadedJavaUserAuthenticatorAndSupplier extends AbstractElementLoadedDesc implements ICustomJavaElementLoadedDesc {

	public final CustomJavaUserAuthenticatorAndSupplierDesc desc;

	/**
	 * Stored as given by the loader rather than recomputed, so it matches what the service's
	 * makeType produced.
	 */
	public final String type;

	public LoadedJavaUserAuthenticatorAndSupplier(String id, String ownerPluginId, String type, CustomJavaUserAuthenticatorAndSupplierDesc desc) {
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
		return null;
	}

	@Override
	public List<ParamDesc> getParams() {
		// A fresh empty list is returned on every call, so each caller gets its own list.
		return Lists.newArrayList();
	}

}
