/*
 * Base for loaded custom dataset descriptions that keeps the typed descriptor and the dataset type
 * name alongside the id and owner plugin id passed to the superclass.
 */
package com.daltetra.dip.plugins;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.custom.AbstractElementLoadedDesc;
import com.daltetra.dip.datasets.custompython.CustomDatasetDesc;

import java.util.List;

public abstract class LoadedCustomDataset<Desc extends CustomDatasetDesc> extends AbstractElementLoadedDesc {
    public final Desc desc;
    public final String datasetType;
        
    LoadedCustomDataset(String datasetType, String ownerPluginId, String id, Desc desc) {
        super(id, ownerPluginId);
        this.datasetType = datasetType;
        this.desc = desc;
    }
    
    public Desc getDesc() {
        return desc;
    }

    @Override
    public String getType() {
        // Reports the dataset type given at construction, not the element id.
        return datasetType;
    }
    
    @Override
    public List<ParamDesc> getParams() {
        return desc.params;
    }
}
