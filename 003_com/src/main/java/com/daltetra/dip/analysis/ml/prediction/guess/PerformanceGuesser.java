/*
 * Builds a broad multi-algorithm hyperparameter search, chosen by the task's backend type. Each
 * backend follows the same two steps. An init method either reuses task.modeling, resetting only
 * the algorithm blocks that backend's guess step fills, or builds a new PredictionModelingParams
 * from the prediction type and the current modeling. A guess method then enables algorithms on
 * that object and fills their candidate values. Only the in-memory Python path reads the table,
 * using its column count to size tree depth. An unsupported backend or prediction type raises
 * IllegalArgumentException.
 */
package com.daltetra.dip.analysis.ml.prediction.guess;

import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.GridSearchParams.Strategy;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.H2ODeepLearningGridParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.H2OGBMGridParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.H2OGLMGridParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.H2ORandomForestGridParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.LightGBMHyperParametersSpace;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.LogisticRegressionClassifierMultiClass;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.LogisticRegressionHyperparametersSpace;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.MLLibLinearRegressionGridParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.MLLibLogisticRegressionGridParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.MLLibRfImpurity;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.MLLibTreesEnsembleGridParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.RandomForestHyperparametersSpace;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.TreeSelectionMode;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask.ClassicalPredictionMLTask;
import com.daltetra.dip.datalayer.memimpl.MemTable;

public class PerformanceGuesser extends ClassicalPredictionGuesser {

    public PerformanceGuesser(ClassicalPredictionMLTask task, MemTable table) {
        super(task, table);
    }

    /**
     * Dispatches on task.backendType alone and returns whatever the backend-specific method built.
     * Any backend outside MLLIB, H2O and PY_MEMORY fails here, before any params are touched.
     */
    @Override
    public PredictionModelingParams guessAlgorithms(MemTable table, ClassicalPredictionMLTask task, boolean keepExistingParams) {
        switch(task.backendType) {
        case MLLIB:
            return guessMLLibAlgorithms(task, keepExistingParams);
        case H2O:
            return guessH2OAlgorithms(task, keepExistingParams);
        case PY_MEMORY:
            return guessPythonAlgorithms(table, task, keepExistingParams);
        default:
            throw new IllegalArgumentException(task.backendType + " not supported.");
        }
    }

    private PredictionModelingParams initPythonAlgorithmsParams(ClassicalPredictionMLTask task, boolean keepExistingParams) {
        PredictionModelingParams params;
        // When keeping existing params, the returned object is task.modeling itself, so every
        // change below mutates the task's settings in place. Only the random forest and LightGBM
        // blocks for the current prediction type are replaced with fresh spaces; other blocks,
        // such as logistic_regression and the grid search strategy, keep their previous contents.
        if (keepExistingParams) {
            params = task.modeling;
            switch (task.predictionType) {
            case REGRESSION:
                params.random_forest_regression = new RandomForestHyperparametersSpace();
                params.lightgbm_regression = new LightGBMHyperParametersSpace();
                break;
            case BINARY_CLASSIFICATION:
            case MULTICLASS:
                params.random_forest_classification = new RandomForestHyperparametersSpace();
                params.lightgbm_classification = new LightGBMHyperParametersSpace();
                break;
            default:
                throw new IllegalArgumentException("Unsupported prediction type:" + task.predictionType);
            }
        } else {
            params = new PredictionModelingParams(task.predictionType, task.modeling);
            // The RANDOM grid search strategy is set only on newly built params; the keep path
            // leaves the existing strategy untouched.
            params.gridSearchParams.strategy = Strategy.RANDOM;
        }
        return params;
    }


