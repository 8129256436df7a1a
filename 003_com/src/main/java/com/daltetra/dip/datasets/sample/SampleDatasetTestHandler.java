/*
 * Adapts the file-system-like connection test to a sample dataset. The connection always counts as
 * working, the split comes from the wrapped handler, and the name-safety check yields no messages.
 */
package com.daltetra.dip.datasets.sample;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.datasets.fs.FSLikeDatasetTestHandler;
import com.daltetra.dip.input.InputSplit;
import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;

public class SampleDatasetTestHandler extends FSLikeDatasetTestHandler {

    private SampleDatasetHandler datasetHandler;

    public SampleDatasetTestHandler(AuthCtx authCtx, SampleDatasetHandler datasetHandler) throws IOException {
        // The same handler fills both handler roles of the parent, which also receives the
        // handler's real dataset.
        super(authCtx, datasetHandler, datasetHandler, datasetHandler.getRealDataset());
        this.datasetHandler = datasetHandler;
    }


    @Override
    public void close() throws IOException {
        if(this.datasetHandler != null) {
            try {
                // The field is cleared even if close throws, so a second close does nothing; when
                // it throws, super.close is skipped.
                this.datasetHandler.close();
            } finally {
                this.datasetHandler = null;
            }
        }
        super.close();
    }

    @Override
    public InfoMessage.InfoMessages checkManagedDatasetNameSafety(String newDatasetName) {
        return new InfoMessage.InfoMessages();
    }

    @Override
    public InputSplit testConnection(FSLikeDatasetTestResult result) throws Exception {
        result.connectionOK = true;
        return datasetHandler.getSampleSplit();
    }

    @Override
    public boolean isSchemaInRealDataset() throws IOException {
        return !datasetHandler.getRealDataset().getSchema().getColumns().isEmpty();
    }
}
