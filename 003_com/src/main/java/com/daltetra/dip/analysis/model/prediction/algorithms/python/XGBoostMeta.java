/*
 * Describes the XGBoost algorithm to the prediction modeling layer, in a classification or a
 * regression flavour fixed at construction. Before training, validateParameters checks the task's
 * XGBoost hyperparameter space. expandModeling then wraps that space into at most one ModelingSet,
 * sized by getSearchSize and the fold count. After training, regridifyToPreTrain narrows the space
 * to the values the search chose, and regridifyToMLTask or refreshMLTask writes a space back into
 * the task settings. The flavour flag decides which prediction types an instance takes work for
 * and whether it reports probabilities.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.python;

import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.WorkSet.ModelingSet;
import com.daltetra.dip.analysis.model.prediction.CategoricalHyperparameterDimension;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams.Algorithm;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.HyperparametersSpace;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.XGBoostHyperparametersSpace;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;
import com.daltetra.dip.utils.ErrorContext;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class XGBoostMeta extends PyMemoryAlgorithmMeta {
    /**
     * True makes this instance serve non-regression types with XGBOOST_CLASSIFICATION; false makes
     * it serve regression, causal regression and forecast types with XGBOOST_REGRESSION.
     */
    private final boolean isClassification;

    public XGBoostMeta(boolean isClassification) {
        this.isClassification = isClassification;
    }

    @Override
    public boolean isShiftWindowsCompatible() {
        return true;
    }

    @Override
    public String generateName(PreTrainPredictionModelingParams ptpmp) {
        return "XGBoost";
    }

    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams ptpmp) {
        // The pre-train params must already carry the grid, as expandModeling sets it; the assert
        // only fires when the JVM runs with assertions enabled.
        XGBoostHyperparametersSpace xgb = ptpmp.xgboost_grid;
        assert xgb != null;
        // Trees are reported as a single value and max_depth as a multi-value dimension;
        // n_estimators is not one of the factors in getGridLength.
        return new ModelTrainInfo.PreSearchDescription(ptpmp)
            .withGridLength(getSearchSize(ptpmp.grid_search_params, xgb))
            .withSVParam("trees", xgb.n_estimators).withMVParam("max_depth", xgb.max_depth);
    }

    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        // Reads the chosen values from the post-train XGBoost settings, so after.xgboost must be
        // non-null here.
        return new ModelTrainInfo.PostSearchDescription()
            .withSVParam("trees", after.xgboost.n_estimators)
            .withSVParam("max_depth", after.xgboost.max_depth);
    }

    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        XGBoostHyperparametersSpace xgb = pmp.xgboost;
        // Nothing is checked when XGBoost is absent or disabled in the task.
        if (xgb == null || !xgb.enabled) return;
        EnumSet<PredictionType> causalTypes = EnumSet.of(PredictionType.CAUSAL_BINARY_CLASSIFICATION, PredictionType.CAUSAL_REGRESSION);
        // This writes into the task's own space, so both the rounds check below and the
        // hasHPSearch test in expandModeling see early stopping off for these types.
        if (causalTypes.contains(task.predictionType) || task.predictionType == PredictionType.TIMESERIES_FORECAST) {
            // early stopping is disabled for causal and forecast tasks
            xgb.enable_early_stopping = false;
        }
        ErrorContext.check(xgb.n_estimators > 0, "XGBoost maximum number of trees must be positive");
        // Rounds are only checked while early stopping stays on: enabled with 0 rounds fails,
        // while disabled with 0 rounds passes.
        ErrorContext.check(!xgb.enable_early_stopping || xgb.early_stopping_rounds >= 1, "XGBoost early stopping rounds parameter must be >= 1");
        // n_estimators was checked as a plain number above; max_delta_step, colsample_bylevel,
        // booster and objective get no check in this method.
        checks.checkNumericalDimension(xgb.max_depth, "Max depth of trees (XGBoost) ");
        checks.checkNumericalDimension(xgb.learning_rate, "Learning rate (XGBoost)");
        checks.checkNumericalDimension(xgb.alpha, "Alpha L1 regularization parameter (XGBoost)");
        checks.checkNumericalDimension(xgb.lambda, "Lambda L2 regularization parameter (XGBoost)");
        checks.checkNumericalDimension(xgb.gamma, "Gamma regularization parameter (XGBoost)");
        checks.checkNumericalDimension(xgb.min_child_weight, "Minimum child weight (XGBoost)");
        checks.checkNumericalDimension(xgb.subsample, "Subsample rate (XGBoost)");
        checks.checkNumericalDimension(xgb.colsample_bytree, "Columns subsample rate (XGBoost)");
    }

    @Override
    protected int getGridLength(HyperparametersSpace pmp) {
        XGBoostHyperparametersSpace params = (XGBoostHyperparametersSpace)pmp;
        // Cartesian product of the length of every searched dimension. For example, 3 depths, 2
        // learning rates and length 1 everywhere else give 3 * 2 = 6 points.
        return params.max_depth.getLength() * params.learning_rate.getLength()
                * params.gamma.getLength() * params.min_child_weight.getLength() * params.max_delta_step.getLength()
                * params.subsample.getLength() * params.colsample_bytree.getLength() * params.colsample_bylevel.getLength()
                * params.alpha.getLength() * params.lambda.getLength() * params.booster.getLength() * params.objective.getLength();
    }

    @Override
    public List<ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        // The inequality keeps only the instance whose flavour matches the task. A regression-like
        // type with the classification flavour, or another type with the regression flavour,
        // returns an empty list.
        boolean isRegressionTask = EnumSet.of(PredictionType.REGRESSION, PredictionType.CAUSAL_REGRESSION, PredictionType.TIMESERIES_FORECAST).contains(task.predictionType);
        boolean isProperMetaForPredictionType = isRegressionTask != isClassification;
        XGBoostHyperparametersSpace xgb = pmp.xgboost;
        if (xgb == null || !xgb.enabled || !isProperMetaForPredictionType) return new ArrayList<>();
        List<ModelingSet> ret = new ArrayList<>();
        Algorithm algo = isClassification ? Algorithm.XGBOOST_CLASSIFICATION : Algorithm.XGBOOST_REGRESSION;
        PreTrainPredictionModelingParams ptpmp = new PreTrainPredictionModelingParams(algo, pmp);
        // The task's own space object is stored by reference, so later changes to it show in both
        // places.
        ptpmp.xgboost_grid = xgb;
        ptpmp.gridLength = getSearchSize(ptpmp.grid_search_params, xgb);

        ModelingSet ms = new ModelingSet(ptpmp);

        // Early stopping alone also counts as a search, even when the grid has a single point.
        boolean hasHPSearch = ptpmp.gridLength > 1 || xgb.enable_early_stopping;
        // Each grid point trains once per fold, plus one final train. For example, grid length 4
        // with 3 folds gives 4 * 3 + 1 = 13. One point with early stopping gives 1 * 3 + 1 = 4,
        // and one point without it gives 1.
        ms.estimatedTrains = hasHPSearch ? ptpmp.gridLength * gsFolds + 1 : 1;

        ret.add(ms);
        return ret;
    }


    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        // Only the classification flavour reports class probabilities.
        return isClassification;
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        // Starts from getCopyWithGridStrategy of the training params, then pins every numeric
        // dimension to the value the search chose.
        PreTrainPredictionModelingParams ret = getCopyWithGridStrategy(usedToTrain);
        ret.xgboost_grid.max_depth.setToSingleValueGrid((long)optimized.xgboost.max_depth);
        ret.xgboost_grid.learning_rate.setToSingleValueGrid((double)optimized.xgboost.learning_rate);
        ret.xgboost_grid.gamma.setToSingleValueGrid((double)optimized.xgboost.gamma);
        ret.xgboost_grid.min_child_weight.setToSingleValueGrid((double)optimized.xgboost.min_child_weight);
        ret.xgboost_grid.max_delta_step.setToSingleValueGrid((double)optimized.xgboost.max_delta_step);
        ret.xgboost_grid.subsample.setToSingleValueGrid((double)optimized.xgboost.subsample);
        ret.xgboost_grid.colsample_bytree.setToSingleValueGrid((double)optimized.xgboost.colsample_bytree);
        ret.xgboost_grid.colsample_bylevel.setToSingleValueGrid((double)optimized.xgboost.colsample_bylevel);
        ret.xgboost_grid.alpha.setToSingleValueGrid((double)optimized.xgboost.alpha);
        ret.xgboost_grid.lambda.setToSingleValueGrid((double)optimized.xgboost.lambda);
        // Categorical dimensions are rebuilt rather than narrowed; create receives the chosen
        // value followed by the list of allowed options.
        ret.xgboost_grid.booster = CategoricalHyperparameterDimension.create(optimized.xgboost.booster, "gbtree", "dart");
        ret.xgboost_grid.objective = CategoricalHyperparameterDimension.create(optimized.xgboost.objective, "reg_linear", "reg_logistic", "reg_gamma", "reg_tweedie",
                    "count_poisson", "binary_logistic", "multi_softprob");
        return ret;
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        // Both branches store the narrowed space in the same field and enable it, so the flavour
        // does not change the outcome.
        PreTrainPredictionModelingParams ret = regridifyToPreTrain(optimized, usedToTrain);

        if (isClassification) {
            target.xgboost = ret.xgboost_grid;
            target.xgboost.enabled = true;
        } else {
            target.xgboost = ret.xgboost_grid;
            target.xgboost.enabled = true;
        }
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
        // SQL export is offered only for plain regression and binary classification; every other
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
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        // Stores the exact space used for training, without narrowing it as regridifyToMLTask
        // does.
        if (isClassification) {
            target.xgboost = usedToTrain.xgboost_grid;
            target.xgboost.enabled = true;
        } else {
            target.xgboost = usedToTrain.xgboost_grid;
            target.xgboost.enabled = true;
        }
    }
}
