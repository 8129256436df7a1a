/*
 * Picks a fixed group of models for classical prediction on the in-memory Python or MLlib backend.
 * For Python these are linear or logistic regression, decision tree, random forest and
 * gradient-boosted trees; for MLlib they are random forest, decision tree, and linear or logistic
 * regression. guessAlgorithms first calls initAlgorithmsParams to get the params, then enables the
 * models that match the backend and prediction type. In keep mode the params are task.modeling
 * itself, and only the spaces about to be enabled are reset to fresh objects. Otherwise a new
 * PredictionModelingParams is built from the prediction type and the existing modeling, and other
 * backends and prediction types throw.
 */
package com.daltetra.dip.analysis.ml.prediction.guess;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.datalayer.memimpl.MemTable;

public class ExplanatoryModelsGuesser extends ClassicalPredictionGuesser {
    
    public ExplanatoryModelsGuesser(SingleTargetPredictionMLTask.ClassicalPredictionMLTask task, MemTable table) {
        super(task, table);
    }  
    /**
     * Backend and prediction type are validated here only in keep mode; on the other path
     * guessAlgorithms makes the same checks, so an unsupported combination throws either way.
     */
    private PredictionModelingParams initAlgorithmsParams(SingleTargetPredictionMLTask.ClassicalPredictionMLTask task, boolean keepExistingParams) {
        PredictionModelingParams params;
        if (keepExistingParams) {
            params  = task.modeling;
            
            if (task.backendType == MLTask.BackendType.PY_MEMORY) {
                switch (task.predictionType) {
                    case REGRESSION:
                        params.ridge_regression = new PredictionModelingParams.RidgeRegressionHyperparametersSpace();
                        params.decision_tree_regression = new PredictionModelingParams.DecisionTreeHyperparametersSpace();
                        params.random_forest_regression = new PredictionModelingParams.RandomForestHyperparametersSpace();
                        params.gbt_regression = new PredictionModelingParams.GBTRegressionHyperparametersSpace();
                        break;
                    case MULTICLASS:
                    case BINARY_CLASSIFICATION:
                        params.logistic_regression = new PredictionModelingParams.LogisticRegressionHyperparametersSpace();
                        params.decision_tree_classification = new PredictionModelingParams.DecisionTreeHyperparametersSpace();
                        params.random_forest_classification = new PredictionModelingParams.RandomForestHyperparametersSpace();
                        params.gbt_classification = new PredictionModelingParams.GBTClassificationHyperparametersSpace();
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported prediction type:" + task.predictionType);
                }
            } else if (task.backendType == MLTask.BackendType.MLLIB) {
            	// The random forest and decision tree spaces are reset for every prediction type;
            	// the switch adds only the linear model for the type.
            	params.mllib_rf = new PredictionModelingParams.MLLibTreesEnsembleGridParams();
                params.mllib_dt = new PredictionModelingParams.MLLibDecisionTreeGridParams();
                switch (task.predictionType) {
                case REGRESSION:
                    params.mllib_linreg = new PredictionModelingParams.MLLibLinearRegressionGridParams();
                    break;
                case MULTICLASS:
                case BINARY_CLASSIFICATION:
                    params.mllib_logit = new PredictionModelingParams.MLLibLogisticRegressionGridParams();
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported prediction type:" + task.predictionType);
                }
            } else {
                // Reached only in keep mode; in fresh mode the same backend is rejected later, in
                // guessAlgorithms.
                throw new IllegalArgumentException("Backend " + task.backendType + " not supported");
            }
            
        } else {
            params = new PredictionModelingParams(task.predictionType, task.modeling);
        }
        return params;
    }

    @Override
    public PredictionModelingParams guessAlgorithms(MemTable table, SingleTargetPredictionMLTask.ClassicalPredictionMLTask task, boolean keepExistingParams) {
        // Every space dereferenced below must be non-null after either init path, because nothing
        // here creates a missing one.
        PredictionModelingParams params  = initAlgorithmsParams(task, keepExistingParams);
        
        // Each supported backend and type enables exactly the spaces that the keep path reset, so
        // keep mode and fresh mode enable the same models.
        if (task.backendType == MLTask.BackendType.PY_MEMORY) {
            switch (task.predictionType) {
                case REGRESSION:
                    params.ridge_regression.enabled = true;
                    params.decision_tree_regression.enabled = true;
                    params.random_forest_regression.enabled = true;
                    params.gbt_regression.enabled = true;
                    break;
                case MULTICLASS:
                case BINARY_CLASSIFICATION:
                    params.logistic_regression.enabled = true;
                    params.decision_tree_classification.enabled = true;
                    params.random_forest_classification.enabled = true;
                    params.gbt_classification.enabled = true;
                break;
                default:
                    throw new IllegalArgumentException("Unsupported prediction type:" + task.predictionType);
            }
        } else if (task.backendType == MLTask.BackendType.MLLIB) {
        	// Random forest and decision tree are enabled for every MLlib task; regression adds
        	// linear regression, and classification adds logistic regression.
        	params.mllib_rf.enabled = true;
        	params.mllib_dt.enabled = true;
            switch (task.predictionType) {
                case REGRESSION: {
                    params.mllib_linreg.enabled = true;
                } break;
                case MULTICLASS:
                case BINARY_CLASSIFICATION: {
                    params.mllib_logit.enabled = true;
                } break;
                default:
                    throw new IllegalArgumentException("Unsupported prediction type:" + task.predictionType);
            }
        } else {
            throw new IllegalArgumentException("Backend " +task.backendType + " not supported");
        }
        
        return params;
    }
}
