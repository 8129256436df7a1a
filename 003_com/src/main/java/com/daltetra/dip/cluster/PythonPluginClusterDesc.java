/*
 * Describes a plugin-provided cluster type: its architecture, fields for preparing cluster names,
 * display metadata, and the template, module, setup file and parameter definitions tied to its
 * settings. The nested action class pairs an id with metadata.
 */
package com.daltetra.dip.cluster;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;

public class PythonPluginClusterDesc {

    @JSON.FileTransient
    public String id;

    /**
     * Starts as HADOOP, and params starts as an empty list rather than null, so readers need no
     * null check when neither is assigned.
     */
    public Cluster.ClusterArchitecture architecture = Cluster.ClusterArchitecture.HADOOP;
    public String autoClusterNamePrefix;
    public boolean clusterNamePreparationLowercasing;
    public String clusterNamePreparationReplaced;
    public String clusterNamePreparationReplacement;

    public DkuComponentMetadata meta;
    public String longDescription;
    public String paramsTemplate;
    public String paramsModule;
    public String paramsPythonSetup;
    public List<ParamDesc> params = new ArrayList<>();

    public static class PythonPluginClusterActionDesc {
        public String id;
        public DkuComponentMetadata meta;
    }
}
