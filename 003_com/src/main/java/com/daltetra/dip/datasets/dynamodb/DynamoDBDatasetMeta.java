/*
 * Registers the DynamoDB dataset type: it reports the type name and config class, and builds a
 * DynamoDBDatasetHandler per dataset. It declares the type as not file-based, readable and
 * writable, but not writable in parallel.
 */
package com.daltetra.dip.datasets.dynamodb;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.security.AuthCtx;

public class DynamoDBDatasetMeta extends DatasetHandler.NonFSMeta<DynamoDBDatasetHandler, DynamoDBDatasetHandler.Config> {
    @Override
    public String getType() {
        return "DynamoDB";
    }

    @Override
    public Class<? extends DatasetHandler.DatasetParams> paramsClass() {
        return DynamoDBDatasetHandler.Config.class;
    }

    @Override
    public DatasetHandler build(AuthCtx authCtx, @Unmodified Dataset dataset) {
        return new DynamoDBDatasetHandler(authCtx, dataset);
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

    /**
     * Replaces the dataset's params with a fresh Config whose table is named after the dataset and
     * whose connection is the target connection. A managed dataset named orders thus uses table
     * orders, and other Config fields keep their defaults.
     */
    @Override
    public void fillManagedDatasetParams(
            Dataset dataset, DSSConnection targetConnection, ManagedDatasetsCreationService.ManagedDatasetCreationSpecificSettings specificSettings, boolean useExistingParams)
            throws CodedException {
        dataset.setType(getType());
        dataset.setManaged(true);
        DynamoDBDatasetHandler.Config config = new DynamoDBDatasetHandler.Config();
        config.table = dataset.getName();
        config.connection = targetConnection.name;
        dataset.setParams(config);
    }
}