    private PredictionModelingParams guessPythonAlgorithms(MemTable table, ClassicalPredictionMLTask task, boolean keepExistingParams) {
        PredictionModelingParams params = initPythonAlgorithmsParams(task, keepExistingParams);

        //lightgbm
        LightGBMHyperParametersSpace lightgbmHpSpace;
        // Regression and classification keep separate LightGBM spaces, so the block edited must
        // match the one the init step reset for this prediction type.
        switch (task.predictionType) {
        case REGRESSION:
            lightgbmHpSpace = params.lightgbm_regression;
            break;
        case BINARY_CLASSIFICATION:
        case MULTICLASS:
            lightgbmHpSpace = params.lightgbm_classification;
            break;
        default:
            throw new IllegalArgumentException("Unsupported prediction type: " + task.predictionType);
        }

        // These assignments run on both init paths, so use_bagging, subsample and subsample_freq
        // are overwritten even when existing params were kept.
        lightgbmHpSpace.enabled = true;
        lightgbmHpSpace.num_leaves.updateValues(31L, 255L);
        lightgbmHpSpace.learning_rate.updateValues(0.1, 0.25, 0.4);
        lightgbmHpSpace.colsample_bytree.updateValues(0.6, 0.85);
        lightgbmHpSpace.min_child_weight.updateValues(1.0);
        lightgbmHpSpace.use_bagging = true;
        lightgbmHpSpace.subsample = 0.75f;
        lightgbmHpSpace.subsample_freq = 2;


        // Random forest
        RandomForestHyperparametersSpace rf;
        switch (task.predictionType) {
        case REGRESSION:
            rf = params.random_forest_regression;
            break;
        case BINARY_CLASSIFICATION:
        case MULTICLASS:
            rf = params.random_forest_classification;
            break;
        default:
            throw new IllegalArgumentException("Unsupported prediction type:" + task.predictionType);
        }

        int ncols = table.ncols();

        rf.enabled = true;
        // The third depth candidate grows with the table width: with 50 columns, Math.sqrt gives
        // about 7.07, the long cast truncates it to 7, and the candidates become 6, 10 and 17.
        // With 0 columns the third value is 10, the same as the second.
        rf.max_tree_depth.updateValues(6L, 10L, 10 + (long) Math.sqrt(ncols));
        rf.min_samples_leaf.updateValues(1L, 5L, 10L, 25L);
        rf.max_feature_prop.updateValues(0.2, 0.7);
        rf.selection_mode = TreeSelectionMode.PROP;


        // Logistic regression
        switch (task.predictionType) {
        case REGRESSION:
            break;
        case BINARY_CLASSIFICATION:
        case MULTICLASS:
            // Logistic regression is added only for classification. Binary tasks use OVR and
            // multiclass tasks use MULTINOMIAL, and the chained withValue calls mark l1 on and l2
            // off. On the keep path this block was not reset, so its other fields carry over from
            // the existing settings.
            LogisticRegressionHyperparametersSpace lr = params.logistic_regression;
            lr.enabled = true;
            lr.multi_class = task.predictionType == PredictionType.BINARY_CLASSIFICATION ? LogisticRegressionClassifierMultiClass.OVR
                    : LogisticRegressionClassifierMultiClass.MULTINOMIAL;
            lr.penalty.withValue("l1", true).withValue("l2", false);
            break;
        default:
            throw new IllegalArgumentException("Unsupported prediction type:" + task.predictionType);
        }

        return params;
    }

    private PredictionModelingParams initMLLibAlgorithmsParams(ClassicalPredictionMLTask task, boolean keepExistingParams) {
        PredictionModelingParams params;
        // As in the Python init, the keep path edits task.modeling in place. Regression resets
        // linreg, rf and gbt; classification resets only logit and rf, so a gbt block from an
        // earlier guess survives unchanged.
        if (keepExistingParams) {
            params = task.modeling;
            switch (task.predictionType) {
            case REGRESSION:
                params.mllib_linreg = new MLLibLinearRegressionGridParams();
                params.mllib_rf = new MLLibTreesEnsembleGridParams();
                params.mllib_gbt = new MLLibTreesEnsembleGridParams();
                break;
            case BINARY_CLASSIFICATION:
            case MULTICLASS:
                params.mllib_logit = new MLLibLogisticRegressionGridParams();
                params.mllib_rf = new MLLibTreesEnsembleGridParams();
                break;
            default:
                throw new IllegalArgumentException("Unsupported prediction type:" + task.predictionType);
            }
        } else {
            params = new PredictionModelingParams(task.predictionType, task.modeling);
        }
        return params;
    }

