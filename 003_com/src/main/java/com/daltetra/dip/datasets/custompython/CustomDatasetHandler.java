/*
 * Interface for a row-oriented dataset handler that works from a custom dataset. It gives the
 * schema and the partitioning defined in code, setters that change which schema and partitioning
 * are used, and access to the loaded dataset and its descriptor.
 */
package com.daltetra.dip.datasets.custompython;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.input.row.RowOrientedDatasetHandler;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.plugins.LoadedCustomDataset;

public interface CustomDatasetHandler<Desc extends CustomDatasetDesc> extends RowOrientedDatasetHandler {
	Schema getSchema() throws Exception;
	PartitioningScheme getCodeDefinedPartitioning() throws Exception;
	void setUseReadInfoSchemaRatherThanDatasetSchema();
	void setForcedPartitioningScheme(PartitioningScheme forcedPartitioningScheme);

	/**
	 * The loaded dataset is typed by Desc, but getDesc returns only the base CustomDatasetDesc
	 * type.
	 */
	LoadedCustomDataset<Desc> getLoaded();
	CustomDatasetDesc getDesc();
}
