/*
 * Abstract base for dataset popularity entries. The PolyJSON mapping links the type tags
 * "mostShared" and "popular" to the two subclasses so a list of mixed entries can be serialized.
 */
package com.daltetra.dip.populardatasets;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

@PolyJSON({
    @Mapping(value = MostSharedDatasetInfos.class, type = "mostShared"),
    @Mapping(value = PopularDatasetInfos.class, type = "popular"),
})
abstract class MostUsedDatasetInfos {
    public PopularDatasetsProcessing.DatasetInfo dataset;
    public int numShares;
    // Starts at -1, and neither constructor here sets it.
    public double score = -1;

    protected MostUsedDatasetInfos() {
        // For deserialization
    }

    protected MostUsedDatasetInfos(PopularDatasetsProcessing.DatasetInfo dataset, int numShares) {
        this.dataset = dataset;
        this.numShares = numShares;
    }
}
