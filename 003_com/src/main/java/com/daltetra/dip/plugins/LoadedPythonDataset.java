/*
 * Wraps a Python custom dataset descriptor as a loaded Python element, exposing its dataset type,
 * ids and the descriptor's Python setup file name.
 */
package com.daltetra.dip.plugins;

import com.daltetra.dip.custom.ICustomPythonElementLoadedDesc;
import com.daltetra.dip.datasets.custompython.CustomPythonDatasetDesc;

public class LoadedPythonDataset extends LoadedCustomDataset<CustomPythonDatasetDesc> implements ICustomPythonElementLoadedDesc {
    public LoadedPythonDataset(String datasetType, String ownerPluginId, String id, CustomPythonDatasetDesc desc) {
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
        // The value is read from the descriptor's paramsPythonSetup field on each call, so any
        // change to that descriptor shows up here.
        return ((CustomPythonDatasetDesc) this.desc).paramsPythonSetup;
    }
}
