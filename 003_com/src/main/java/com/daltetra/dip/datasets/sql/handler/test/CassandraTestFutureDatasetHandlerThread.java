/*
 * Runs the Cassandra dataset test as a background future, passing the connection-only flag given
 * at construction straight to the handler under a fixed payload id and title.
 */
package com.daltetra.dip.datasets.sql.handler.test;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.cassandra.CassandraDatasetTestHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;

@SuppressWarnings("rawtypes")
public class CassandraTestFutureDatasetHandlerThread
        extends AbstractFutureDatasetHandlerThread<CassandraDatasetTestHandler.TestResult, CassandraDatasetTestHandler> {

    /**
     * Set once in the constructor and read only by test().
     */
    boolean connectionOnly;

    public CassandraTestFutureDatasetHandlerThread(AuthCtx owner, Dataset dataset, boolean connOnly) throws CodedException, IOException, DKUSecurityException {
        super(owner, dataset, CassandraDatasetTestHandler.class);
        this.connectionOnly = connOnly;
    }

    @Override
    public FuturePayload getPayload() {
        return FuturePayload.newSimple("cassandra_dataset_test", "Test Cassandra Dataset");
    }

    @Override
    public CassandraDatasetTestHandler.TestResult test() throws Exception {
        return handler.test(connectionOnly);
    }
}
