/*
 * Describes one gradient boosted trees algorithm to the prediction modeling pipeline, for
 * classification or regression as fixed at construction. validateParameters checks the enabled
 * hyperparameter space in the task settings. expandModeling turns that space into a single
 * modeling set with a grid length and an estimated number of trains, and the description methods
 * summarise the searched and the chosen values. After a search, regridifyToPreTrain pins each
 * dimension to its optimized value, and regridifyToMLTask and refreshMLTask write a grid back into
 * the task settings and enable it. In each method the isClassification flag picks which of the
 * paired classifier or regressor fields is read or written.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.python;

import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.CategoricalHyperparameterDimension;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionCoreParams;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;

public class PyGradientBoostingMeta extends PyMemoryAlgorithmMeta {

    /**
     * Set once in the constructor, so an instance only ever reads and writes either the
     * classification fields or the regression fields, never both.
     */
    private final boolean isClassification;

    public PyGradientBoostingMeta(boolean isClassification) {
        this.isClassification = isClassification;
    }

    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "Gradient Boosted Trees";
    }

    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        // Reads the grid that expandModeling stored on the pre-train params, not the task
        // settings; the assert only fires when assertions are enabled.
        PredictionModelingParams.GradientBoostedTreeHyperparametersSpace gbt = isClassification ? rpmp.gbt_classifier_grid : rpmp.gbt_regressor_grid;
        assert(gbt != null);
        return new ModelTrainInfo.PreSearchDescription(rpmp).withGridLength(getSearchSize(rpmp.grid_search_params, gbt))
                .withMVParam("trees", gbt.n_estimators)
                .withMVParam("learning_rate", gbt.learning_rate)
                .withMVParam("max_depth", gbt.max_depth);
    }

    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        // Reports the single values the search picked, under the same three keys that the
        // pre-train description lists with all their candidates.
        return new ModelTrainInfo.PostSearchDescription().withSVParam("trees", after.gbt.n_estimators)
                .withSVParam("learning_rate", after.gbt.learning_rate)
                .withSVParam("max_depth", after.gbt.max_depth);

    }

    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        PredictionModelingParams.GradientBoostedTreeHyperparametersSpace gbt = isClassification ? pmp.gbt_classification : pmp.gbt_regression;
        // A missing or disabled space is not checked at all, so nothing is raised for invalid
        // values in it.
        if (gbt == null || !gbt.enabled) return;
        checks.addWarningSparse("Gradient Boosted Trees");
        checks.checkNumericalDimension(gbt.n_estimators, "Number of estimators (Gradient Boosted Trees)");
        checks.checkNumericalDimension(gbt.learning_rate, "Learning rate (Gradient Boosted Trees)");
        checks.checkNumericalDimension(gbt.max_depth, "Max depth of trees (Gradient Boosted Trees)");
        checks.checkNumericalDimension(gbt.min_samples_leaf, "Min samples per lea (Gradient Boosted Trees)");
        // Only the feature dimension that matches the selection mode is checked; in any other mode
        // neither max_features nor max_feature_prop is looked at.
        if (gbt.selection_mode == PredictionModelingParams.TreeSelectionMode.NUMBER) {
            checks.checkNumericalDimension(gbt.max_features, "Max number of features (Gradient Boosted Trees)");
        }
        if (gbt.selection_mode == PredictionModelingParams.TreeSelectionMode.PROP) {
            checks.checkNumericalDimension(gbt.max_feature_prop, "Max proportion of features (Gradient Boosted Trees)");
        }
        boolean hasLosses;
        if (isClassification) {
            // The loss dimension is read through the subtype, so this cast relies on the
            // classification field holding the classification space, and likewise for regression.
            PredictionModelingParams.GBTClassificationHyperparametersSpace gbtc = (PredictionModelingParams.GBTClassificationHyperparametersSpace) gbt;
            hasLosses = gbtc.loss.getLength() > 0;
        } else {
            PredictionModelingParams.GBTRegressionHyperparametersSpace gbtr = (PredictionModelingParams.GBTRegressionHyperparametersSpace) gbt;
            hasLosses = gbtr.loss.getLength() > 0;
        }
        // An empty loss selection would make getGridLength return zero, so it is rejected here.
        ErrorContext.check(hasLosses, "Gradient boosted trees require at least one loss function");
    }

    @Override
    protected int getGridLength(PredictionModelingParams.HyperparametersSpace space) {
        PredictionModelingParams.GradientBoostedTreeHyperparametersSpace gbt = (PredictionModelingParams.GradientBoostedTreeHyperparametersSpace) space;
        // Grid size is the product of each dimension's candidate count, so any empty dimension
        // makes it zero; for example 3 depths, 2 learning rates, 1 estimator count, 1 leaf size
        // and 1 loss give 6.
        int baseNb = gbt.max_depth.getLength() * gbt.learning_rate.getLength() * gbt.n_estimators.getLength() * gbt.min_samples_leaf.getLength() * gbt.loss.getLength();

        // Only the feature dimension used by the selection mode multiplies in; with mode NUMBER
        // and 2 max_features values, the example above becomes 12.
        if (gbt.selection_mode == PredictionModelingParams.TreeSelectionMode.NUMBER) {
            baseNb *= gbt.max_features.getLength();
        }
        if (gbt.selection_mode == PredictionModelingParams.TreeSelectionMode.PROP) {
            baseNb *= gbt.max_feature_prop.getLength();
        }
        return baseNb;
    }

    @Override
    public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        PredictionModelingParams.GradientBoostedTreeHyperparametersSpace gbt = isClassification ? pmp.gbt_classification : pmp.gbt_regression;
        // Returns an empty list rather than null when the space is absent or disabled.
        if (gbt == null || !gbt.enabled) return new ArrayList<>(0);
        // Multiclass tasks cannot use exponential loss, so when it is selected, deviance is forced
        // on and exponential off.
        if (task.predictionType == PredictionMLTask.PredictionType.MULTICLASS && gbt.loss.values.get("exponential").enabled) {
            // Only binary classification supports exponential loss
            gbt = (PredictionModelingParams.GradientBoostedTreeHyperparametersSpace) JSON.deepCopy(gbt);
            gbt.loss.withValue("deviance", true)
                    .withValue("exponential", false);
            logger.warn("Disabled exponential loss as it is not available on multiclass gradient boosting classification");
        }
        List<WorkSet.ModelingSet> out = new ArrayList<>();
        PreTrainPredictionModelingParams rcmp = isClassification ? new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.GBT_CLASSIFICATION, pmp) : new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.GBT_REGRESSION, pmp);
        rcmp.max_ensemble_nodes_serialized = pmp.max_ensemble_nodes_serialized;
        if (!isClassification) {
            // The space, copied or not, is stored as the grid that generatePreTrainDescription and
            // regridifyToPreTrain read later.
            rcmp.gbt_regressor_grid = (PredictionModelingParams.GBTRegressionHyperparametersSpace) gbt;
        } else {
            rcmp.gbt_classifier_grid = (PredictionModelingParams.GBTClassificationHyperparametersSpace) gbt;
        }
        WorkSet.ModelingSet ms = new WorkSet.ModelingSet(rcmp);
        // getSearchSize is given the search settings and the stored space, so the count reflects
        // any loss change made for multiclass.
        rcmp.gridLength = getSearchSize(rcmp.grid_search_params, gbt);
        // A grid with more than one point costs one train per point per fold plus one more, so 6
        // points with 3 folds give 19; a single point counts as one train with no folds.
        ms.estimatedTrains = rcmp.gridLength > 1 ? rcmp.gridLength * gsFolds + 1 : 1;
        out.add(ms);

        return out;
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        return isClassification;
    }

    @Override
    public boolean isJavaCompatible(PredictionMLTask.PredictionType predictionType) {
        return true;
    }

    @Override
    public boolean isPythonCompatible(PredictionMLTask.PredictionType predictionType) {
        return true;
    }

    @Override
    public boolean isSQLCompatible(PredictionMLTask.PredictionType predictionType) {
        // SQL export is offered only for regression and binary classification; multiclass and any
        // other type return false.
        switch (predictionType) {
            case REGRESSION:
            case BINARY_CLASSIFICATION: return true;
            default: return false;
        }
    }

    @Override
    public boolean isPMMLCompatible() {
        return true;
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        // Starts from a copy of the training params, then pins every dimension to the value the
        // search chose.
        PreTrainPredictionModelingParams ret = getCopyWithGridStrategy(usedToTrain);
        if (isClassification) {
            // Optimized values are cast to each dimension's type, long for counts and depths and
            // double for the learning rate, so that each dimension holds exactly one candidate.
            ret.gbt_classifier_grid.n_estimators.setToSingleValueGrid((long) optimized.gbt.n_estimators);
            ret.gbt_classifier_grid.max_depth.setToSingleValueGrid((long) optimized.gbt.max_depth);
            ret.gbt_classifier_grid.min_samples_leaf.setToSingleValueGrid((long) optimized.gbt.min_samples_leaf);
            ret.gbt_classifier_grid.max_features.setToSingleValueGrid((long) optimized.gbt.max_features);
            ret.gbt_classifier_grid.learning_rate.setToSingleValueGrid((double) optimized.gbt.learning_rate);
            ret.gbt_classifier_grid.max_feature_prop.setToSingleValueGrid(optimized.gbt.max_feature_prop);
            // The loss becomes a categorical dimension built from the optimized loss and the
            // classifier's possible values, deviance and exponential.
            ret.gbt_classifier_grid.loss = CategoricalHyperparameterDimension.create(optimized.gbt.loss, "deviance", "exponential");
        } else {
            ret.gbt_regressor_grid.n_estimators.setToSingleValueGrid((long) optimized.gbt.n_estimators);
            ret.gbt_regressor_grid.max_depth.setToSingleValueGrid((long) optimized.gbt.max_depth);
            ret.gbt_regressor_grid.min_samples_leaf.setToSingleValueGrid((long) optimized.gbt.min_samples_leaf);
            ret.gbt_regressor_grid.max_features.setToSingleValueGrid((long) optimized.gbt.max_features);
            ret.gbt_regressor_grid.learning_rate.setToSingleValueGrid((double) optimized.gbt.learning_rate);
            ret.gbt_regressor_grid.max_feature_prop.setToSingleValueGrid(optimized.gbt.max_feature_prop);
            // Regression uses its own set of possible losses, ls, lad and huber.
            ret.gbt_regressor_grid.loss = CategoricalHyperparameterDimension.create(optimized.gbt.loss, "ls", "lad", "huber");
        }
        return ret;
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        // Reuses regridifyToPreTrain so that the task receives the same single-point grid, then
        // marks it enabled.
        PreTrainPredictionModelingParams preTrain = regridifyToPreTrain(optimized, usedToTrain);
        if (isClassification ){
            target.gbt_classification = preTrain.gbt_classifier_grid;
            target.gbt_classification.enabled = true;
        } else {
            target.gbt_regression = preTrain.gbt_regressor_grid;
            target.gbt_regression.enabled = true;
        }
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        if (isClassification ){
            // The grid object is assigned, not copied, so setting enabled also changes it on
            // usedToTrain.
            target.gbt_classification = usedToTrain.gbt_classifier_grid;
            target.gbt_classification.enabled = true;
        } else {
            target.gbt_regression = usedToTrain.gbt_regressor_grid;
            target.gbt_regression.enabled = true;
        }
    }

    /**
     * Used in expandModeling to log when exponential loss is turned off for a multiclass task.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.ml.prediction.algorithm.gbt");

}
