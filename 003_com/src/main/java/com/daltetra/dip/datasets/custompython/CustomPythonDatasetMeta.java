/*
 * Describes the Python plugin dataset type to the dataset framework. It reports the type from the
 * loaded descriptor and builds one CustomPythonDatasetHandler per dataset. Readability and
 * writability are taken from the plugin's CustomPythonDatasetDesc.
 */
package com.daltetra.dip.datasets.custompython;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.custom.IElementLoadedDesc;
import com.daltetra.dip.custom.IPluginifiedMeta;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.plugins.LoadedPythonDataset;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.NotImplementedException;

/**
 * Non-filesystem meta whose dataset settings are read into CustomDatasetParams.
 */
public class CustomPythonDatasetMeta extends DatasetHandler.NonFSMeta<CustomPythonDatasetHandler, CustomDatasetParams> implements IPluginifiedMeta {
    private LoadedPythonDataset desc;

    public CustomPythonDatasetMeta(LoadedPythonDataset desc) {
        this.desc = desc;
    }

    public LoadedPythonDataset getDesc() {
        return desc;
    }

    @Override
    public String getType() {
        return desc.datasetType;
    }

    @Override
    public Class<? extends DatasetHandler.DatasetParams> paramsClass() {
        return CustomDatasetParams.class;
    }

    @Override
    public DatasetHandler build(AuthCtx authCtx, @Unmodified Dataset dataset) {
        // Each call builds a new handler, and no kernel starts until that handler is first
        // queried, read or written.
        return new CustomPythonDatasetHandler(authCtx, desc, dataset);
    }

    @Override
    public boolean isFSLike() {
        return false;
    }

    @Override
    public boolean isFS() {
        return false;
    }

    @Override
    public boolean isReadable() {
        // The loaded descriptor's inner desc must be a CustomPythonDatasetDesc, otherwise this
        // cast throws ClassCastException, and isWritable below does the same.
        return ((CustomPythonDatasetDesc)this.desc.desc).readable;
    }

    @Override
    public boolean isWritable() {
        return ((CustomPythonDatasetDesc)this.desc.desc).writable;
    }

    @Override
    public boolean isParallelWritable() {
        // Always false, the same answer the handler gives.
        return false;
    }

    @Override
    public void fillManagedDatasetParams(Dataset dataset, DSSConnection targetConnection, ManagedDatasetsCreationService.ManagedDatasetCreationSpecificSettings unused, boolean useExistingParams) {
        // Managed dataset creation is not provided for this type, so any call throws
        // NotImplementedException.
        throw new NotImplementedException();
    }

	@Override
	public IElementLoadedDesc getLoadedDesc() {
		return this.desc;
	}

}