    private PredictionModelingParams guessMLLibAlgorithms(ClassicalPredictionMLTask task, boolean keepExistingParams) {
        PredictionModelingParams params = initMLLibAlgorithmsParams(task, keepExistingParams);

        // For both prediction types, this enables one linear learner with three reg_param
        // candidates and a random forest with 50 or 100 trees.
        switch (task.predictionType) {
        case REGRESSION:
            //Linear regression
            params.mllib_linreg.enabled = true;
            params.mllib_linreg.reg_param.updateValues(0.03, 0.1, 0.3);

            //Random Forest
            params.mllib_rf.impurity = MLLibRfImpurity.variance;
            //Gbt
            params.mllib_gbt.impurity = MLLibRfImpurity.variance;
            //Or turn on Forest
            params.mllib_rf.enabled = true;
            params.mllib_rf.num_trees.updateValues(50L, 100L);

            break;
        case BINARY_CLASSIFICATION:
        case MULTICLASS:
            //Logistic regression
            params.mllib_logit.enabled = true;
            params.mllib_logit.reg_param.updateValues(0.03, 0.1, 0.3);

            //Or turn on Forest
            params.mllib_rf.enabled = true;
            params.mllib_rf.num_trees.updateValues(50L, 100L);

            break;
        default:
            throw new IllegalArgumentException("Unsupported prediction type:" + task.predictionType);
        }

        return params;
    }


    private PredictionModelingParams initH20AlgorithmsParams(ClassicalPredictionMLTask task, boolean keepExistingParams){
        PredictionModelingParams params;
        // Unlike the other init methods, all four H2O blocks are reset whatever the prediction
        // type.
        if (keepExistingParams) {
            params = task.modeling;
            params.glm_sparkling = new H2OGLMGridParams();
            params.gbm_sparkling = new H2OGBMGridParams();
            params.deep_learning_sparkling = new H2ODeepLearningGridParams();
            params.rf_sparkling = new H2ORandomForestGridParams();
        } else {
            params = new PredictionModelingParams(task.predictionType, task.modeling);
        }
        return params;
    }

    protected PredictionModelingParams guessH2OAlgorithms(ClassicalPredictionMLTask task, boolean keepExistingParams) {
        PredictionModelingParams params = initH20AlgorithmsParams(task, keepExistingParams);

        // Sets the family string for GLM and GBM. Regression uses gaussian for both, binary uses
        // binomial for GLM and bernoulli for GBM, and multiclass uses multinomial for both.
        switch (task.predictionType) {
        case REGRESSION:
            params.glm_sparkling.family = "gaussian";
            params.gbm_sparkling.family = "gaussian";
            break;
        case BINARY_CLASSIFICATION:
            params.glm_sparkling.family = "binomial";
            params.gbm_sparkling.family = "bernoulli";
            break;
        case MULTICLASS:
            params.glm_sparkling.family = "multinomial";
            params.gbm_sparkling.family = "multinomial";
            break;
        default:
            throw new IllegalArgumentException("Unsupported prediction type:" + task.predictionType);
        }

        // Deep learning, GLM and random forest (100 trees) are enabled. GBM receives a family
        // above but is not enabled here.
        params.deep_learning_sparkling.enabled = true;
        params.glm_sparkling.enabled = true;
        params.rf_sparkling.enabled = true;
        params.rf_sparkling.ntrees = 100;

        return params;
    }

}
