/*
 * Describes the Spark MLLib decision tree to the modeling layer. validateParameters checks the
 * task's mllib_dt settings. expandModeling wraps them into at most one ModelingSet whose grid
 * varies only max_depth. After training, regridifyToPreTrain pins max_depth to the chosen value,
 * and regridifyToMLTask stores that result back in the task. Probability output and the Java,
 * Python, SQL and PMML export flags are true for every prediction type.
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
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.MLLibDecisionTreeGridParams;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;

import java.util.ArrayList;
import java.util.List;

public class MLLibDecisionTreeMeta extends MLLibAlgorithmMeta {

    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "Decision Tree (MLLib)";
    }


    @Override
    public PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        // Only max_depth is reported, because it is the single dimension that enters the grid
        // length.
        return new PreSearchDescription(rpmp)
            .withMVParam("max_depth", rpmp.mllib_dt_grid.max_depth);
    }

    @Override
    public PostSearchDescription generatePostTrainDescription(
            PreSearchDescription descBefore,
            PreTrainPredictionModelingParams before,
            PostTrainPredictionModelingParams after) {
        return new PostSearchDescription()
            .withSVParam("max_depth", after.mllib_dt.max_depth);
    }

    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        MLLibDecisionTreeGridParams params = pmp.mllib_dt;
        // Nothing is checked when the decision tree is absent or disabled in the task.
        if (params == null || !params.enabled) return;
        String algo = "Decision tree";
        // Scalar settings are tested as plain conditions, while max_depth is a dimension and goes
        // through checkNumericalDimension.
        checks.check(params.checkpoint_interval>=1, algo +": check point interval must be >= 1");
        checks.check(params.max_bins>=2, algo +": max bins must be >= 2");
        checks.checkNumericalDimension(params.max_depth, "Max depth (Decision Tree");
        checks.checkPositive(params.max_memory_mb, algo +": max memory must be > 0");
        checks.checkNonNegative(params.min_info_gain, algo + ": min info gain must be >= 0");
        checks.check(params.min_instance_per_node>=1, algo +": min instance per node must be >= 1");
    }

    @Override
    public List<ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        MLLibDecisionTreeGridParams params =  pmp.mllib_dt;
        List<ModelingSet> ret = new ArrayList<>();

        if (params != null && params.enabled) {
            // The task's grid params are stored by reference rather than copied.
            PreTrainPredictionModelingParams rcmp = new PreTrainPredictionModelingParams(Algorithm.MLLIB_DECISION_TREE, pmp);
            rcmp.mllib_dt_grid = params;

            ModelingSet ms = new ModelingSet(rcmp);
            // Grid length is the count of max_depth values. For example, 4 depths with 5 folds
            // give 4 * 5 + 1 = 21 trains, while a single depth gives one train and no fold search.
            rcmp.gridLength = params.max_depth.getLength();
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
        return true;
    }

    @Override
    public boolean isPythonCompatible(PredictionType predictionType) {
        return true;
    }


    @Override
    public boolean isSQLCompatible(PredictionType predictionType) {
        return true;
    }

    @Override
    public boolean isPMMLCompatible() {
        return true;
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain){
        // Copies the training params and pins max_depth to the value the search chose, so a
        // retrain from this result uses a one-point grid.
        PreTrainPredictionModelingParams ret = getCopyWithGridStrategy(usedToTrain);
        ret.mllib_dt_grid.max_depth.setToSingleValueGrid((long)optimized.mllib_dt.max_depth);
        return ret;
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams ret = regridifyToPreTrain(optimized, usedToTrain);
        // The narrowed grid replaces the task's decision tree settings and is re-enabled, so it
        // takes part in the next expansion.
        target.mllib_dt = ret.mllib_dt_grid;
        target.mllib_dt.enabled = true;
    }


    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        // Puts the exact grid used for training back into the task, with no narrowing.
        target.mllib_dt = usedToTrain.mllib_dt_grid;
        target.mllib_dt.enabled = true;
    }
}
