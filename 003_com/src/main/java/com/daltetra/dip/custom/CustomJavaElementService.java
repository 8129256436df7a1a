/*
 * Finds where Java libraries live for plugin elements. An element type is looked up among the
 * loaded descriptors, and its owning plugin id is handed to the plugins service for that plugin's
 * Java lib folder.
 */
package com.daltetra.dip.custom;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.plugins.IPluginsRegistryService;

import java.io.File;

public abstract class CustomJavaElementService<Desc, LoadedDesc extends ICustomJavaElementLoadedDesc> extends AbstractElementService<Desc, LoadedDesc> implements CustomJavaRuntimeDataProvider {

    public String getLibFolder(String elementType) {
    	// An unknown type throws a not-installed coded error instead of a later null dereference.
    	if (!loadedDescs.containsKey(elementType)) {
			throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_COMPONENT_NOT_INSTALLED, "Element " + elementType + " not found.");
		}
		LoadedDesc loadedDesc = loadedDescs.get(elementType);
        File libDir = pluginsService.getPluginJavalibFolder(loadedDesc.getOwnerPluginId());
        return libDir.getAbsolutePath();
    }

    public File getPluginJavaLibFolder(String pluginId) {
        return pluginsService.getPluginJavalibFolder(pluginId);
    }
}
