/*
 * Runs the Elasticsearch dataset test as a background future, forwarding the project key, the
 * dataset and the connection-only flag from the constructor to the handler, with a constant false
 * as the last argument.
 */
package com.daltetra.dip.datasets.sql.handler.test;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchDatasetTestHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;

public class ElasticSearchTestFutureDatasetHandlerThread
        extends AbstractFutureDatasetHandlerThread<ElasticSearchDatasetTestHandler.TestResult, ElasticSearchDatasetTestHandler> {

    String projectKey;
    boolean connectionOnly;

    public ElasticSearchTestFutureDatasetHandlerThread(AuthCtx authCtx, Dataset dataset, String projectKey,
                                                       boolean connectionOnly)
            throws CodedException, IOException, DKUSecurityException {
        super(authCtx, dataset, ElasticSearchDatasetTestHandler.class);
        this.projectKey = projectKey;
        this.connectionOnly = connectionOnly;
    }

    @Override
    public FuturePayload getPayload() {
        return FuturePayload.newSimple("elastic_search_test", "Elastic Search Test");
    }

    @Override
    public ElasticSearchDatasetTestHandler.TestResult test() throws Exception {
        // Same handler call as the preview job, which instead passes a null project key and false
        // for connectionOnly.
        return handler.test(projectKey, dataset, connectionOnly, false);
    }
}
