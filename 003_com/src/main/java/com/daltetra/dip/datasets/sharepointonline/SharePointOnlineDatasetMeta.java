/*
 * Declares the "SharePointOnline" dataset type, built as a SharePointOnlineDatasetHandler. The
 * type is not file-system based and can be read and written, but not in parallel. Its params class
 * is MongoDBDatasetHandler.Config, and a managed dataset of this type is set up by filling that
 * config with the dataset and connection names.
 */
package com.daltetra.dip.datasets.sharepointonline;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.fs.SharePointOnlineDatasetHandler;
import com.daltetra.dip.datasets.mongodb.MongoDBDatasetHandler;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;

public class SharePointOnlineDatasetMeta extends DatasetHandler.NonFSMeta<SharePointOnlineDatasetHandler, MongoDBDatasetHandler.Config> {

    @Override
    public String getType() {
        return "SharePointOnline";
    }

    @Override
    public Class<? extends DatasetHandler.DatasetParams> paramsClass() {
        return MongoDBDatasetHandler.Config.class;
    }

    @Override
    public DatasetHandler build(AuthCtx authCtx, @Unmodified Dataset dataset) {
        return new SharePointOnlineDatasetHandler(authCtx, dataset);
    }

    /**
     * Adds nothing to the report and leaves ret as passed in.
     */
    @Override
    protected void selfReport(MongoDBDatasetHandler.Config param, JsonObject ret) throws Exception {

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
    public void fillManagedDatasetParams(Dataset dataset, DSSConnection targetConnection, ManagedDatasetsCreationService.ManagedDatasetCreationSpecificSettings unused,
                                         boolean useExistingParams) {
        // Type, managed flag and params are overwritten whatever useExistingParams says, and the
        // specific settings are never read.
        dataset.setType(getType());
        dataset.setManaged(true);

        MongoDBDatasetHandler.Config config = new MongoDBDatasetHandler.Config();
        // The dataset name becomes the collection and the target connection's name becomes the
        // connection; targetConnection must be non-null.
        config.collection = dataset.getName();
        config.connection = targetConnection.name;
        dataset.setParams(config);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.datasets.sharepointonlinelist");
}
