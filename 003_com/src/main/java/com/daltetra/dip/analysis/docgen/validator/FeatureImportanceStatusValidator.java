/*
 * Decides whether feature importance can be reported for a model, and turns that decision into
 * "Yes"/"No" text through extract or into an IOException with a reason through validate. Both
 * paths apply the same rules. A classical prediction model with modeling params must not be
 * partitioned, and its algorithm must be in the prediction set. A clustering model with modeling
 * params must use an algorithm from the clustering set. Anything else fails. The two static sets
 * are the only shared state and are only ever read.
 */
package com.daltetra.dip.analysis.docgen.validator;

import com.daltetra.dip.analysis.docgen.extractor.ModelExtractor;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.clustering.ClusteringModelDetails;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dss.shadelib.com.google.common.collect.Sets;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;
import java.util.Set;

import static com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams.Algorithm.*;

public class FeatureImportanceStatusValidator implements ModelExtractor<String>, ModelValidator {

    /**
     * Prediction algorithms accepted for feature importance; membership is by enum value, so any
     * algorithm not listed here makes extract answer "No" and validate throw.
     */
    private static final Set<PreTrainPredictionModelingParams.Algorithm> compatibleAlgorithms =  Sets.newHashSet(
            RANDOM_FOREST_CLASSIFICATION,
            RANDOM_FOREST_REGRESSION,
            GBT_CLASSIFICATION,
            GBT_REGRESSION,
            LIGHTGBM_CLASSIFICATION,
            LIGHTGBM_REGRESSION,
            XGBOOST_CLASSIFICATION,
            XGBOOST_REGRESSION,
            DECISION_TREE_CLASSIFICATION,
            DECISION_TREE_REGRESSION,
            EXTRA_TREES,
            CUSTOM_PLUGIN,
            MLLIB_RANDOM_FOREST,
            MLLIB_CUSTOM
    );

    /**
     * Kept apart from the prediction set because clustering algorithms are a different enum type;
     * the same membership rule applies.
     */
    private static final Set<PreTrainClusteringModelingParams.Algorithm> compatibleClusteringAlgorithms =  Sets.newHashSet(
            PreTrainClusteringModelingParams.Algorithm.KMEANS, PreTrainClusteringModelingParams.Algorithm.GMM,
            PreTrainClusteringModelingParams.Algorithm.MiniBatchKMeans, PreTrainClusteringModelingParams.Algorithm.WARD, PreTrainClusteringModelingParams.Algorithm.SPECTRAL,
            PreTrainClusteringModelingParams.Algorithm.DBSCAN, PreTrainClusteringModelingParams.Algorithm.HDBSCAN, PreTrainClusteringModelingParams.Algorithm.PY_TWO_STEP,
            PreTrainClusteringModelingParams.Algorithm.PY_ISOLATION_FOREST, PreTrainClusteringModelingParams.Algorithm.SCIKIT_MODEL,
            PreTrainClusteringModelingParams.Algorithm.MLLIB_KMEANS, PreTrainClusteringModelingParams.Algorithm.MLLIB_GAUSSIAN_MIXTURE, PreTrainClusteringModelingParams.Algorithm.MLLIB_ISOLATION_FOREST,
            PreTrainClusteringModelingParams.Algorithm.MLLIB_TWO_STEP, PreTrainClusteringModelingParams.Algorithm.MLLIB_CUSTOM,
            PreTrainClusteringModelingParams.Algorithm.SPARKLING_KMEANS
    );

    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase model) {
        // The document context is ignored, so the answer depends only on the model; for example, a
        // partitioned random-forest model yields "No".
        return isCompatible(model)? "Yes" : "No";
    }

    @Override
    public void validate(ModelDetailsBase model) throws IOException {
        // Checking modeling for null in the condition sends a prediction model without modeling
        // params to the final else, so it is reported as invalid instead of being dereferenced
        // below.
        if (model instanceof ClassicalPredictionModelDetails && ((ClassicalPredictionModelDetails) model).modeling != null) {
            ClassicalPredictionModelDetails predictionModelDetails = (ClassicalPredictionModelDetails) model;
            // Partitioning is tested before the algorithm, so a partitioned model with an unlisted
            // algorithm gets the partitioned message; a null coreParams or partitionedModel counts
            // as not partitioned.
            if (predictionModelDetails.coreParams != null && predictionModelDetails.coreParams.partitionedModel != null && predictionModelDetails.coreParams.partitionedModel.enabled)
                throw new IOException("it is not supported with partitioned models.");
            if (!compatibleAlgorithms.contains(predictionModelDetails.modeling.algorithm))
                throw new IOException("it is not supported with the algorithm "+ predictionModelDetails.modeling.algorithm.name()+".");
        } else if (model instanceof ClusteringModelDetails && ((ClusteringModelDetails) model).modeling != null) {
            ClusteringModelDetails clusteringModelDetails = (ClusteringModelDetails) model;
            if (!compatibleClusteringAlgorithms.contains(clusteringModelDetails.modeling.algorithm))
                throw new IOException("it is not supported with the algorithm "+ clusteringModelDetails.modeling.algorithm.name()+".");
        } else {
            // Reached for any other model type, and for either known type whose modeling is null.
            throw new IOException("The model is invalid.");
        }
    }

    /**
     * Applies the same checks as validate in the same order but returns false instead of throwing,
     * so extract says "Yes" exactly when validate would pass.
     */
    private static boolean isCompatible(ModelDetailsBase model) {
        if (model instanceof ClassicalPredictionModelDetails && ((ClassicalPredictionModelDetails) model).modeling != null) {
            ClassicalPredictionModelDetails predictionModel = (ClassicalPredictionModelDetails) model;
            if (predictionModel.coreParams != null && predictionModel.coreParams.partitionedModel != null && predictionModel.coreParams.partitionedModel.enabled) {
                return false;
            }
            return compatibleAlgorithms.contains(predictionModel.modeling.algorithm);
        }
        if (model instanceof ClusteringModelDetails && ((ClusteringModelDetails) model).modeling != null) {
            ClusteringModelDetails clusteringModelDetails = (ClusteringModelDetails) model;
            return compatibleClusteringAlgorithms.contains(clusteringModelDetails.modeling.algorithm);
        }
        return false;
    }
}
