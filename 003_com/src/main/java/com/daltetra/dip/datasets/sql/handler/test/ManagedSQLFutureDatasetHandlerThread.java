/*
 * Runs the managed SQL table dataset test as a background future, passing the handler the
 * connectivity-only flag from the constructor and the auth context.
 */
package com.daltetra.dip.datasets.sql.handler.test;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.sql.ManagedSQLTableDatasetTestHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;

public class ManagedSQLFutureDatasetHandlerThread
        extends AbstractFutureDatasetHandlerThread<ManagedSQLTableDatasetTestHandler.ManagedSQLDatasetTestResult, ManagedSQLTableDatasetTestHandler> {

    /**
     * Stored from the constructor's connectivityOnly argument and read only in test().
     */
    boolean connectionOnly;

    public ManagedSQLFutureDatasetHandlerThread(AuthCtx authCtx, Dataset dataset, boolean connectivityOnly)
            throws CodedException, IOException, DKUSecurityException {
        super(authCtx, dataset, ManagedSQLTableDatasetTestHandler.class);
        this.connectionOnly = connectivityOnly;
    }

    @Override
    public FuturePayload getPayload() {
        return FuturePayload.newSimple("managed_sql_test", "Test Managed SQL Dataset");
    }

    @Override
    public ManagedSQLTableDatasetTestHandler.ManagedSQLDatasetTestResult test() throws Exception {
        // authCtx is the base class field set in the constructor, the same context used to build
        // the handler.
        return handler.test(connectionOnly, authCtx);
    }
}
