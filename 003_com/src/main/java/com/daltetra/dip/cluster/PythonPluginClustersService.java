/*
 * Loads Python-plugin cluster descriptors and keeps ClusterRegistry in step with them. The
 * subclass hooks give the folder name "python-clusters", the prefix "cluster", the ".py" code
 * extension and the descriptor classes. load parses the descriptor JSON and registers a cluster
 * meta, and removeElement deregisters by cluster type. validate checks the descriptor's params and
 * meta.
 */
package com.daltetra.dip.cluster;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.CustomPythonElementService;
import com.daltetra.dip.custom.PluginComponentDescValidator;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

import org.springframework.stereotype.Service;

@Service
public class PythonPluginClustersService extends CustomPythonElementService<PythonPluginClusterDesc, LoadedPythonPluginCluster> {
    @Override
    public String getFolderName() {
        return "python-clusters";
    }

    @Override
    public String getPrefix() {
        return "cluster";
    }

    @Override
    protected String getCodeExtension(LoadedPythonPluginCluster desc) {
        return ".py";
    }

    @Override
    public Class<PythonPluginClusterDesc> getDescClass() {
        return PythonPluginClusterDesc.class;
    }

    @Override
    public Class<LoadedPythonPluginCluster> getLoadedDescClass() {
        return LoadedPythonPluginCluster.class;
    }

    @Override
    protected void removeElement(LoadedPythonPluginCluster desc) {
        // Undoes the ClusterRegistry.register call made in load, looked up by the loaded element's
        // clusterType.
        ClusterRegistry.deregister(desc.clusterType);
    }

    @Override
    protected String makeType(String pluginId, String elementId) {
        // For example, pluginId "p1" and elementId "gke" give "pycluster_p1_gke".
        return "pycluster_" + pluginId + "_" + elementId;
    }

    @Override
    protected LoadedPythonPluginCluster load(String elementType, String pluginId, String elementId, File file) throws IOException {
        // If JSON.parseFile throws, the IOException leaves before register, so a failed parse
        // registers nothing.
        LoadedPythonPluginCluster loaded = new LoadedPythonPluginCluster(elementId, pluginId, elementType, JSON.parseFile(file, PythonPluginClusterDesc.class));
        PythonPluginClusterHandler.PythonPluginClusterMeta clusterMeta = new PythonPluginClusterHandler.PythonPluginClusterMeta(pluginId, loaded, this);
        // Loading has a side effect: the cluster meta, which holds this service, is registered
        // before the loaded descriptor is returned.
        ClusterRegistry.register(clusterMeta);
        return loaded;
    }
    
    @Override
    public InfoMessage.InfoMessages validate(String componentId, String pluginId, PythonPluginClusterDesc desc) {
        return new PluginComponentDescValidator(componentId) {
            @Override
            public InfoMessage.InfoMessages validate() {
                // params are optional and checked with the service prefix only when present. meta
                // is validated whether or not params exist.
                if (desc.params != null) {
                    genericValidateParams(desc.params, PythonPluginClustersService.this.getPrefix());
                }
                
                genericValidateMeta(desc.meta);

                return messages;
            }

        }.validate();
    }
}
