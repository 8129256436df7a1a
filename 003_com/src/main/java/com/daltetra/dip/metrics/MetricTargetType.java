/*
 * Classifies a data store object as a kind of metric target, and maps each target kind to the
 * matching taggable type of the tagging service.
 */
package com.daltetra.dip.metrics;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.utils.NotImplementedException;

public enum MetricTargetType {
    DATASET,
    SAVED_MODEL,
    MANAGED_FOLDER,
    PROJECT,
    MODEL_EVALUATION_STORE,
    RECIPE;

    /**
     * Tests run in this order and the first instanceof match wins; PROJECT is never returned here.
     * Any other object throws IllegalArgumentException. A null dataStore fails every test and then
     * throws NullPointerException from getClass().
     */
    public static MetricTargetType getMetricTargetType(Object dataStore){
        if (dataStore instanceof Dataset) {
            return MetricTargetType.DATASET;
        } else if (dataStore instanceof ManagedFolder) {
            return MetricTargetType.MANAGED_FOLDER;
        } else if (dataStore instanceof ModelEvaluationStore) {
            return MetricTargetType.MODEL_EVALUATION_STORE;
        } else if (dataStore instanceof SavedModel) {
            return MetricTargetType.SAVED_MODEL;
        } else if (dataStore instanceof SerializedRecipe) {
            return MetricTargetType.RECIPE;
        }
        throw new IllegalArgumentException("Unexpected type: " + dataStore.getClass());
    }

    public ITaggingService.TaggableType toTaggableType(){
        // Every current constant has a case, so a constant added without a case reaches default
        // and throws NotImplementedException.
        switch (this){
            case DATASET:
                return ITaggingService.TaggableType.DATASET;
            case SAVED_MODEL:
                return ITaggingService.TaggableType.SAVED_MODEL;
            case MANAGED_FOLDER:
                return ITaggingService.TaggableType.MANAGED_FOLDER;
            case PROJECT:
                return ITaggingService.TaggableType.PROJECT;
            case MODEL_EVALUATION_STORE:
                return ITaggingService.TaggableType.MODEL_EVALUATION_STORE;
            case RECIPE:
                return ITaggingService.TaggableType.RECIPE;
            default:
                throw new NotImplementedException("Unknown MetricTargetType: " + this);
        }
    }
}
