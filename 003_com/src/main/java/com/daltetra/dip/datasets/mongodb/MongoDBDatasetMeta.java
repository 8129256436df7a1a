/*
 * Describes the MongoDB dataset type to the dataset framework. It names the type, points to
 * MongoDBDatasetHandler.Config as the parameter class and builds one MongoDBDatasetHandler per
 * dataset. It marks the type as not file-system based, readable, writable but not
 * parallel-writable. For managed datasets, fillManagedDatasetParams writes a fresh config into the
 * dataset.
 */
package com.daltetra.dip.datasets.mongodb;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.security.AuthCtx;
import com.google.gson.JsonObject;

import org.apache.commons.lang.StringUtils;

public class MongoDBDatasetMeta extends DatasetHandler.NonFSMeta<MongoDBDatasetHandler, MongoDBDatasetHandler.Config> {

    @Override
    public String getType() {
        return "MongoDB";
    }

    @Override
    public Class<? extends DatasetHandler.DatasetParams> paramsClass() {
        return MongoDBDatasetHandler.Config.class;
    }

    @Override
    public DatasetHandler build(AuthCtx authCtx, @Unmodified Dataset dataset) {
        return new MongoDBDatasetHandler(authCtx, dataset);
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
    public void fillManagedDatasetParams(Dataset dataset, DSSConnection targetConnection, ManagedDatasetsCreationService.ManagedDatasetCreationSpecificSettings unused, boolean useExistingParams) {
        // The test handler compares a dataset's type with this string, and the output writer
        // asserts the same value.
        dataset.setType(getType());
        dataset.setManaged(true);
        // A new Config replaces the dataset's params, and the collection is named after the
        // dataset, so a managed dataset "orders" writes to the collection "orders" on the target
        // connection.
        MongoDBDatasetHandler.Config config = new MongoDBDatasetHandler.Config();
        config.collection = dataset.getName();
        config.connection = targetConnection.name;
        dataset.setParams(config);
    }

    @Override
    protected void selfReport(MongoDBDatasetHandler.Config param, JsonObject ret) throws Exception {
        // Only whether a non-blank filter query is set is reported, never the query text itself.
        ret.addProperty("mgo.hasQuery", !StringUtils.isBlank(param.query));
    }
}
