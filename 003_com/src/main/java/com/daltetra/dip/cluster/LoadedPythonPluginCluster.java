/*
 * Wraps a plugin cluster descriptor as a loaded custom Python element, exposing its setup file
 * name and parameter list through the element interface, with the id and owning plugin id kept by
 * the parent class.
 */
package com.daltetra.dip.cluster;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.custom.AbstractElementLoadedDesc;
import com.daltetra.dip.custom.ICustomPythonElementLoadedDesc;

import java.util.List;

public class LoadedPythonPluginCluster extends AbstractElementLoadedDesc implements ICustomPythonElementLoadedDesc {

    public final PythonPluginClusterDesc desc;
    public final String clusterType;

    public LoadedPythonPluginCluster(String id, String ownerPluginId, String clusterType, PythonPluginClusterDesc desc) {
        super(id, ownerPluginId);
        this.desc = desc;
        this.clusterType = clusterType;
    }

    @Override
    public String getType() {
        // The type comes from the constructor argument, not from desc.
        return clusterType;
    }

    @Override
    public String getPythonSetupFileName() {
        return desc.paramsPythonSetup;
    }

    @Override
    public List<ParamDesc> getParams() {
        return desc.params;
    }
}
