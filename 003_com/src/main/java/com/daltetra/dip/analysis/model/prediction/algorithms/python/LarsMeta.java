/*
 * Plugs LASSO-LARS into the prediction algorithm framework. validateParameters checks the task's
 * lars_params, and expandModeling copies max_features and K into a fresh grid object inside one
 * modeling set that is counted as a single training. The descriptions before and after training
 * both show the configured feature limit, and regridifyToMLTask or refreshMLTask puts that grid
 * object back into the task with enabled forced on.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.python;

import com.daltetra.dip.analysis.ml.shared.ParameterAutoCompleter;
import com.daltetra.dip.analysis.model.ModelTrainInfo.PostSearchDescription;
import com.daltetra.dip.analysis.model.ModelTrainInfo.PreSearchDescription;
import com.daltetra.dip.analysis.model.core.WorkSet.ModelingSet;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams.Algorithm;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.LarsHyperparametersSpace;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;

import java.util.ArrayList;
import java.util.List;

public class LarsMeta extends PyMemoryAlgorithmMeta {
    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "LASSO-LARS";
    }
    @Override
    public PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        // A limit of zero or less is shown as "no limit"; a limit of 10 is shown as "10".
        String info = rpmp.lars_grid.max_features > 0 ? ("" + rpmp.lars_grid.max_features) : "no limit";
        return new PreSearchDescription(rpmp)
                .withSVParam("Max features", info);
    }
    @Override
    public PostSearchDescription generatePostTrainDescription(PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        // The limit comes from the pre-train grid, not from the trained params, so this repeats
        // the configured setting.
        String info = before.lars_grid.max_features > 0 ? ("" + before.lars_grid.max_features) : "no limit";
        return new PostSearchDescription()
                .withSVParam("Max features", info);

    }

    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        LarsHyperparametersSpace lp = pmp.lars_params;
        if (lp == null || !lp.enabled) {
            return;
        }
        // Zero is allowed here and is shown as "no limit" in the descriptions.
        checks.checkNonNegative(lp.max_features, "Lasso-path Max Features must be nonnegative");
        checks.checkPositive(lp.K, "Lasso-path number of tested values must be positive");
    }

    @Override
    public List<ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {

        LarsHyperparametersSpace lp = pmp.lars_params;

        List<ModelingSet> ret = new ArrayList<ModelingSet>();

        if (lp == null || !lp.enabled) {
            return ret;
        }

        PreTrainPredictionModelingParams rcmp = new PreTrainPredictionModelingParams(Algorithm.LARS, pmp);
        // A new space is built and only max_features and K are copied, so enabled keeps whatever
        // the new object starts with.
        rcmp.lars_grid = new LarsHyperparametersSpace();
        rcmp.lars_grid.max_features = lp.max_features;
        rcmp.lars_grid.K = lp.K;
        ModelingSet ms = new ModelingSet(rcmp);
        // K is carried inside the params of this one training rather than expanded into several
        // modeling sets, so the count stays at 1.
        ms.estimatedTrains = 1;
        ret.add(ms);
        return ret;
    }

    @Override
    public ParameterAutoCompleter autoCompleter() {
        return new ParameterAutoCompleter.DummyDropAutoCompleter();
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        return true;
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized,
            PreTrainPredictionModelingParams usedToTrain) {
        return getCopyWithGridStrategy(usedToTrain);
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized,
            PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams preTrain = regridifyToPreTrain(optimized, usedToTrain);
        // The copied grid never took the task's enabled flag, so it is set here before the grid
        // becomes the task's settings.
        target.lars_params = preTrain.lars_grid;
        target.lars_params.enabled = true;
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        // The same grid object is assigned, so setting enabled also changes usedToTrain.lars_grid.
        target.lars_params = usedToTrain.lars_grid;
        target.lars_params.enabled = true;
    }
}
