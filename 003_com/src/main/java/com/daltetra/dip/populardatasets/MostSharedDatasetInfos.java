/*
 * Entry tagged "mostShared" in polymorphic JSON, holding only the base dataset and share count.
 */
package com.daltetra.dip.populardatasets;

public class MostSharedDatasetInfos extends MostUsedDatasetInfos {

    private MostSharedDatasetInfos() {
        // For deserialization
    }

    public MostSharedDatasetInfos(PopularDatasetsProcessing.DatasetInfo dataset, int numShares) {
        super(dataset, numShares);
    }
}
