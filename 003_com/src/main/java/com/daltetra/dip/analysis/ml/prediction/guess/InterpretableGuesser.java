/*
 * Guesser behind the interpretable policy. Categorical columns are guessed with a sparsity-limited
 * guesser built from two fixed limits. For algorithms, initAlgorithmsParams first prepares the
 * params, either by resetting selected hyperparameter spaces on the task's own modeling params or
 * by constructing new params. guessAlgorithms then turns on a decision tree and a linear model for
 * the task's backend and prediction type.
 */
package com.daltetra.dip.analysis.ml.prediction.guess;

import com.daltetra.dip.analysis.ml.shared.FeatureGuessUtils;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.DecisionTreeHyperparametersSpace;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.H2OGLMGridParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.LarsHyperparametersSpace;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.LogisticRegressionHyperparametersSpace;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.MLLibDecisionTreeGridParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.RidgeRegressionHyperparametersSpace;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask.ClassicalPredictionMLTask;
import com.daltetra.dip.analysis.model.preprocessing.CatFeaturePreprocessingParams;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemTable;

/**
 * Guesses decision trees and simple linear models, with limited dummification of categorical features.
 */
public class InterpretableGuesser extends ClassicalPredictionGuesser{
    
    public InterpretableGuesser(ClassicalPredictionMLTask task, MemTable table) {
        super(task, table);
    }
    

    @Override
    public CatFeaturePreprocessingParams guessCategorical(MemColumn column) {
        // A new SparsityLimitGuesser is built on each call, working on the table and task held by
        // the base class.
        return new FeatureGuessUtils.SparsityLimitGuesser(MAX_TO_DUMMIFY, MAX_TO_DROP).guess(table, column, task);
    }
    
    /**
     * Passed to SparsityLimitGuesser as its second argument, after MAX_TO_DUMMIFY.
     */
    private static final int MAX_TO_DROP = 20;
    private static final int MAX_TO_DUMMIFY = 5;
    
    /**
     * With keepExistingParams set, this changes and returns task.modeling itself. It installs new
     * default spaces only for the models this policy uses, so earlier settings of those models are
     * lost while other algorithms keep theirs. Otherwise it passes the prediction type and the
     * current modeling to a new PredictionModelingParams.
     */
    private PredictionModelingParams initAlgorithmsParams(ClassicalPredictionMLTask task, boolean keepExistingParams) {
        PredictionModelingParams params;
        if(keepExistingParams){
            params = task.modeling;

            // There is no default case, so other backends such as KERAS or DEEP_HUB leave the
            // params unchanged. A null backendType throws NullPointerException.
            switch (task.backendType) {
                case PY_MEMORY:
                    switch (task.predictionType) {
                        case REGRESSION:
                            params.decision_tree_regression = new DecisionTreeHyperparametersSpace();
                            params.ridge_regression = new RidgeRegressionHyperparametersSpace();
                            break;
                        case MULTICLASS:
                        case BINARY_CLASSIFICATION:
                            params.decision_tree_classification = new DecisionTreeHyperparametersSpace();
                            params.logistic_regression = new LogisticRegressionHyperparametersSpace();
                            break;
                        default:
                            throw new IllegalArgumentException("Unsupported prediction type:" + task.predictionType);
                    }
                    // Reset for regression and classification alike on PY_MEMORY.
                    params.lars_params = new LarsHyperparametersSpace();
                    break;
                case MLLIB:
                    // The decision tree grid is replaced, but mllib_linreg and mllib_logit are
                    // edited in place below, so they must already be non-null.
                    params.mllib_dt = new MLLibDecisionTreeGridParams();

                    switch (task.predictionType) {
                        case REGRESSION:
                            params.mllib_linreg.enabled = true;
                            params.mllib_linreg.enet_param.updateValues(0.1);
                            params.mllib_linreg.reg_param.updateValues(0.1);
                            break;
                        case MULTICLASS:
                        case BINARY_CLASSIFICATION:
                            params.mllib_logit.enabled = true;
                            params.mllib_logit.enet_param.updateValues(0.1);
                            params.mllib_logit.reg_param.updateValues(0.1);
                            break;
                        default:
                            throw new IllegalArgumentException("Unsupported prediction type:" + task.predictionType);
                    }
                    break;
                case H2O:
                    // On H2O only the GLM grid is reset; its family is set later in
                    // guessAlgorithms.
                    params.glm_sparkling = new H2OGLMGridParams();
                    break;
            }
        }
        else {
            params = new PredictionModelingParams(task.predictionType, task.modeling);
        }
        return params;
    }
    
    @Override
    public PredictionModelingParams guessAlgorithms(MemTable table, ClassicalPredictionMLTask task, boolean keepExistingParams) {
        // Must run first: in keep mode it installs the spaces whose enabled flags are set below,
        // and each branch below reads fields that must be non-null.
        PredictionModelingParams params = initAlgorithmsParams(task, keepExistingParams);
        
        // With no default case, a backend outside these three returns the params without enabling
        // any model.
        switch (task.backendType) {
            case PY_MEMORY:
                switch (task.predictionType) {
                    case REGRESSION:
                        params.decision_tree_regression.enabled = true;
                        params.ridge_regression.enabled = true;
                        break;
                    case MULTICLASS:
                    case BINARY_CLASSIFICATION:
                        params.decision_tree_classification.enabled = true;
                        params.logistic_regression.enabled = true;
                        // Keeps only the l1 penalty: l1 is switched on and l2 off.
                        params.logistic_regression.penalty.withValue("l1", true).withValue("l2", false);
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported prediction type: " + task.predictionType);
                }
                // Set on PY_MEMORY for both regression and classification, after the type-specific
                // switch.
                params.lars_params.K = 100;
                break;
            case MLLIB:
                // One decision tree for every MLLIB prediction type, plus one linear model chosen
                // by type below.
                params.mllib_dt.enabled = true;

                switch (task.predictionType) {
                    case REGRESSION:
                        params.mllib_linreg.enabled = true;
                        // Both enet_param and reg_param are updated to the single value 0.1.
                        params.mllib_linreg.enet_param.updateValues(0.1);
                        params.mllib_linreg.reg_param.updateValues(0.1);
                        break;
                    case MULTICLASS:
                    case BINARY_CLASSIFICATION:
                        params.mllib_logit.enabled = true;
                        params.mllib_logit.enet_param.updateValues(0.1);
                        params.mllib_logit.reg_param.updateValues(0.1);
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported prediction type: " + task.predictionType);
                }
                break;
            case H2O:
                // Only the family changes with the prediction type: REGRESSION maps to "gaussian",
                // MULTICLASS to "multinomial" and BINARY_CLASSIFICATION to "binomial".
                params.glm_sparkling.enabled = true;
                switch (task.predictionType) {
                    case REGRESSION:
                        params.glm_sparkling.family = "gaussian";
                        break;
                    case MULTICLASS:
                        params.glm_sparkling.family = "multinomial";
                        break;
                    case BINARY_CLASSIFICATION:
                        params.glm_sparkling.family = "binomial";
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported prediction type: " + task.predictionType);
                }
                break;
        }
        return params;
        
    }
}
