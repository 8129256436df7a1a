/*
 * Registers the "StatsDB" dataset type. It builds a StatsDBDatasetHandler for each dataset and
 * names StatsDBDatasetParams as the parameter class. It reports the type as non-filesystem,
 * readable and not writable.
 */
package com.daltetra.dip.datasets.statsdb;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.security.AuthCtx;
import com.google.gson.JsonObject;

public class StatsDBDatasetMeta extends DatasetHandler.NonFSMeta<StatsDBDatasetHandler, StatsDBDatasetParams> {

	public static final String TYPE = "StatsDB";
	
	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public Class<? extends DatasetHandler.DatasetParams> paramsClass() {
		return StatsDBDatasetParams.class;
	}

	@Override
	public DatasetHandler build(AuthCtx authCtx, @Unmodified Dataset dataset) {
		return new StatsDBDatasetHandler(dataset);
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
	 * Marks the dataset as managed with this type and replaces its params with a freshly
	 * constructed StatsDBDatasetParams. The connection, creation settings and useExistingParams
	 * arguments are ignored.
	 */
	@Override
	public void fillManagedDatasetParams(Dataset dataset, DSSConnection targetConnection, ManagedDatasetsCreationService.ManagedDatasetCreationSpecificSettings formatOptionId, boolean useExistingParams) {
		dataset.setManaged(true);
		dataset.setType(TYPE);
		dataset.setParams(new StatsDBDatasetParams());
	}

	/**
	 * Adds no fields to ret for this type.
	 */
	@Override
	public void selfReport(StatsDBDatasetParams params, JsonObject ret) {
		// nothing

	}

}
