/*
 * Runs an external SQL handler test for a column preview as a background future, calling the
 * three-argument test form with fixed flags instead of ones chosen by the caller.
 */
package com.daltetra.dip.datasets.sql.handler.test;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.sql.ExternalSQLDatasetTestHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;

public class PreviewExternalSQLFutureDatasetHandlerThread
        extends AbstractFutureDatasetHandlerThread<ExternalSQLDatasetTestHandler.ExternalSQLDatasetTestResult, ExternalSQLDatasetTestHandler> {

    public PreviewExternalSQLFutureDatasetHandlerThread(AuthCtx owner, Dataset dataset)
            throws CodedException, IOException, DKUSecurityException {
        super(owner, dataset, ExternalSQLDatasetTestHandler.class);
    }

    @Override
    public FuturePayload getPayload() {
        return FuturePayload.newSimple("preview_column", "Preview column");
    }

    @Override
    public ExternalSQLDatasetTestHandler.ExternalSQLDatasetTestResult test() throws Exception {
        // Always passes false, then true, then owner, so every run of this job asks the handler
        // the same thing regardless of how it was built.
        return this.handler.test(false, true, owner);
    }
}
