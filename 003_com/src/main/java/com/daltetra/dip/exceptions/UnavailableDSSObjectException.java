/*
 * A runtime exception for a plugin element that cannot be found, built only through static
 * factories that choose the error code from the process context. getPluginCode reports a
 * missing-in-container-image code when the process type is CDE and a not-installed code otherwise,
 * and UnavailableTypeException reuses this rule. The item info is kept in a public field so
 * toUnavailableStepInfo can attach it to a scheduler step.
 */
package com.daltetra.dip.exceptions;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.custom.UnavailablePluginItemInfo;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.scheduler.steps.Step;
import com.daltetra.dip.scheduler.steps.StepMeta;

/**
 * Exception raised when we attempt to deal with a DSS Object that either doesn't exists or isn't exposed
 */
public class UnavailableDSSObjectException extends CodedRuntimeException {

	public final UnavailablePluginItemInfo unavailableStepInfo;

	private UnavailableDSSObjectException(IPluginsRegistryService.PluginCodes pluginCode, UnavailablePluginItemInfo itemInfo) {
		// itemInfo must be non-null, because its fields are read to build the message.
		super(pluginCode, "Element " + itemInfo.elementId + " of type " + itemInfo.objectType + " from plugin " + itemInfo.pluginId + " not found.");
		unavailableStepInfo = itemInfo;
	}

	public StepMeta.UnavailableStepInfo toUnavailableStepInfo(Step step) {
		return new StepMeta.UnavailableStepInfo(step, unavailableStepInfo);
	}

	public static UnavailableDSSObjectException fromItemInfo(UnavailablePluginItemInfo itemInfo) {
		return new UnavailableDSSObjectException(getPluginCode(), itemInfo);
	}

	public static UnavailableDSSObjectException fromObjectTypeAndType(String objectType, String type) {
		// Builds the item info from the two strings, then follows the same path as fromItemInfo.
		return new UnavailableDSSObjectException(getPluginCode(), UnavailablePluginItemInfo.fromObjectTypeAndType(objectType, type));
	}

	public static IPluginsRegistryService.PluginCodes getPluginCode() {
		if (ClusterSelector.getContext() == MainLoggingConfigurator.ProcessType.CDE) {
			return IPluginsRegistryService.PluginCodes.ERR_PLUGIN_MISSING_IN_CONTAINER_IMAGE;
		} else {
			return IPluginsRegistryService.PluginCodes.ERR_PLUGIN_NOT_INSTALLED;
		}
	}
}
