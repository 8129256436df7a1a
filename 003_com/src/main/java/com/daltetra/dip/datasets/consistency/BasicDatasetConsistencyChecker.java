package com.daltetra.dip.datasets.consistency;

import com.daltetra.dip.coremodel.Dataset;

/**
 * Checker of the dataset types that have no checks of their own: it finds nothing. The generic
 * schema-to-data check (SchemaToDataConsistencyChecker) runs for every type beside it.
 */
public class BasicDatasetConsistencyChecker implements DatasetConsistencyChecker {
    protected final Dataset dataset;

    public BasicDatasetConsistencyChecker(Dataset dataset) {
        this.dataset = dataset;
    }

    @Override
    public void cheapCheck(DatasetConsistencyCheckRequest request, DatasetConsistencyCheckResult result) {
    }

    @Override
    public void expensiveCheck(DatasetConsistencyCheckRequest request, DatasetConsistencyCheckResult result) {
    }
}
