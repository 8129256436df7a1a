/*
 * Adapts the shared internal-dataset test flow to labels datasets: the schema comes from the
 * wrapped labels handler, no authorization check is made, and table previews are always allowed.
 */
package com.daltetra.dip.datasets.labeling;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.InternalDatasetTestHandler;
import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;

import org.apache.log4j.Logger;

public class LabelsDatasetTestHandler extends InternalDatasetTestHandler {
    public LabelsDatasetTestHandler(LabelsDatasetHandler datasetHandler) {
        super(datasetHandler);
    }

    @Override
    protected Schema getSchema() {
        try {
            // The cast relies on the handler passed to the constructor, which is typed as a
            // LabelsDatasetHandler.
            return ((LabelsDatasetHandler)datasetHandler).getSchema();
        } catch (IOException e) {
            logger.warn("Failed to retrieve schema from labels dataset", e);
            return null;
        }
    }

    @Override
    protected void checkAuthorization(AuthCtx auth) {
    }

    @Override
    protected boolean canGetTablePreview(DatasetHandler.DatasetParams params) {
        return true;
    }

    private static final Logger logger = Logger.getLogger("dku.datasets.labeling");
}
