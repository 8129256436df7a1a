/*
 * Describes the random forest algorithm to the prediction modeling pipeline, either as a
 * classifier or as a regressor depending on the constructor flag. The flag decides which pair of
 * fields every method reads or writes: the task-level random_forest_classification/regression
 * spaces or the pre-train rf_classifier_grid/rf_regressor_grid. expandModeling turns an enabled
 * task-level space into a single modeling set and estimates its train count, using getGridLength
 * for the hyperparameter grid size. The description methods report the grid before the search and
 * the chosen values after it. The regridify methods pin the grid to the optimized values and write
 * the space back into the task.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.python;

import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionCoreParams;
import com.daltetra.dip.utils.ErrorContext;

import java.util.ArrayList;
import java.util.List;

public class PyRandomForestMeta extends PyMemoryAlgorithmMeta {

    /**
     * Fixed at construction; it also serves directly as the answer of hasProbabilities, so only
     * the classifier variant reports probabilities.
     */
    private final boolean isClassification;

    public PyRandomForestMeta(boolean isClassification) {
        this.isClassification = isClassification;
    }

    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "Random forest";
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        // Reads the grid that expandModeling stored in the pre-train params; the assert is checked
        // only when the JVM runs with assertions enabled.
        PredictionModelingParams.RandomForestHyperparametersSpace rfp = isClassification ? rpmp.rf_classifier_grid : rpmp.rf_regressor_grid;
        assert rfp != null;
        return new ModelTrainInfo.PreSearchDescription(rpmp)
                .withGridLength(getSearchSize(rpmp.grid_search_params, rfp))
                .withMVParam("trees", rfp.n_estimators)
                .withMVParam("depth", rfp.max_tree_depth)
                .withMVParam("min_samples", rfp.min_samples_leaf);
    }

    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        // Reports one chosen value per hyperparameter from after.rf, where the pre-train
        // description lists every grid value; max_features and max_feature_prop are not reported.
        return new ModelTrainInfo.PostSearchDescription()
                .withSVParam("trees", after.rf.estimators)
                .withSVParam("depth", after.rf.max_tree_depth)
                .withSVParam("min_samples", after.rf.min_samples_leaf);
    }

    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        PredictionModelingParams.RandomForestHyperparametersSpace rfp = isClassification
                ? pmp.random_forest_classification
                : pmp.random_forest_regression;
        // A missing or disabled space is skipped without checks, the same condition under which
        // expandModeling produces no modeling set.
        if (rfp == null || !rfp.enabled) return;

        checks.addWarningSparse("Random Forests");
        ErrorContext.check(rfp.n_jobs > 0, "Random forest parallelism must be > 0");
        checks.checkNumericalDimension(rfp.max_tree_depth, "Max depth of trees (Random Forest)");
        checks.checkNumericalDimension(rfp.min_samples_leaf, "Min samples per leaf (Random Forest)");
        checks.checkNumericalDimension(rfp.n_estimators, "Number of estimators (Random Forest)");

        // Only the feature setting that matches selection_mode is checked; a mode that is neither
        // NUMBER nor PROP checks neither.
        if (rfp.selection_mode == PredictionModelingParams.TreeSelectionMode.NUMBER) {
            checks.checkNumericalDimension(rfp.max_features, "Max number of features (Random Forest)");
        }

        if (rfp.selection_mode == PredictionModelingParams.TreeSelectionMode.PROP) {
            checks.checkNumericalDimension(rfp.max_feature_prop, "Max proportion of features (Random Forest)");
        }
    }

    @Override
    protected int getGridLength(PredictionModelingParams.HyperparametersSpace space) {
        PredictionModelingParams.RandomForestHyperparametersSpace rfp = (PredictionModelingParams.RandomForestHyperparametersSpace) space;
        // The grid size is the product of the per-dimension value counts, e.g. 3 depths × 2 leaf
        // sizes × 2 tree counts = 12 points.
        int baseNb = rfp.max_tree_depth.getLength() * rfp.min_samples_leaf.getLength() * rfp.n_estimators.getLength();

        // In NUMBER mode with 2 max_features values the 12 points become 24; any mode other than
        // NUMBER or PROP leaves the count unchanged.
        if (rfp.selection_mode == PredictionModelingParams.TreeSelectionMode.NUMBER) {
            baseNb *= rfp.max_features.getLength();
        }

        if (rfp.selection_mode == PredictionModelingParams.TreeSelectionMode.PROP) {
            baseNb *= rfp.max_feature_prop.getLength();
        }

        return baseNb;
    }

    @Override
    public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        PredictionModelingParams.RandomForestHyperparametersSpace rfp = isClassification ? pmp.random_forest_classification : pmp.random_forest_regression;

        List<WorkSet.ModelingSet> out = new ArrayList<>();
        if (rfp == null || !rfp.enabled) {
            return out;
        }
        // The algorithm enum passed here must match the grid field filled just below, since the
        // other methods read rf_classifier_grid or rf_regressor_grid according to the same flag.
        PreTrainPredictionModelingParams rcmp;
        if (isClassification) {
            rcmp = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.RANDOM_FOREST_CLASSIFICATION, pmp);
        } else {
            rcmp = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.RANDOM_FOREST_REGRESSION, pmp);
        }
        if (isClassification) {
            rcmp.rf_classifier_grid = rfp;
        } else {
            rcmp.rf_regressor_grid = rfp;
        }
        // max_ensemble_nodes_serialized is copied from the task onto the pre-train params
        // explicitly.
        rcmp.max_ensemble_nodes_serialized = pmp.max_ensemble_nodes_serialized;

        WorkSet.ModelingSet ms = new WorkSet.ModelingSet(rcmp);
        rcmp.gridLength = getSearchSize(rcmp.grid_search_params, rfp);
        // With a grid of 12 points and 3 folds this gives 12 × 3 + 1 = 37 trains; a grid of one
        // point, or a non-positive size, counts as a single train.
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
        // SQL export is accepted only for regression and binary classification; every other
        // prediction type returns false.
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
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        // All five dimensions are pinned, including both max_features and max_feature_prop
        // regardless of selection_mode, so the resulting grid holds a single point.
        PreTrainPredictionModelingParams ret = getCopyWithGridStrategy(usedToTrain);
        if (isClassification) {
            ret.rf_classifier_grid.n_estimators.setToSingleValueGrid(optimized.rf.estimators);
            ret.rf_classifier_grid.max_tree_depth.setToSingleValueGrid(optimized.rf.max_tree_depth);
            ret.rf_classifier_grid.min_samples_leaf.setToSingleValueGrid(optimized.rf.min_samples_leaf);
            ret.rf_classifier_grid.max_features.setToSingleValueGrid(optimized.rf.max_features);
            ret.rf_classifier_grid.max_feature_prop.setToSingleValueGrid(optimized.rf.max_feature_prop);
        } else {
            ret.rf_regressor_grid.n_estimators.setToSingleValueGrid(optimized.rf.estimators);
            ret.rf_regressor_grid.max_tree_depth.setToSingleValueGrid(optimized.rf.max_tree_depth);
            ret.rf_regressor_grid.min_samples_leaf.setToSingleValueGrid(optimized.rf.min_samples_leaf);
            ret.rf_regressor_grid.max_features.setToSingleValueGrid(optimized.rf.max_features);
            ret.rf_regressor_grid.max_feature_prop.setToSingleValueGrid(optimized.rf.max_feature_prop);
        }
        return ret;
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams preTrain = regridifyToPreTrain(optimized, usedToTrain);
        if (isClassification) {
            // The task receives the same space object that preTrain holds, and enabled is forced
            // on so that validateParameters and expandModeling act on it again.
            target.random_forest_classification = preTrain.rf_classifier_grid;
            target.random_forest_classification.enabled = true;
        } else {
            target.random_forest_regression = preTrain.rf_regressor_grid;
            target.random_forest_regression.enabled = true;
        }
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        if (isClassification) {
            // The task takes usedToTrain's own grid object, so setting enabled here also changes
            // the grid inside usedToTrain.
            target.random_forest_classification = usedToTrain.rf_classifier_grid;
            target.random_forest_classification.enabled = true;
        } else {
            target.random_forest_regression = usedToTrain.rf_regressor_grid;
            target.random_forest_regression.enabled = true;
        }
    }
}
