/*
 * Describes ridge (L2) regression to the prediction modeling pipeline, reading the task's
 * ridge_regression space and the pre-train ridge_grid. Alpha is either given manually as a grid of
 * values or chosen automatically. That mode decides how large the search grid is, what is
 * validated and what is described. expandModeling packs an enabled space into one modeling set
 * with an estimated train count, and the regridify methods pin alpha to the optimized value and
 * put the space back into the task.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.python;

import com.daltetra.dip.analysis.ml.shared.ParameterAutoCompleter;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionCoreParams;

import java.util.ArrayList;
import java.util.List;

public class RidgeMeta extends PyMemoryAlgorithmMeta {

    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "Ridge (L2) regression";
    }

    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        PredictionModelingParams.RidgeRegressionHyperparametersSpace rp = rpmp.ridge_grid;
        ModelTrainInfo.PreSearchDescription ret = new ModelTrainInfo.PreSearchDescription(rpmp)
                .withGridLength(getSearchSize(rpmp.grid_search_params, rp));

        // In automatic mode no alpha values are listed, since the grid has a single point whose
        // alpha is not fixed in advance.
        if (rp.alphaMode == PredictionModelingParams.RidgeSelectAlphaMode.MANUAL) {
            ret.withMVParam("alpha", rp.alpha);
        }
        return ret;
    }

    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        // An optimized alpha of exactly 0 is shown as "Auto-optimized" rather than as a number, so
        // a trained alpha of 0 cannot be told apart from an automatically chosen one.
        if (after.ridge.alpha != 0) {
            return new ModelTrainInfo.PostSearchDescription().withSVParam("alpha", after.ridge.alpha);
        } else {
            return new ModelTrainInfo.PostSearchDescription().withSVParam("alpha", "Auto-optimized");
        }
    }

    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        PredictionModelingParams.RidgeRegressionHyperparametersSpace rp = pmp.ridge_regression;
        if (rp == null || !rp.enabled) return;

        // AUTO mode only adds the sparse-input warning; any other mode, MANUAL included, validates
        // the alpha values instead.
        if (rp.alphaMode == PredictionModelingParams.RidgeSelectAlphaMode.AUTO) {
            checks.addWarningSparse("Ridge regression with auto-select alpha");
        } else {
            checks.checkNumericalDimension(rp.alpha, "Alpha regularization coefficient (Ridge Regression)");
        }
    }

    @Override
    public ParameterAutoCompleter autoCompleter() {
        return new ParameterAutoCompleter.DummyDropAutoCompleter();
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        return false;
    }

    @Override
    protected int getGridLength(PredictionModelingParams.HyperparametersSpace space) {
        PredictionModelingParams.RidgeRegressionHyperparametersSpace rp = (PredictionModelingParams.RidgeRegressionHyperparametersSpace) space;
        // MANUAL mode searches one point per alpha value, e.g. 4 alphas give 4; AUTO counts as one
        // point because alpha is selected within a single train.
        if (rp.alphaMode == PredictionModelingParams.RidgeSelectAlphaMode.MANUAL) {
            return rp.alpha.getLength();
        } else {
            return 1;
        }
    }

    @Override
    public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        PredictionModelingParams.RidgeRegressionHyperparametersSpace rp = pmp.ridge_regression;
        List<WorkSet.ModelingSet> ret = new ArrayList<>();
        if (rp == null || !rp.enabled) {
            return ret;
        }

        PreTrainPredictionModelingParams rcmp = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.RIDGE_REGRESSION, pmp);
        rcmp.ridge_grid = rp;

        WorkSet.ModelingSet ms = new WorkSet.ModelingSet(rcmp);
        rcmp.gridLength = getSearchSize(rcmp.grid_search_params, rp);
        // For example, 4 alphas with 5 folds give 4 × 5 + 1 = 21 trains, while AUTO mode's single
        // point gives 1.
        ms.estimatedTrains = rcmp.gridLength > 1 ? rcmp.gridLength * gsFolds + 1 : 1;

        ret.add(ms);

        return ret;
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
        return true;
    }

    @Override
    public boolean isPMMLCompatible() {
        return true;
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams ret = getCopyWithGridStrategy(usedToTrain);
        // Only alpha is pinned, because it is the only hyperparameter in the ridge grid that this
        // class reads.
        ret.ridge_grid.alpha.setToSingleValueGrid(optimized.ridge.alpha);
        return ret;
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams preTrain = regridifyToPreTrain(optimized, usedToTrain);
        // The task receives preTrain's alpha grid object, and enabled is forced on so the ridge
        // space is validated and expanded again.
        target.ridge_regression = preTrain.ridge_grid;
        target.ridge_regression.enabled = true;
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        // The task takes usedToTrain's own ridge_grid object, so setting enabled also changes
        // usedToTrain.
        target.ridge_regression = usedToTrain.ridge_grid;
        target.ridge_regression.enabled = true;
    }
}
