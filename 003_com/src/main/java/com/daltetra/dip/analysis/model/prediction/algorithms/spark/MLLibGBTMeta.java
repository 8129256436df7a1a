/*
 * Describes Spark MLLib gradient-boosted trees to the modeling layer, using the tree-ensemble
 * parameter type and the random forest meta's shared checks. expandModeling builds at most one
 * ModelingSet from the task's mllib_gbt space, forces variance impurity for regression, and
 * estimates trains from a grid over depth, tree count and step size. After training,
 * regridifyToPreTrain pins those three dimensions to the chosen values, and regridifyToMLTask
 * stores the result back in the task.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.spark;

import com.daltetra.dip.analysis.model.ModelTrainInfo.PostSearchDescription;
import com.daltetra.dip.analysis.model.ModelTrainInfo.PreSearchDescription;
import com.daltetra.dip.analysis.model.core.WorkSet.ModelingSet;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams.Algorithm;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.MLLibRfImpurity;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.MLLibTreesEnsembleGridParams;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;

import java.util.ArrayList;
import java.util.List;

public class MLLibGBTMeta extends MLLibAlgorithmMeta {

    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "Gradient Boosting (MLLib)";
    }


    @Override
    public PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        // Tree count, depth and step size are all reported as multi-value dimensions, because each
        // one is a factor of the grid length.
        return new PreSearchDescription(rpmp)
            .withMVParam("trees", rpmp.mllib_gbt_grid.num_trees)
            .withMVParam("max_depth", rpmp.mllib_gbt_grid.max_depth)
            .withMVParam("learning_rate", rpmp.mllib_gbt_grid.step_size);
    }

    @Override
    public PostSearchDescription generatePostTrainDescription(
            PreSearchDescription descBefore,
            PreTrainPredictionModelingParams before,
            PostTrainPredictionModelingParams after) {
        // Reads the chosen values from the post-train GBT settings, so after.mllib_gbt must be
        // non-null here.
        return new PostSearchDescription()
            .withSVParam("trees", after.mllib_gbt.num_trees)
            .withSVParam("max_depth", after.mllib_gbt.max_depth)
            .withSVParam("learning_rate", after.mllib_gbt.step_size);
    }


    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        MLLibTreesEnsembleGridParams gbtp = pmp.mllib_gbt;
        // Nothing is checked when GBT is absent or disabled in the task.
        if (gbtp == null || !gbtp.enabled) return;

        String algo = "MLLib GBT";

        // Reuses the random forest checks for the fields shared by the ensemble parameter type,
        // then checks step_size separately.
        MLLibRandomForestMeta.checkMLLibRFParams(gbtp, task, checks, algo);

        checks.checkNumericalDimension(gbtp.step_size, algo + "Step size (Gradient Boosted Trees)");

    }

    @Override
    public List<ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        MLLibTreesEnsembleGridParams gbtp = pmp.mllib_gbt;
        List<ModelingSet> ret = new ArrayList<>();

        if (gbtp != null && gbtp.enabled) {
            // The impurity is written into the task's own space, so it stays variance in the task
            // for regression; other types keep their configured impurity.
            if (task.predictionType == PredictionType.REGRESSION) {
                gbtp.impurity = MLLibRfImpurity.variance;
            }

            PreTrainPredictionModelingParams rcmp = new PreTrainPredictionModelingParams(Algorithm.MLLIB_GBT, pmp);
            // The serialized node limit is copied from the task-level params, not from the GBT
            // space.
            rcmp.max_ensemble_nodes_serialized = pmp.max_ensemble_nodes_serialized;
            rcmp.mllib_gbt_grid = gbtp;

            ModelingSet ms = new ModelingSet(rcmp);

            // The grid size is the number of max_depth values times the number of num_trees
            // values times the number of step_size values. For example, 2 depths, 3 tree counts
            // and 1 step size give 6 points; with 3 folds that is 6 * 3 + 1 = 19 trains.
            rcmp.gridLength = gbtp.max_depth.getLength() * gbtp.num_trees.getLength() * gbtp.step_size.getLength();
            ms.estimatedTrains = rcmp.gridLength > 1 ? rcmp.gridLength * gsFolds + 1 : 1;
            ret.add(ms);
        }
        return ret;
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        // Probabilities are reported for every prediction type.
        return true;
    }

    @Override
    public boolean isJavaCompatible(PredictionType predictionType) {
        // Java scoring is offered only for regression and binary classification; any other type
        // returns false.
        switch(predictionType) {
            case REGRESSION:
            case BINARY_CLASSIFICATION:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean isPythonCompatible(PredictionType predictionType) {
        // Python scoring has the same limit as Java, whereas isSQLCompatible accepts every type.
        switch(predictionType) {
            case REGRESSION:
            case BINARY_CLASSIFICATION:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean isSQLCompatible(PredictionType predictionType) {
        return true;
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams ret = getCopyWithGridStrategy(usedToTrain);
        // All searched dimensions, depth, tree count and step size, are narrowed to the values
        // the search picked.
        ret.mllib_gbt_grid.max_depth.setToSingleValueGrid((long)optimized.mllib_gbt.max_depth);
        ret.mllib_gbt_grid.num_trees.setToSingleValueGrid((long)optimized.mllib_gbt.num_trees);
        ret.mllib_gbt_grid.step_size.setToSingleValueGrid(optimized.mllib_gbt.step_size);
        return ret;
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams ret = regridifyToPreTrain(optimized, usedToTrain);
        // The narrowed grid replaces the task's GBT settings and is re-enabled, so it takes part
        // in the next expansion.
        target.mllib_gbt = ret.mllib_gbt_grid;
        target.mllib_gbt.enabled = true;
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        // Puts the exact grid used for training back into the task, with no narrowing.
        target.mllib_gbt = usedToTrain.mllib_gbt_grid;
        target.mllib_gbt.enabled = true;
    }
}
