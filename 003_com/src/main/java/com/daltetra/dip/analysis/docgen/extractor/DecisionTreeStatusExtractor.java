/*
 * Answers "Yes" or "No" to whether a model counts as tree-based. Only classical prediction models
 * that are not partitioned can qualify. Their algorithm must then be one of those listed in the
 * single-tree or multi-tree helpers. Both helpers treat missing modeling params as not compatible.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;

public class DecisionTreeStatusExtractor implements ModelExtractor<String> {

    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
        return isCompatible(model) ? "Yes" : "No";
    }

    private static boolean isCompatible(final ModelDetailsBase model) {
        if (model instanceof ClassicalPredictionModelDetails) {
            final ClassicalPredictionModelDetails predModel = (ClassicalPredictionModelDetails) model;
            // Partitioned models are not compatible
            if (isPartitionedModel(predModel)) {
                return false;
            }
            // The single-tree test runs first, and either helper returning true is enough.
            return isModelWithSingleTree(predModel) || isModelWithMultipleTrees(predModel);
        }
        return false;
    }

    private static boolean isPartitionedModel(ClassicalPredictionModelDetails predModel) {
        // Each link is null-checked in turn, so a model without coreParams or partitionedModel
        // counts as not partitioned.
        return predModel.coreParams != null && predModel.coreParams.partitionedModel != null && predModel.coreParams.partitionedModel.enabled;
    }

    private static boolean isModelWithMultipleTrees(final ClassicalPredictionModelDetails model) {
        if (model.modeling == null) {
            return false;
        }

        // Java binds && before ||, so the multiclass exclusion applies only to
        // MLLIB_RANDOM_FOREST. A multiclass RANDOM_FOREST_CLASSIFICATION model still qualifies,
        // while a multiclass MLLIB_RANDOM_FOREST model does not.
        return model.modeling.algorithm == PreTrainPredictionModelingParams.Algorithm.GBT_REGRESSION ||
                model.modeling.algorithm == PreTrainPredictionModelingParams.Algorithm.GBT_CLASSIFICATION ||
                model.modeling.algorithm == PreTrainPredictionModelingParams.Algorithm.RANDOM_FOREST_CLASSIFICATION ||
                model.modeling.algorithm == PreTrainPredictionModelingParams.Algorithm.RANDOM_FOREST_REGRESSION ||
                model.modeling.algorithm == PreTrainPredictionModelingParams.Algorithm.MLLIB_GBT ||
                model.modeling.algorithm == PreTrainPredictionModelingParams.Algorithm.MLLIB_RANDOM_FOREST && !isMultiClass(model);
    }

    private static boolean isModelWithSingleTree(final ClassicalPredictionModelDetails model) {
        if (model.modeling == null) {
            return false;
        }

        // Single-tree algorithms qualify with no restriction on the prediction type.
        return model.modeling.algorithm == PreTrainPredictionModelingParams.Algorithm.DECISION_TREE_REGRESSION ||
                model.modeling.algorithm == PreTrainPredictionModelingParams.Algorithm.DECISION_TREE_CLASSIFICATION ||
                model.modeling.algorithm == PreTrainPredictionModelingParams.Algorithm.MLLIB_DECISION_TREE;
    }

    private static boolean isMultiClass(ClassicalPredictionModelDetails predModel) {
        // Without coreParams the model is treated as not multiclass, which keeps an
        // MLLIB_RANDOM_FOREST model compatible.
        return predModel.coreParams != null && predModel.coreParams.prediction_type.equals(PredictionMLTask.PredictionType.MULTICLASS);
    }

}
