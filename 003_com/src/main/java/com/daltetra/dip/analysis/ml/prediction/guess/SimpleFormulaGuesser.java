/*
 * Produces a deliberately small model setup. Categorical columns go through a sparsity-limited
 * guesser. Each backend gets one regularized linear learner: LARS on PY_MEMORY; linear or logistic
 * regression on MLLIB, both with elastic-net and regularization set to 0.1; and GLM on H2O, with a
 * family chosen by the prediction type. Backend types outside these three fall through without
 * changes, so the params come back as initialized. Prediction types outside the three supported
 * ones raise IllegalArgumentException.
 */
package com.daltetra.dip.analysis.ml.prediction.guess;

import com.daltetra.dip.analysis.ml.shared.FeatureGuessUtils.SparsityLimitGuesser;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.H2OGLMGridParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.LarsHyperparametersSpace;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask.ClassicalPredictionMLTask;
import com.daltetra.dip.analysis.model.preprocessing.CatFeaturePreprocessingParams;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemTable;

/**
 * Guesses settings for a simple formula: sparsity-limited categorical handling and regularized linear algorithms.
 */
public class SimpleFormulaGuesser extends ClassicalPredictionGuesser {

    /**
     * Passed as the two limits to SparsityLimitGuesser for each categorical column.
     */
    private static final int MAX_TO_DUMMIFY = 5;
    private static final int MAX_TO_DROP = 20;

    public SimpleFormulaGuesser(ClassicalPredictionMLTask task, MemTable table) {
        super(task, table);
    }

    /**
     * A new SparsityLimitGuesser is built on every call. It uses the guesser's own table and task
     * fields, not arguments.
     */
    @Override
    public CatFeaturePreprocessingParams guessCategorical(MemColumn column) {
        // Limit dummification according to sparsity
        return new SparsityLimitGuesser(MAX_TO_DUMMIFY, MAX_TO_DROP).guess(table, column, task);
    }

    private PredictionModelingParams initAlgorithmsParams(ClassicalPredictionMLTask task, boolean keepExistingParams) {
        PredictionModelingParams params;
        // The keep path edits task.modeling in place. PY_MEMORY gets a fresh LARS space and H2O a
        // fresh GLM block. MLLIB blocks are not recreated: they are enabled and tuned directly, so
        // their other fields carry over. Any other backend keeps the params unchanged.
        if (keepExistingParams) {
            params = task.modeling;
            switch (task.backendType)
            {
            case PY_MEMORY:
                params.lars_params = new LarsHyperparametersSpace();
                break;
            case MLLIB:

                switch (task.predictionType) {
                case REGRESSION:
                    params.mllib_linreg.enabled = true;
                    //Regularized linear regression
                    params.mllib_linreg.enet_param.updateValues(0.1);
                    params.mllib_linreg.reg_param.updateValues(0.1);
                    break;
                case BINARY_CLASSIFICATION:
                case MULTICLASS:
                    params.mllib_logit.enabled = true;
                    //LogisticRegression
                    params.mllib_logit.enet_param.updateValues(0.1);
                    params.mllib_logit.reg_param.updateValues(0.1);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported prediction type:" + task.predictionType);
                }
                break;
            case H2O:
                params.glm_sparkling = new H2OGLMGridParams();
                break;
            default:
                break;
            }

        } else {
            // On a fresh build, no backend block is reset here; guessAlgorithms only enables and
            // fills the blocks the new object already holds.
            params = new PredictionModelingParams(task.predictionType, task.modeling);
        }
        return params;
    }

    @Override
    public PredictionModelingParams guessAlgorithms(MemTable table, ClassicalPredictionMLTask task, boolean keepExistingParams) {
        PredictionModelingParams params = initAlgorithmsParams(task, keepExistingParams);

        switch (task.backendType) {
        case PY_MEMORY:
            // LARS
            params.lars_params.enabled = true;
            params.lars_params.max_features = 10;
            // Logistic parameters
            switch (task.predictionType) {
            case REGRESSION:
                break;
            case BINARY_CLASSIFICATION:
            case MULTICLASS:
                params.lars_params.K = 100;
                break;
            default:
                throw new IllegalArgumentException("Unsupported prediction type:" + task.predictionType);
            }
            break;
        case MLLIB:
            // These MLLIB values match the ones the keep path sets in initAlgorithmsParams, so the
            // outcome is the same on both init paths.
            switch (task.predictionType) {
            case REGRESSION:
                //Regularized linear regression
                params.mllib_linreg.enabled = true;
                params.mllib_linreg.enet_param.updateValues(0.1);
                params.mllib_linreg.reg_param.updateValues(0.1);
                break;
            case BINARY_CLASSIFICATION:
            case MULTICLASS:
                //Regularized logistic regression
                params.mllib_logit.enabled = true;
                params.mllib_logit.enet_param.updateValues(0.1);
                params.mllib_logit.reg_param.updateValues(0.1);
                break;
            default:
                throw new IllegalArgumentException("Unsupported prediction type:" + task.predictionType);
            }
            break;
        case H2O:
            // Requires glm_sparkling to be present. The keep path recreates it, and the fresh path
            // relies on the new params already holding one. Unlike PerformanceGuesser, binary uses
            // only the GLM family binomial, because no GBM is configured here.
            params.glm_sparkling.enabled = true;
            switch (task.predictionType) {
            case REGRESSION:
                params.glm_sparkling.family = "gaussian";
                break;
            case BINARY_CLASSIFICATION:
                params.glm_sparkling.family = "binomial";
                break;
            case MULTICLASS:
                params.glm_sparkling.family = "multinomial";
                break;
            default:
                throw new IllegalArgumentException("Unsupported prediction type:" + task.predictionType);
            }
            break;
        default:
            break;
        }

        return params;
    }
}
