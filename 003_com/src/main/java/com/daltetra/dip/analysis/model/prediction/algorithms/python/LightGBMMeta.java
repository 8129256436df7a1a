/*
 * Describes LightGBM to the prediction pipeline in a classification or a regression form, fixed at
 * construction. Every method that touches a hyperparameter space goes through the private
 * getHyperparametersSpace pair, which picks the field by that flag. validateParameters checks the
 * task space and may switch off early stopping. expandModeling turns an enabled space into one
 * modeling set with a train estimate. After a search, regridifyToPreTrain pins each searched
 * dimension to the chosen value, and regridifyToMLTask writes the result back. For causal or
 * time-series tasks, run validateParameters before expandModeling, since the flag it clears feeds
 * the estimate.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.python;

import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.core.WorkSet.ModelingSet;
import com.daltetra.dip.analysis.model.prediction.CategoricalHyperparameterDimension;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams.LightGBMParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.HyperparametersSpace;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.LightGBMHyperParametersSpace;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;
import com.daltetra.dip.utils.ErrorContext;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public class LightGBMMeta extends PyMemoryAlgorithmMeta {
    /**
     * Fixed for the instance; it chooses the settings fields, the algorithm enum and whether
     * probabilities are reported.
     */
    private final boolean isClassification;

    public LightGBMMeta(boolean isClassification) {
        this.isClassification = isClassification;
    }

    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "LightGBM";
    }

    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        // Only four of the ten searched dimensions are listed, each possibly with several values;
        // the grid length still counts all ten.
        LightGBMHyperParametersSpace space = getHyperparametersSpace(rpmp);
        return new ModelTrainInfo.PreSearchDescription(rpmp)
                .withGridLength(getSearchSize(rpmp.grid_search_params, space))
                .withMVParam("boosting_type", space.boosting_type)
                .withMVParam("n_estimators", space.n_estimators)
                .withMVParam("num_leaves", space.num_leaves)
                .withMVParam("learning_rate", space.learning_rate);
    }

    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        // Reports the single values the search chose for the same four dimensions shown before
        // training.
        LightGBMParams lightgbmParams = after.lightgbm;
        return new ModelTrainInfo.PostSearchDescription()
                .withSVParam("boosting_type", lightgbmParams.boosting_type)
                .withSVParam("n_estimators", lightgbmParams.n_estimators)
                .withSVParam("num_leaves", lightgbmParams.num_leaves)
                .withSVParam("learning_rate", lightgbmParams.learning_rate);
    }

    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        LightGBMHyperParametersSpace space = getHyperparametersSpace(pmp);
        // A disabled space is neither checked nor changed.
        if (!space.enabled) return;
        EnumSet<PredictionType> causalTypes = EnumSet.of(PredictionType.CAUSAL_BINARY_CLASSIFICATION, PredictionType.CAUSAL_REGRESSION);
        // Early stopping is forced off on the space object itself, so the change stays visible to
        // any later expandModeling on the same settings.
        if (causalTypes.contains(task.predictionType) || task.predictionType == PredictionType.TIMESERIES_FORECAST ) {
            space.early_stopping = false;
        }
        ErrorContext.check(space.early_stopping_rounds > 0, "Early stopping rounds (LightGBM) must be positive");
        // boosting_type is categorical, so its length is the number of selected types, and zero
        // fails.
        checks.checkPositive(space.boosting_type.getLength(), "At least one boosting type (LightGBM) must be selected");
        ErrorContext.check(space.n_jobs >= -1, "Parallelism (LightGBM) must be either -1 or a positive number");
        ErrorContext.check(space.early_stopping_rounds > 0, "Early stopping rounds (LightGBM) must be positive");
        // Example: 0.8 and 1 pass, while 0 and 1.2 fail.
        ErrorContext.check(space.subsample > 0 && space.subsample <= 1, "Bagging fraction (LightGBM) must be between 0 (excluded) and 1 (included)");
        // Each numeric dimension is handed to the shared checker with a label for its error
        // message.
        checks.checkNumericalDimension(space.num_leaves, "Number of leaves (LightGBM)");
        checks.checkNumericalDimension(space.learning_rate, "Learning rate (LightGBM)");
        checks.checkNumericalDimension(space.n_estimators, "Number of estimators (LightGBM)");
        checks.checkNumericalDimension(space.min_split_gain, "Minimum split gain (LightGBM)");
        checks.checkNumericalDimension(space.min_child_weight, "Minimum child weight (LightGBM)");
        checks.checkNumericalDimension(space.min_child_samples, "Minimum leaf samples (LightGBM)");
        checks.checkNumericalDimension(space.colsample_bytree, "Colsample by tree (LightGBM)");
        checks.checkNumericalDimension(space.reg_alpha, "L1 regularization (LightGBM)");
        checks.checkNumericalDimension(space.reg_lambda, "L2 regularization (LightGBM)");
    }

    @Override
    public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        LightGBMHyperParametersSpace space = getHyperparametersSpace(pmp);
        // With the space disabled no modeling set is produced, so LightGBM is not trained.
        if (!space.enabled) return Collections.emptyList();
        // The algorithm enum follows the constructor flag, like the grid slot set below.
        PreTrainPredictionModelingParams.Algorithm algorithm = !isClassification
                ? PreTrainPredictionModelingParams.Algorithm.LIGHTGBM_REGRESSION : PreTrainPredictionModelingParams.Algorithm.LIGHTGBM_CLASSIFICATION;
        PreTrainPredictionModelingParams preTrainParams = new PreTrainPredictionModelingParams(algorithm, pmp);
        if (isClassification) {
            // The grid field refers to the same space object as the task settings; no separate
            // space is made.
            preTrainParams.lightgbm_classification_grid = space;
        } else {
            preTrainParams.lightgbm_regression_grid = space;
        }
        preTrainParams.max_ensemble_nodes_serialized = pmp.max_ensemble_nodes_serialized;
        // The inherited getSearchSize computes the size from the grid search params and the space.
        preTrainParams.gridLength = getSearchSize(preTrainParams.grid_search_params, space);
        ModelingSet modelingSet = new ModelingSet(preTrainParams);
        // Early stopping counts as a search even with one grid point. Example with 3 folds: grid
        // length 1 with early stopping gives 1*3+1 = 4 trains, grid length 12 gives 37, and grid
        // length 1 without early stopping gives 1.
        boolean hasHPSearch = preTrainParams.gridLength > 1 || space.early_stopping;
        modelingSet.estimatedTrains = hasHPSearch ? preTrainParams.gridLength * gsFolds + 1 : 1;
        return Collections.singletonList(modelingSet);
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        LightGBMParams optimizedParameters = optimized.lightgbm;
        // getCopyWithGridStrategy supplies the starting settings; each of the ten searched
        // dimensions is then pinned to the value the search chose.
        PreTrainPredictionModelingParams preTrainParams = getCopyWithGridStrategy(usedToTrain);
        LightGBMHyperParametersSpace space = getHyperparametersSpace(preTrainParams);
        // The categorical dimension is rebuilt by CategoricalHyperparameterDimension.create from
        // the chosen type and the names gbdt and goss, instead of being narrowed in place.
        space.boosting_type = CategoricalHyperparameterDimension.create(optimizedParameters.boosting_type, "gbdt", "goss");
        space.num_leaves.setToSingleValueGrid(optimizedParameters.num_leaves);
        space.learning_rate.setToSingleValueGrid(optimizedParameters.learning_rate);
        space.n_estimators.setToSingleValueGrid(optimizedParameters.n_estimators);
        space.min_split_gain.setToSingleValueGrid(optimizedParameters.min_split_gain);
        space.min_child_weight.setToSingleValueGrid(optimizedParameters.min_child_weight);
        space.min_child_samples.setToSingleValueGrid(optimizedParameters.min_child_samples);
        space.colsample_bytree.setToSingleValueGrid(optimizedParameters.colsample_bytree);
        space.reg_alpha.setToSingleValueGrid(optimizedParameters.reg_alpha);
        space.reg_lambda.setToSingleValueGrid(optimizedParameters.reg_lambda);
        return preTrainParams;
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        // The narrowed grid replaces the task space for the matching form and is marked enabled,
        // so later modeling starts from the chosen values.
        PreTrainPredictionModelingParams preTrainParams = regridifyToPreTrain(optimized, usedToTrain);
        if (isClassification) {
            target.lightgbm_classification = preTrainParams.lightgbm_classification_grid;
            target.lightgbm_classification.enabled = true;
        } else {
            target.lightgbm_regression = preTrainParams.lightgbm_regression_grid;
            target.lightgbm_regression.enabled = true;
        }
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        // Nothing is narrowed here. The task gets the very grid object used for training, so
        // setting enabled is also seen through usedToTrain.
        if (isClassification) {
            target.lightgbm_classification = usedToTrain.lightgbm_classification_grid;
            target.lightgbm_classification.enabled = true;
        } else {
            target.lightgbm_regression = usedToTrain.lightgbm_regression_grid;
            target.lightgbm_regression.enabled = true;
        }
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        // Only the classification form reports class probabilities.
        return isClassification;
    }
    
    @Override
    public boolean isJavaCompatible(PredictionType predictionType) {
        return true;
    }

    @Override
    public boolean isPythonCompatible(PredictionType predictionType) {
        return true;
    }

    @Override
    public boolean isSQLCompatible(PredictionType predictionType) {
        // SQL export is limited to regression and binary classification; every other prediction
        // type returns false.
        switch (predictionType) {
            case REGRESSION:
            case BINARY_CLASSIFICATION:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean isPMMLCompatible() {
        return true;
    }

    @Override
    protected int getGridLength(HyperparametersSpace space) {
        // The cast expects a LightGBM space. The result is the product of the ten dimension
        // lengths; for example, 2 boosting types, 3 leaf counts and 2 learning rates, with the
        // rest single-valued, give 12.
        LightGBMHyperParametersSpace lightgbmSpace = (LightGBMHyperParametersSpace)  space;
        return lightgbmSpace.boosting_type.getLength()
                * lightgbmSpace.num_leaves.getLength()
                * lightgbmSpace.learning_rate.getLength()
                * lightgbmSpace.n_estimators.getLength()
                * lightgbmSpace.min_split_gain.getLength()
                * lightgbmSpace.min_child_weight.getLength()
                * lightgbmSpace.min_child_samples.getLength()
                * lightgbmSpace.colsample_bytree.getLength()
                * lightgbmSpace.reg_alpha.getLength()
                * lightgbmSpace.reg_lambda.getLength();
    }

    /**
     * Reads the task settings field for this form.
     */
    private LightGBMHyperParametersSpace getHyperparametersSpace(PredictionModelingParams modelingParams) {
        return isClassification ? modelingParams.lightgbm_classification : modelingParams.lightgbm_regression;
    }

    /**
     * Reads the per-training grid field for this form; the two overloads differ only in which
     * settings type they read.
     */
    private LightGBMHyperParametersSpace getHyperparametersSpace(PreTrainPredictionModelingParams modelingParams) {
        return isClassification ? modelingParams.lightgbm_classification_grid : modelingParams.lightgbm_regression_grid;
    }

    @Override
    public boolean isShiftWindowsCompatible() {
        return true;
    }
}
