/*
 * Describes the JobsDB dataset type to the dataset framework. It names the type, ties it to its
 * params class, builds a JobsdbDatasetHandler for each dataset, and declares the type a
 * non-filesystem dataset that can be read but not written, whether serially or in parallel. When a
 * managed dataset of this type is set up, fillManagedDatasetParams marks it managed and gives it a
 * fresh default params object.
 */
package com.daltetra.dip.datasets.jobsdb;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.security.AuthCtx;
import com.google.gson.JsonObject;

public class JobsdbDatasetMeta extends DatasetHandler.NonFSMeta<JobsdbDatasetHandler, JobsdbDatasetParams> {
    
    /**
     * Type key that fillManagedDatasetParams stores on datasets and that getType returns.
     */
    public static final String TYPE = "JobsDB";
    
    @Override
    public String getType() {
        return TYPE;
    }
    
    @Override
    public Class<? extends DatasetHandler.DatasetParams> paramsClass() {
        return JobsdbDatasetParams.class;
    }
    
    @Override
    public DatasetHandler build(AuthCtx authCtx, @Unmodified Dataset dataset) {
        return new JobsdbDatasetHandler(dataset);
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
        return false;
    }
    
    @Override
    public boolean isParallelWritable() {
        return false;
    }
    
    @Override
    public void selfReport(JobsdbDatasetParams params, JsonObject ret) { }
    
    @Override
    public void fillManagedDatasetParams(Dataset dataset, DSSConnection targetConnection, ManagedDatasetsCreationService.ManagedDatasetCreationSpecificSettings unused, boolean useExistingParams) {
        dataset.setManaged(true);
        dataset.setType(TYPE);
        // Any params already on the dataset are replaced by a new default instance.
        dataset.setParams(new JobsdbDatasetParams());
    }

}
