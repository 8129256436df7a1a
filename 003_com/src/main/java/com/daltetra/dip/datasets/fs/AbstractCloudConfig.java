/*
 * Holds one optional flag for cloud file-system dataset settings: it defaults to true when a
 * loaded configuration leaves it unset, and to false when a dataset is first created.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.coremodel.SerializedDataset;

public class AbstractCloudConfig extends AbstractFSDatasetHandler.AbstractMetastoreAwareFSConfig {
    public Boolean keepDuplicatedPartitionColumnForDatabricksFastpath;

    @Override
    public void setDefaultForUninitializedAttributes(SerializedDataset ds) {
        if (keepDuplicatedPartitionColumnForDatabricksFastpath == null) {
            keepDuplicatedPartitionColumnForDatabricksFastpath = true;
        }
    }

    @Override
    public void setDefaultAttributesOnCreate(SerializedDataset ds) {
        keepDuplicatedPartitionColumnForDatabricksFastpath = false;
    }

    public boolean keepDuplicatedPartitionColumn() {
        // A null flag reads as true, the same value the load-time default fills in.
        return keepDuplicatedPartitionColumnForDatabricksFastpath != null ? keepDuplicatedPartitionColumnForDatabricksFastpath : true;
    }
}
