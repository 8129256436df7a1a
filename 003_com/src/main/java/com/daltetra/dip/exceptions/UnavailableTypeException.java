/*
 * A runtime exception for a type whose plugin is not installed, exposing the type and plugin id as
 * public fields. Its only factory borrows UnavailableDSSObjectException.getPluginCode, so the
 * error code follows the same process-type rule.
 */
package com.daltetra.dip.exceptions;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.plugins.IPluginsRegistryService;

public class UnavailableTypeException extends CodedRuntimeException {

	public final String missingType;
	public final String missingPluginId;

	private UnavailableTypeException(IPluginsRegistryService.PluginCodes pluginCode, String missingType, String missingPluginId) {
		super(pluginCode, "Type " + missingType + " was available in a plugin that is not installed.");
		this.missingType = missingType;
		this.missingPluginId = missingPluginId;
	}

	public static UnavailableTypeException fromTypeAndPlugin(String missingType, String missingPluginId) {
		return new UnavailableTypeException(UnavailableDSSObjectException.getPluginCode(), missingType, missingPluginId);
	}

}
