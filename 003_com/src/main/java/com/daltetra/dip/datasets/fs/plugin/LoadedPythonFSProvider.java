/*
 * Binds the loaded filesystem-provider wrapper to a CustomPythonFSProviderDesc descriptor and tags
 * it through ICustomPythonElementLoadedDesc, while the parent constructor stores the type, id,
 * owner and desc.
 */
package com.daltetra.dip.datasets.fs.plugin;

import com.daltetra.dip.custom.ICustomPythonElementLoadedDesc;

public class LoadedPythonFSProvider extends LoadedFSProvider<CustomPythonFSProviderDesc> implements ICustomPythonElementLoadedDesc {
    LoadedPythonFSProvider(String fsProviderType, String ownerPluginId, String id, CustomPythonFSProviderDesc desc) {
        super(fsProviderType, ownerPluginId, id, desc);
    }

    @Override
    public String getPythonSetupFileName() {
        return desc.paramsPythonSetup;
    }
}
