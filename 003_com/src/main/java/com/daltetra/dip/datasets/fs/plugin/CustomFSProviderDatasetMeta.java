/*
 * Describes one plugin FS provider as a dataset type. It takes its type string from the loaded
 * descriptor, names CustomFSProviderDatasetParams as its params class, and builds a
 * CustomFSProviderDatasetHandler for each dataset. It reports the type as filesystem-like,
 * readable, and neither writable nor parallel-writable. It also lists the format and provider
 * configuration as plugin components of serialized datasets.
 */
package com.daltetra.dip.datasets.fs.plugin;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.custom.IPluginifiedHolderMeta;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.NotImplementedException;

import java.util.List;

public class CustomFSProviderDatasetMeta<Desc extends CustomFSProviderDesc> extends DatasetHandler.NonFSMeta<CustomFSProviderDatasetHandler<?>, CustomFSProviderDatasetParams> implements IPluginifiedHolderMeta {
    private LoadedFSProvider<Desc> desc;

    public CustomFSProviderDatasetMeta(LoadedFSProvider<Desc> desc) {
        this.desc = desc;
    }

    public LoadedFSProvider<Desc> getDesc() {
        return this.desc;
    }

    /**
     * The dataset type is the provider type, the same key the handler uses for builder lookups in
     * CustomFSProviderBuildersRegistry.
     */
    @Override
    public String getType() {
        return desc.fsProviderType;
    }

    @Override
    public Class<? extends DatasetHandler.DatasetParams> paramsClass() {
        return CustomFSProviderDatasetParams.class;
    }

    @Override
    public DatasetHandler build(AuthCtx authCtx, @Unmodified Dataset dataset) {
        return new CustomFSProviderDatasetHandler<Desc>(authCtx, desc, dataset);
    }

    @Override
    public boolean isFSLike() {
        return true;
    }

    @Override
    public boolean isFS() {
        return true;
    }

    @Override
    public boolean isReadable() {
        return true;
    }

    @Override
    public boolean isWritable() {
        return false;
    }

    @Override
    public boolean isParallelWritable() {
        return false;
    }

    /**
     * Managed dataset creation is unsupported for this type: every call throws
     * NotImplementedException.
     */
    @Override
    public void fillManagedDatasetParams(Dataset dataset, DSSConnection targetConnection,
                                         ManagedDatasetsCreationService.ManagedDatasetCreationSpecificSettings unused,
                                         boolean useExistingParams) {
        throw new NotImplementedException();
    }

    /**
     * Starts from the superclass components and, only for a SerializedDataset, appends a "format"
     * component from its format type and params and an "fsProvider" component from its type and
     * params; other objects get the superclass list alone.
     */
    @Override
    public List<Pluginifiable> getPluginifiables(Object object, String payload) {
        List<Pluginifiable> components = super.getPluginifiables(object, payload);
        if (object instanceof SerializedDataset) {
            SerializedDataset dataset = (SerializedDataset) object;
            components.add(new Pluginifiable("format", dataset.formatType, dataset.getFormatParams()));
            components.add(new Pluginifiable("fsProvider", dataset.type, dataset.getParams()));
        }
        return components;
    }

}
