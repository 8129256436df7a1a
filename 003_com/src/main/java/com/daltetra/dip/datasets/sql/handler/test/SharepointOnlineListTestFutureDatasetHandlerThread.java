/*
 * Runs the SharePoint Online list dataset test as a background future. The project key and two
 * flags stored by the constructor are forwarded with the dataset to the handler. The job is
 * labelled with a fixed payload id and title.
 */
package com.daltetra.dip.datasets.sql.handler.test;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.sharepointonline.SharePointOnlineListDatasetTestHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;

public class SharepointOnlineListTestFutureDatasetHandlerThread
        extends AbstractFutureDatasetHandlerThread<SharePointOnlineListDatasetTestHandler.TestResult, SharePointOnlineListDatasetTestHandler> {

    /**
     * Passed unchanged to the handler; the constructor does not check it for null.
     */
    String projectKey;
    boolean connectionOnly;
    boolean inferStorageTypes;

    public SharepointOnlineListTestFutureDatasetHandlerThread(AuthCtx owner, Dataset dataset, String projectKey,
                                                              boolean connectionOnly, boolean inferStorageTypes)
            throws CodedException, IOException, DKUSecurityException {
        super(owner, dataset, SharePointOnlineListDatasetTestHandler.class);
        this.projectKey = projectKey;
        this.connectionOnly = connectionOnly;
        this.inferStorageTypes = inferStorageTypes;
    }

    @Override
    public FuturePayload getPayload() {
        return FuturePayload.newSimple("sharepoint_online_list_test", "Test Sharepoint Online List");
    }

    @Override
    public SharePointOnlineListDatasetTestHandler.TestResult test() throws Exception {
        // Same argument layout as the MongoDB job: connectionOnly third, a constant false fourth,
        // inferStorageTypes fifth.
        return handler.test(projectKey, dataset, connectionOnly, false, inferStorageTypes);
    }
}
