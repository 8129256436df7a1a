/*
 * Binds the loaded filesystem-provider wrapper to a CustomJavaFSProviderDesc descriptor and marks
 * it as a Java element through ICustomJavaElementLoadedDesc, while the parent holds all state.
 */
package com.daltetra.dip.datasets.fs.plugin;

import com.daltetra.dip.custom.ICustomJavaElementLoadedDesc;

public class LoadedJavaFSProvider extends LoadedFSProvider<CustomJavaFSProviderDesc> implements ICustomJavaElementLoadedDesc {
    LoadedJavaFSProvider(String fsProviderType, String ownerPluginId, String id, CustomJavaFSProviderDesc desc) {
        super(fsProviderType, ownerPluginId, id, desc);
    }

    @Override
    public String getPythonSetupFileName() {
        return desc.paramsPythonSetup;
    }

}
