/*
 * Handles the settings for extra trees: it checks them, turns them into one modeling set,
 * describes the search before and after training, and rebuilds a fixed grid from the best result.
 * It reads the task's extra_trees space, which is a random-forest style space, and carries it on
 * the pre-train side as extra_trees_grid. expandModeling fills that field, and the description and
 * regridify methods read it later. Whether a feature-count dimension is validated and counted in
 * the grid depends on selection_mode. After training, regridifyToPreTrain pins every dimension to
 * the optimized values, and regridifyToMLTask or refreshMLTask write a grid back into the task and
 * enable it.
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

public class PyExtraTreesMeta extends PyMemoryAlgorithmMeta {

    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "Extra trees";
    }

    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {

        // Precondition: expandModeling must already have set extra_trees_grid. The assert only
        // fires when assertions are enabled.
        PredictionModelingParams.RandomForestHyperparametersSpace rfp = rpmp.extra_trees_grid;
        assert rfp != null;

        return new ModelTrainInfo.PreSearchDescription(rpmp)
            .withGridLength(getSearchSize(rpmp.grid_search_params, rfp))
            .withMVParam("trees", rfp.n_estimators)
            .withMVParam("depth", rfp.max_tree_depth)
            .withMVParam("min_samples", rfp.min_samples_leaf)
        ;
    }

    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        // The trained count is read from a field named estimators, while the searched dimension is
        // n_estimators.
        return new ModelTrainInfo.PostSearchDescription()
                .withSVParam("trees", after.extra_trees.estimators)
                .withSVParam("depth", after.extra_trees.max_tree_depth)
                .withSVParam("min_samples", after.extra_trees.min_samples_leaf)
                ;

    }

    @Override
    protected int getGridLength(PredictionModelingParams.HyperparametersSpace space) {
        PredictionModelingParams.RandomForestHyperparametersSpace rfp = (PredictionModelingParams.RandomForestHyperparametersSpace) space;
        // Depth, leaf size and tree count always multiply together. Then one feature dimension is
        // added according to selection_mode, and any other mode adds no factor. For example, 2
        // depths × 1 leaf × 3 counts = 6, and under PROP with 2 proportions that becomes 12.
        int baseNb = rfp.max_tree_depth.getLength() * rfp.min_samples_leaf.getLength()
                * rfp.n_estimators.getLength();
        if (rfp.selection_mode == PredictionModelingParams.TreeSelectionMode.NUMBER) {
            baseNb *= rfp.max_features.getLength();
        }
        if (rfp.selection_mode == PredictionModelingParams.TreeSelectionMode.PROP) {
            baseNb *= rfp.max_feature_prop.getLength();
        }
        return baseNb;
    }

    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task,
            PredictionParameterChecks checks) {
        PredictionModelingParams.RandomForestHyperparametersSpace etp = pmp.extra_trees;
        if (etp == null || !etp.enabled) {
            return;
        }

        checks.addWarningSparse("Extra Trees");

        // n_jobs must be strictly positive. Zero or a negative value stops validation with an
        // error.
        ErrorContext.check(etp.n_jobs > 0, "Extra trees parallelism must be > 0");
        checks.checkNumericalDimension(etp.max_tree_depth, "Max depth of trees (Extra Trees)");
        checks.checkNumericalDimension(etp.min_samples_leaf, "Min samples per leaf (Extra Trees)");
        checks.checkNumericalDimension(etp.n_estimators, "Number of estimators (Extra Trees)");

        // Only the feature dimension that matches selection_mode is checked, which is the same
        // choice getGridLength uses when counting.
        if (etp.selection_mode == PredictionModelingParams.TreeSelectionMode.NUMBER)
            checks.checkNumericalDimension(etp.max_features, "Max number of features (Extra Trees)");

        if (etp.selection_mode == PredictionModelingParams.TreeSelectionMode.PROP)
            checks.checkNumericalDimension(etp.max_feature_prop, "Max proportion of features (Extra Trees)");
    }

    @Override
    public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        PredictionModelingParams.RandomForestHyperparametersSpace etp = pmp.extra_trees;
        List<WorkSet.ModelingSet> ret = new ArrayList<>();
        if (etp == null || !etp.enabled) {
            return ret;
        }

        final PreTrainPredictionModelingParams rcmp = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.EXTRA_TREES, pmp);
        rcmp.extra_trees_grid = etp;
        // The serialized node limit is copied from the task onto the pre-train params, alongside
        // the grid.
        rcmp.max_ensemble_nodes_serialized = pmp.max_ensemble_nodes_serialized;

        WorkSet.ModelingSet ms = new WorkSet.ModelingSet(rcmp);
        rcmp.gridLength = getSearchSize(rcmp.grid_search_params, etp);
        // A grid with more than one point is estimated at one train per point per fold, plus one
        // more. For example, 12 × 5 + 1 = 61. A one-point grid counts as a single train.
        ms.estimatedTrains = rcmp.gridLength  > 1 ? rcmp.gridLength * gsFolds + 1 : 1;

        ret.add(ms);
        return ret;
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        // Probabilities are reported for every pre-train setup, with no check of the prediction
        // type.
        return true;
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
        // SQL support covers only regression and binary classification. Every other prediction
        // type, multiclass included, returns false.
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
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized,
            PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams ret = getCopyWithGridStrategy(usedToTrain);

        // All five dimensions are pinned, including both feature dimensions, whatever
        // selection_mode is. The mode alone still decides which of the two is counted and
        // validated.
        ret.extra_trees_grid.n_estimators.setToSingleValueGrid(optimized.extra_trees.estimators);
        ret.extra_trees_grid.max_tree_depth.setToSingleValueGrid(optimized.extra_trees.max_tree_depth);
        ret.extra_trees_grid.min_samples_leaf.setToSingleValueGrid(optimized.extra_trees.min_samples_leaf);
        ret.extra_trees_grid.max_features.setToSingleValueGrid(optimized.extra_trees.max_features);
        ret.extra_trees_grid.max_feature_prop.setToSingleValueGrid(optimized.extra_trees.max_feature_prop);

        return ret;
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized,
            PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams preTrain = regridifyToPreTrain(optimized, usedToTrain);
        // The pinned grid replaces the task's extra_trees space and is enabled, so the task will
        // train this algorithm again.
        target.extra_trees = preTrain.extra_trees_grid;
        target.extra_trees.enabled = true;
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        // The task now shares usedToTrain's grid object. Setting enabled on the next line
        // therefore also changes usedToTrain.extra_trees_grid.
        target.extra_trees = usedToTrain.extra_trees_grid;
        target.extra_trees.enabled = true;
    }
}
