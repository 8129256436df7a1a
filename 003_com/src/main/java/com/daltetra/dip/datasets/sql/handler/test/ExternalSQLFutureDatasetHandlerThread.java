/*
 * Runs the external SQL dataset test as a background future. Three flags set at construction are
 * forwarded to the handler in a fixed order together with owner. The job is labelled with a
 * constant payload id and title.
 */
package com.daltetra.dip.datasets.sql.handler.test;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.sql.ExternalSQLDatasetTestHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;

public class ExternalSQLFutureDatasetHandlerThread
        extends AbstractFutureDatasetHandlerThread<ExternalSQLDatasetTestHandler.ExternalSQLDatasetTestResult, ExternalSQLDatasetTestHandler> {

    boolean listTables;
    boolean testTableOrQuery;
    boolean getTableMetadata;

    public ExternalSQLFutureDatasetHandlerThread(AuthCtx owner, Dataset dataset, boolean listTable, boolean testTableOrQuery,
                                                 boolean getTableMetadata) throws CodedException, IOException, DKUSecurityException {
        super(owner, dataset, ExternalSQLDatasetTestHandler.class);
        // The constructor parameter is named listTable but is stored in listTables.
        this.listTables = listTable;
        this.testTableOrQuery = testTableOrQuery;
        this.getTableMetadata = getTableMetadata;
    }

    @Override
    public FuturePayload getPayload() {
        return FuturePayload.newSimple("test_external_sql", "Test External SQL");
    }

    @Override
    public ExternalSQLDatasetTestHandler.ExternalSQLDatasetTestResult test() throws Exception {
        // Uses the four-argument overload including getTableMetadata, while the preview job calls
        // the three-argument form with false and true.
        return handler.test(listTables, testTableOrQuery, getTableMetadata, owner);
    }
}
