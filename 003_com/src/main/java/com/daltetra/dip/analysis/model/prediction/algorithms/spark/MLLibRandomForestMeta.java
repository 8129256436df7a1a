/*
 * Describes the MLLib random forest algorithm to the prediction pipeline. It validates the
 * tree-ensemble grid and forces variance impurity for regression tasks. It builds one modeling set
 * whose size is max_depth values times num_trees values. checkMLLibRFParams holds the range rules
 * as a public static method that takes the algorithm name used in messages. After a search,
 * max_depth and num_trees are pinned to the chosen values, while subset_strategy and the other
 * settings pass through unchanged. The grid object is shared by reference with the task params, so
 * changes made to it here are visible through the task too.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.spark;

import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;
import com.daltetra.dip.utils.ErrorContext;

import java.util.ArrayList;
import java.util.List;

public class MLLibRandomForestMeta extends MLLibAlgorithmMeta {
    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "Random Forest (MLLib)";
    }

    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        // trees and max_depth are the searched dimensions; strategy is a single value applied to
        // every grid point.
        return new ModelTrainInfo.PreSearchDescription(rpmp)
                .withMVParam("trees", rpmp.mllib_rf_grid.num_trees)
                .withMVParam("max_depth", rpmp.mllib_rf_grid.max_depth)
                .withSVParam("strategy", rpmp.mllib_rf_grid.subset_strategy);
    }

    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        // strategy is read from the pre-train grid because training does not search it.
        return new ModelTrainInfo.PostSearchDescription()
            .withSVParam("trees", after.mllib_rf.num_trees)
            .withSVParam("max_depth", after.mllib_rf.max_depth)
            .withSVParam("strategy", before.mllib_rf_grid.subset_strategy);
    }

    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        PredictionModelingParams.MLLibTreesEnsembleGridParams rfp = pmp.mllib_rf;
        if (rfp != null && rfp.enabled) {
            checkMLLibRFParams(pmp.mllib_rf, task, checks, "Random Forest");
        }
    }

    /**
     * The impurity rule throws right away, while the other rules are reported through checks. For
     * example, a classification task with variance impurity never reaches the range checks.
     */
    public static void checkMLLibRFParams(PredictionModelingParams.MLLibTreesEnsembleGridParams params, PredictionMLTask task, PredictionParameterChecks checks, String algo) {
        // Variance impurity is allowed only for regression; every other prediction type must use a
        // different impurity.
        if (task.predictionType != PredictionMLTask.PredictionType.REGRESSION && params.impurity == PredictionModelingParams.MLLibRfImpurity.variance) {
            throw ErrorContext.iaef("%s classifier can't use 'variance' impurity", algo);
        }
        // checkpoint_interval must be at least 1, max_bins at least 2 and min_instance_per_node at
        // least 1.
        checks.check(params.checkpoint_interval >= 1, algo + ": check point interval must be >= 1");
        checks.check(params.max_bins >= 2, algo + ": max bins must be >= 2");
        checks.checkNumericalDimension(params.max_depth, algo + "Max depth of trees (Random Forest)");
        checks.checkPositive(params.max_memory_mb, algo + ": max memory must be > 0");
        checks.checkNonNegative(params.min_info_gain, algo + ": min info gain must be >= 0");
        checks.check(params.min_instance_per_node >= 1, algo + ": min instance per node must be >= 1");
        checks.checkNumericalDimension(params.num_trees, algo + "Number of trees (Random Forest)");
        // A seed of 0 is rejected, so any nonzero seed is accepted.
        checks.check(params.seed != 0, algo + ": seed must be != 0");
        // subsampling_rate must be positive and also within the 0 to 1 bounds checked by
        // checkBetween.
        checks.checkPositive(params.subsampling_rate, algo + ": subsampling rate must be > 0");
        checks.checkBetween(params.subsampling_rate, 0.0, 1.0, algo + ": subsampling rate must be between 0 and 1 strictly");
    }

    @Override
    public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        PredictionModelingParams.MLLibTreesEnsembleGridParams rfp = pmp.mllib_rf;

        List<WorkSet.ModelingSet> ret = new ArrayList<>();
        if(rfp != null && rfp.enabled) {
            // For regression, the impurity is set to variance before the set is built. rfp is the
            // same object as pmp.mllib_rf, so this changes the task params in place.
            if (task.predictionType == PredictionMLTask.PredictionType.REGRESSION) {
                rfp.impurity = PredictionModelingParams.MLLibRfImpurity.variance;
            }
            PreTrainPredictionModelingParams rcmp = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.MLLIB_RANDOM_FOREST, pmp);
            // The serialized node limit lives on the task params, not on the grid, so it is copied
            // onto the pre-train params here.
            rcmp.max_ensemble_nodes_serialized = pmp.max_ensemble_nodes_serialized;
            rcmp.mllib_rf_grid = rfp;
            WorkSet.ModelingSet ms = new WorkSet.ModelingSet(rcmp);
            // For example, 3 max_depth values and 4 num_trees values give 12 points; other
            // settings do not multiply the grid.
            rcmp.gridLength = rfp.max_depth.getLength() * rfp.num_trees.getLength();
            // A 12-point grid with 3 folds estimates 12*3+1 = 37 trains. A one-point grid counts
            // 1.
            ms.estimatedTrains = rcmp.gridLength > 1 ? rcmp.gridLength * gsFolds + 1 : 1; // one train per grid point and fold, plus one final train
            ret.add(ms);
        }

        return ret;
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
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
        // SQL export is supported only for regression and binary classification; any other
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
        // Only max_depth and num_trees are reduced to the optimized values through
        // setToSingleValueGrid. All other settings keep what getCopyWithGridStrategy returned.
        PreTrainPredictionModelingParams ret = getCopyWithGridStrategy(usedToTrain);
        ret.mllib_rf_grid.max_depth.setToSingleValueGrid(optimized.mllib_rf.max_depth);
        ret.mllib_rf_grid.num_trees.setToSingleValueGrid(optimized.mllib_rf.num_trees);
        return ret;
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams preTrain = regridifyToPreTrain(optimized, usedToTrain);
        // The target points at the narrowed grid, and it is enabled so validateParameters and
        // expandModeling do not skip it.
        target.mllib_rf = preTrain.mllib_rf_grid;
        target.mllib_rf.enabled = true;
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        // Puts the training grid back on the target unchanged, including any impurity forced
        // during expansion, and sets enabled on that shared object.
        target.mllib_rf = usedToTrain.mllib_rf_grid;
        target.mllib_rf.enabled = true;
    }
}
