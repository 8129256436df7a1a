/*
 * Runs an Elasticsearch handler test for a column preview as a background future using only the
 * dataset: the project key is null and both boolean arguments are false.
 */
package com.daltetra.dip.datasets.sql.handler.test;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchDatasetTestHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;

public class PreviewExternalElasticSearchFutureThread
        extends AbstractFutureDatasetHandlerThread<ElasticSearchDatasetTestHandler.TestResult, ElasticSearchDatasetTestHandler> {

    public PreviewExternalElasticSearchFutureThread(AuthCtx owner, Dataset dataset)
            throws CodedException, IOException, DKUSecurityException {
        super(owner, dataset, ElasticSearchDatasetTestHandler.class);
    }

    @Override
    public FuturePayload getPayload() {
        // Shares the preview_column payload id and title with the external SQL preview job.
        return FuturePayload.newSimple("preview_column", "Preview column");
    }

    @Override
    public ElasticSearchDatasetTestHandler.TestResult test() throws Exception {
        // Differs from the full Elasticsearch test job only in the null project key and the fixed
        // false connectionOnly.
        return this.handler.test(null, dataset, false, false);
    }
}
