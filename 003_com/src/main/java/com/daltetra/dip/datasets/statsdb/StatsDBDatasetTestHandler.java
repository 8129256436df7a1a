/*
 * Supplies the test-time hooks for StatsDB datasets: the schema comes from the dataset's
 * configured view, non-admin callers are rejected, and table previews are allowed for any
 * parameters.
 */
package com.daltetra.dip.datasets.statsdb;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.InternalDatasetTestHandler;
import com.daltetra.dip.security.AuthCtx;

public class StatsDBDatasetTestHandler extends InternalDatasetTestHandler {
    public StatsDBDatasetTestHandler(StatsDBDatasetHandler datasetHandler) {
        super(datasetHandler);
    }

    @Override
    protected Schema getSchema() {
        Dataset dataset = datasetHandler.getDataset();
        StatsDBDatasetParams params = dataset.getParamsAs(StatsDBDatasetParams.class);
        // The schema is derived only from the view in the stored parameters, through the handler's
        // static lookup.
        return StatsDBDatasetHandler.getSchema(params.view);
    }

    @Override
    protected void checkAuthorization(AuthCtx auth) {
        // only admins can create stats db datasets
        if (auth != null && !auth.isAdmin()) {
            // A null auth context skips this check and is let through.
            throw new SecurityException("You may not create a StatsDB dataset");
        }
    }

    @Override
    protected boolean canGetTablePreview(DatasetHandler.DatasetParams params) {
        // Returns true without inspecting params.
        return true;
    }
}
