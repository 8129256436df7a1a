/*
 * Wraps a parsed authenticator descriptor together with its element id, owning plugin id and type
 * string, so the element can be handled as a Java custom element. The type is stored rather than
 * derived, and there is no Python setup file. Parameters are always an empty list.
 */
package com.daltetra.dip.security.auth.custom;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.custom.AbstractElementLoadedDesc;
import com.daltetra.dip.custom.ICustomJavaElementLoadedDesc;
import com.google.common.collect.Lists;

import java.util.List;

public class LoadedJavaUserAuthenticator extends AbstractElementLoadedDesc implements ICustomJavaElementLoadedDesc {

	public final CustomJavaUserAuthenticatorDesc desc;

	public final String type;

	public LoadedJavaUserAuthenticator(String id, String ownerPluginId, String type, CustomJavaUserAuthenticatorDesc desc) {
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
		// Returns null because a Java element has no Python setup file.
		return null;
	}

	@Override
	public List<ParamDesc> getParams() {
		// A new empty mutable list is built on each call, so callers never share one instance.
		return Lists.newArrayList();
	}

}
