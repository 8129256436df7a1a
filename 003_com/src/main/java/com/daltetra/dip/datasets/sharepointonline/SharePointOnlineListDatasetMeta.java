/*
 * Declares the "SharePointOnlineList" dataset type, which is not file-system based and can be read
 * and written, but not in parallel. Its handler and params class both come from
 * SharePointOnlineListDatasetHandler, and it refuses to create managed datasets.
 */
package com.daltetra.dip.datasets.sharepointonline;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.security.AuthCtx;

public class SharePointOnlineListDatasetMeta extends DatasetHandler.NonFSMeta<SharePointOnlineListDatasetHandler, SharePointOnlineListDatasetHandler.Config> {

    @Override
    public String getType() {
        return "SharePointOnlineList";
    }

    @Override
    public Class<? extends DatasetHandler.DatasetParams> paramsClass() {
        return SharePointOnlineListDatasetHandler.Config.class;
    }

    @Override
    public DatasetHandler build(AuthCtx authCtx, @Unmodified Dataset dataset) {
        // Each call builds a new handler from the caller's auth context and dataset.
        return new SharePointOnlineListDatasetHandler(authCtx, dataset);
    }

    @Override
    public boolean isFSLike() {
        return false;
    }

    @Override
    public boolean isFS() {
        return false;
    }

    @Override
    public boolean isReadable() {
        return true;
    }

    @Override
    public boolean isWritable() {
        return true;
    }

    @Override
    public boolean isParallelWritable() {
        return false;
    }

    @Override
    public void fillManagedDatasetParams(Dataset dataset, DSSConnection targetConnection, ManagedDatasetsCreationService.ManagedDatasetCreationSpecificSettings specificSettings,
                                         boolean useExistingParams) throws CodedException {
        // Error is not an Exception, so callers catching CodedException or Exception do not stop
        // it; it propagates until something catches Error or Throwable.
        throw new Error("Operation not supported");
    }
}
