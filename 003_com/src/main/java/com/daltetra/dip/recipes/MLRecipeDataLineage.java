package com.daltetra.dip.recipes;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.server.services.DataLineageService;
import com.google.common.base.Preconditions;

/**
 * Lineage helpers shared by ML recipes that take one dataset and one saved model.
 */
public interface MLRecipeDataLineage {
    /**
     * Breaking any of these rules raises IllegalArgumentException. The size check comes first, so
     * get(0) always has an element.
     */
    default void checkInputArguments(DataLineageService.SerializedGraphNodes predecessors, String recipeType) {
        Preconditions.checkArgument(predecessors.datasetsByFullName.size() == 1, recipeType + " recipe can have only one input dataset");
        Preconditions.checkArgument(predecessors.savedModels.size() == 1, recipeType + " recipe can have only one input model");
        Preconditions.checkArgument(SavedModel.SavedModelType.DSS_MANAGED.equals(predecessors.savedModels.get(0).savedModelType), predecessors.savedModels.get(0).savedModelType + " saved model type is not supported");
    }

    /**
     * Decide whether to keep a feature preprocessing param in the data lineage depending on the model type and the feature role
     */
    default boolean shouldIncludeInLineage(FeaturePreprocessingParams featurePreprocessingParams, ModelDetailsBase details) {
        // if this is a time series model that does not support external features, keep only the target, time and time series identifier columns
        if (details instanceof TimeseriesForecastingModelDetails && !((TimeseriesForecastingModelDetails) details).supportsExternalFeatures()) {
            // In the expression below, && binds tighter than ||, so TARGET counts only for time
            // series details.
            return featurePreprocessingParams.role.equals(FeaturePreprocessingParams.Role.TARGET)
                    || featurePreprocessingParams.role.equals(FeaturePreprocessingParams.Role.TIME)
                    || featurePreprocessingParams.role.equals(FeaturePreprocessingParams.Role.TIMESERIES_IDENTIFIER);
        }

        // else keep input, time, weight and time series identifier columns, plus the target for time series models
        return featurePreprocessingParams.role.equals(FeaturePreprocessingParams.Role.INPUT)
                || featurePreprocessingParams.role.equals(FeaturePreprocessingParams.Role.TIME)
                || featurePreprocessingParams.role.equals(FeaturePreprocessingParams.Role.WEIGHT)
                || featurePreprocessingParams.role.equals(FeaturePreprocessingParams.Role.TIMESERIES_IDENTIFIER)
                || featurePreprocessingParams.role.equals(FeaturePreprocessingParams.Role.TARGET) && details instanceof TimeseriesForecastingModelDetails;
    }
}
