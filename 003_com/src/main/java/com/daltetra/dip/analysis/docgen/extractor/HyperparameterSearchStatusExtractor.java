/*
 * Answers "Yes" or "No" for whether a classical prediction model ran a hyperparameter search;
 * every other model type answers "No".
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.jayway.jsonpath.DocumentContext;

public class HyperparameterSearchStatusExtractor implements ModelExtractor<String> {

    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase model) {
        return isCompatible(model) ? "Yes" : "No";
    }

    private static boolean isCompatible(ModelDetailsBase model) {
        if (model instanceof ClassicalPredictionModelDetails) {
            ClassicalPredictionModelDetails predictionModel = (ClassicalPredictionModelDetails) model;
            if (predictionModel.coreParams != null && predictionModel.coreParams.partitionedModel != null && predictionModel.coreParams.partitionedModel.enabled) {
                // There is no hyperparameter search in partitioned models
                return false;
            }
            // A search counts only if grid search was used and produced more than one grid cell,
            // so a search with exactly one grid cell gives "No".
            return predictionModel.iperf != null && predictionModel.iperf.usedGridSearch &&
                    predictionModel.iperf.gridCells != null && predictionModel.iperf.gridCells.size() > 1;
        }
        return false;
    }
}
