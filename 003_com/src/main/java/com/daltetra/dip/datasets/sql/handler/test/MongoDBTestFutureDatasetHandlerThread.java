/*
 * Runs the MongoDB dataset test as a background future. The project key and two flags from the
 * constructor are forwarded with the dataset to the handler, with a constant false between
 * connectionOnly and inferStorageTypes.
 */
package com.daltetra.dip.datasets.sql.handler.test;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.mongodb.MongoDBDatasetTestHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;

public class MongoDBTestFutureDatasetHandlerThread
        extends AbstractFutureDatasetHandlerThread<MongoDBDatasetTestHandler.TestResult, MongoDBDatasetTestHandler> {

    String projectKey;
    boolean connectionOnly;
    boolean inferStorageTypes;

    public MongoDBTestFutureDatasetHandlerThread(AuthCtx owner, Dataset dataset, String projectKey,
                                                 boolean connectionOnly, boolean inferStorageTypes)
            throws CodedException, IOException, DKUSecurityException {
        super(owner, dataset, MongoDBDatasetTestHandler.class);
        this.projectKey = projectKey;
        this.connectionOnly = connectionOnly;
        this.inferStorageTypes = inferStorageTypes;
    }

    @Override
    public FuturePayload getPayload() {
        return FuturePayload.newSimple("test_mongodb_dataset", "Test MongoDB Dataset");
    }

    @Override
    public MongoDBDatasetTestHandler.TestResult test() throws Exception {
        // Order matters because three of the five arguments are booleans: connectionOnly third,
        // the literal false fourth, inferStorageTypes fifth. A swap would still compile.
        return handler.test(projectKey, dataset, connectionOnly, false, inferStorageTypes);
    }
}
