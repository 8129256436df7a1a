/*
 * Describes one plugin Java dataset type to the platform. The type name and the readable and
 * writable flags come from the loaded descriptor, whose desc is cast to CustomJavaDatasetDesc.
 * build creates a CustomJavaDatasetHandler for a given dataset. The type reports itself as neither
 * FS nor FS-like and not parallel writable. Filling managed-dataset params throws
 * NotImplementedException, so managed creation through this meta fails.
 */
package com.daltetra.dip.datasets.custompython;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.custom.IElementLoadedDesc;
import com.daltetra.dip.custom.IPluginifiedMeta;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.plugins.LoadedJavaDataset;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.NotImplementedException;

public class CustomJavaDatasetMeta extends DatasetHandler.NonFSMeta<CustomJavaDatasetHandler, CustomDatasetParams> implements IPluginifiedMeta {
	private LoadedJavaDataset desc;

	public CustomJavaDatasetMeta(LoadedJavaDataset desc) {
		this.desc = desc;
	}

	public LoadedJavaDataset getDesc() {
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
		return new CustomJavaDatasetHandler(authCtx, desc, dataset);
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
		// Assumes desc.desc is a CustomJavaDatasetDesc; any other descriptor type makes the cast
		// throw.
		return ((CustomJavaDatasetDesc) desc.desc).readable;
	}
	
	@Override
	public boolean isWritable() {
		return ((CustomJavaDatasetDesc) desc.desc).writable;
	}

	@Override
	public boolean isParallelWritable() {
		// Fixed at false here, whereas CustomJavaDatasetHandler.isParallelWritable reads the
		// descriptor flag.
		return false;
	}

	@Override
	public void fillManagedDatasetParams(Dataset dataset, DSSConnection targetConnection,
			ManagedDatasetsCreationService.ManagedDatasetCreationSpecificSettings unused, boolean useExistingParams) {
		// Any caller that asks this meta to fill managed-dataset params gets an exception.
		throw new NotImplementedException();
	}

	@Override
	public IElementLoadedDesc getLoadedDesc() {
		return desc;
	}
}
