/*
 * Base for row-oriented handlers that keeps the dataset in a protected field and answers
 * getDataset and isManaged from it, so subclasses share one dataset reference.
 */
package com.daltetra.dip.datasets.custompython;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.input.row.RowOrientedDatasetHandler;

public abstract class CCDRODatasetHandler implements RowOrientedDatasetHandler {
    /**
     * Not final, so a subclass can replace it, and getDataset then returns the new value.
     */
    protected Dataset dataset;

    public CCDRODatasetHandler(@Unmodified Dataset dataset) {
        this.dataset = dataset;
    }
    @Override
    public Dataset getDataset() {
        return dataset;
    }

    @Override
    public boolean isManaged() {
        return dataset.isManaged();
    }

}
