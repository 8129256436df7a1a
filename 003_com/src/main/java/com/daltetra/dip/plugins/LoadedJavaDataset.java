/*
 * Wraps a Java custom dataset descriptor so it can be handled as a loaded Java element, exposing
 * its dataset type, ids and the Python setup file name.
 */
package com.daltetra.dip.plugins;

import com.daltetra.dip.custom.ICustomJavaElementLoadedDesc;
import com.daltetra.dip.datasets.custompython.CustomJavaDatasetDesc;

public class LoadedJavaDataset extends LoadedCustomDataset<CustomJavaDatasetDesc> implements ICustomJavaElementLoadedDesc {
    public LoadedJavaDataset(String datasetType, String ownerPluginId, String id, CustomJavaDatasetDesc desc) {
        super(datasetType, ownerPluginId, id, desc);
    }

    @Override
    public String getOwnerPluginId() {
        return ownerPluginId;
    }

    @Override
    public String getId() {
        return id;
    }
    
    @Override
    public String getType() {
        return this.datasetType;
    }

    @Override
    public String getPythonSetupFileName() {
        // The value is read straight from the descriptor held since construction; nothing is
        // cached here.
        return ((CustomJavaDatasetDesc) this.desc).paramsPythonSetup;
    }
}
