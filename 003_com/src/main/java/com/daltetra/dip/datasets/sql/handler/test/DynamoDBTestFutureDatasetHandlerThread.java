/*
 * Runs the DynamoDB dataset test as a background future. The constructor stores the project key
 * and three flags, storing its tableListOnly argument as listTables. test() forwards these with
 * the dataset to the handler, always passing false in the fourth position.
 */
package com.daltetra.dip.datasets.sql.handler.test;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.dynamodb.DynamoDBDatasetTestHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;

public class DynamoDBTestFutureDatasetHandlerThread
        extends AbstractFutureDatasetHandlerThread<DynamoDBDatasetTestHandler.TestResult, DynamoDBDatasetTestHandler> {

    String projectKey;
    boolean connectionOnly;
    boolean inferStorageTypes;
    boolean listTables;

    public DynamoDBTestFutureDatasetHandlerThread(AuthCtx owner, Dataset dataset, String projectKey,
                                                  boolean connectionOnly, boolean inferStorageTypes,
                                                  boolean tableListOnly)
            throws CodedException, IOException, DKUSecurityException {
        super(owner, dataset, DynamoDBDatasetTestHandler.class);
        this.projectKey = projectKey;
        this.connectionOnly = connectionOnly;
        this.inferStorageTypes = inferStorageTypes;
        this.listTables = tableListOnly;
    }

    @Override
    public FuturePayload getPayload() {
        return FuturePayload.newSimple("test_dynamodb_dataset", "Test DynamoDB Dataset");
    }

    @Override
    public DynamoDBDatasetTestHandler.TestResult test() throws Exception {
        // Argument order must match the handler's test signature: connectionOnly third, the
        // literal false fourth, inferStorageTypes fifth and listTables last. Swapping booleans
        // would still compile.
        return handler.test(projectKey, dataset, connectionOnly, false, inferStorageTypes, listTables);
    }
}
