/*
 * Checks that a model's details describe a tree-based prediction algorithm before document
 * generation, throwing IOException when they do not. The check runs in two steps: first the type
 * and modeling section are confirmed, then the algorithm is looked up in a fixed set of tree
 * algorithms.
 */
package com.daltetra.dip.analysis.docgen.validator;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dss.shadelib.com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Set;

public class DecisionTreeValidator implements ModelValidator {
    /**
     * Covers random forest, gradient-boosted and single decision tree algorithms for
     * classification and regression, plus the three MLLIB variants.
     */
    public static final Set<PreTrainPredictionModelingParams.Algorithm> compatibleAlgorithms = Sets.newHashSet(
        PreTrainPredictionModelingParams.Algorithm.RANDOM_FOREST_CLASSIFICATION,
        PreTrainPredictionModelingParams.Algorithm.RANDOM_FOREST_REGRESSION,
        PreTrainPredictionModelingParams.Algorithm.GBT_CLASSIFICATION,
        PreTrainPredictionModelingParams.Algorithm.GBT_REGRESSION,
        PreTrainPredictionModelingParams.Algorithm.DECISION_TREE_CLASSIFICATION,
        PreTrainPredictionModelingParams.Algorithm.DECISION_TREE_REGRESSION,
        PreTrainPredictionModelingParams.Algorithm.MLLIB_RANDOM_FOREST,
        PreTrainPredictionModelingParams.Algorithm.MLLIB_DECISION_TREE,
        PreTrainPredictionModelingParams.Algorithm.MLLIB_GBT
    );

    @Override
    public void validate(ModelDetailsBase model) throws IOException {
        // A null model fails instanceof, so it gets this same message; the short-circuit keeps the
        // cast from running on other types.
        if (!(model instanceof ClassicalPredictionModelDetails) || ((ClassicalPredictionModelDetails) model).modeling == null) {
            throw new IOException("The model is invalid.");
        }

        ClassicalPredictionModelDetails predictionModelDetails = (ClassicalPredictionModelDetails) model;
        // Membership is by enum constant, so only the nine listed algorithms pass.
        if (!compatibleAlgorithms.contains(predictionModelDetails.modeling.algorithm)) {
            throw new IOException("it is not supported with the algorithm " + predictionModelDetails.modeling.algorithm.name() + ".");
        }
    }
}
