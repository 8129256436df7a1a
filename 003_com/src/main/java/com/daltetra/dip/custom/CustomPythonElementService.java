/*
 * Python version of the element service. Element code files use the ".py" extension, and an
 * element type's lib folder is the Python lib folder of its owning plugin.
 */
package com.daltetra.dip.custom;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.plugins.IPluginsRegistryService;

import java.io.File;

public abstract class CustomPythonElementService<Desc, LoadedDesc extends ICustomPythonElementLoadedDesc> extends AbstractElementService<Desc, LoadedDesc> {

    @Override
    protected String getCodeExtension(LoadedDesc ld) {
        return ".py";
    }

    public String getLibFolder(String elementType) {
    	// An unknown element type throws a not-installed coded error.
    	if (!loadedDescs.containsKey(elementType)) {
			throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_COMPONENT_NOT_INSTALLED, "Element " + elementType + " not found.");
		}
		LoadedDesc loadedDesc = loadedDescs.get(elementType);
        File libDir = pluginsService.getPluginPythonlibFolder(loadedDesc.getOwnerPluginId());
        return libDir.getAbsolutePath();
    }

}
