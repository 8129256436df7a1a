/*
 * Plugs Lasso (L1) regression into the prediction algorithm framework. The alpha mode drives most
 * of its behaviour: in manual mode each listed alpha is a grid point, while the auto modes count
 * as one point. expandModeling shares the task's lasso space with one modeling set and estimates
 * the number of trainings from the search size and fold count. After training, regridifyToPreTrain
 * collapses the alpha grid to the chosen value, and regridifyToMLTask or refreshMLTask writes that
 * space back into the task with enabled forced on.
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
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.HyperparametersSpace;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.LassoHyperparametersSpace;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.LassoSelectAlphaMode;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionCoreParams;

import java.util.ArrayList;
import java.util.List;

public class LassoMeta extends PyMemoryAlgorithmMeta {
    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        // A missing grid or a search of at most one candidate gives the plain name; any larger
        // search adds "(Grid)".
        if (rpmp.lasso_grid == null || getSearchSize(rpmp.grid_search_params, rpmp.lasso_grid) <= 1)
            return "Lasso (L1) regression";
        else return "Lasso (L1) regression (Grid)";
    }
    @Override
    public PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        // The assert only runs when assertions are enabled; otherwise a null grid fails on the
        // next statement.
        assert(rpmp.lasso_grid != null);
        PreSearchDescription ret = new PreSearchDescription(rpmp)
                .withGridLength(getSearchSize(rpmp.grid_search_params, rpmp.lasso_grid));
        // In manual mode every listed alpha is shown as a multi-valued parameter; both auto modes
        // show a single label instead.
        if (rpmp.lasso_grid.alphaMode == LassoSelectAlphaMode.MANUAL)
            ret.withMVParam("alpha", rpmp.lasso_grid.alpha);
        else
            ret.withSVParam("alpha", "Auto-optimized");
        return ret;
    }

    @Override
    public PostSearchDescription generatePostTrainDescription(PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        // A trained alpha of exactly 0 is shown as auto-optimized rather than as a number.
        if (after.lasso.alpha == 0)
            return new PostSearchDescription().withSVParam("alpha", "Auto-optimized");
        else
            return new PostSearchDescription().withSVParam("alpha", after.lasso.alpha);
    }

    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        LassoHyperparametersSpace rp = pmp.lasso_regression;
        if (rp == null || !rp.enabled) {
            return;
        }
        // Both auto modes add the same sparse warning and skip the alpha check; only manual mode
        // validates the alpha values.
        if (rp.alphaMode == LassoSelectAlphaMode.AUTO_CV) {
            checks.addWarningSparse("Lasso regression with auto-select alpha");
        } else if (rp.alphaMode == LassoSelectAlphaMode.AUTO_IC) {
            checks.addWarningSparse("Lasso regression with auto-select alpha");
        } else {
            checks.checkNumericalDimension(rp.alpha, "Alpha regularization coefficient (Lasso regression)");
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
    protected int getGridLength(HyperparametersSpace space) {
        LassoHyperparametersSpace lasso_regression = (LassoHyperparametersSpace) space;
        // Manual mode searches one point per alpha value, so three alphas give 3; the auto modes
        // count as a single point.
        return lasso_regression.alphaMode == LassoSelectAlphaMode.MANUAL ? lasso_regression.alpha.getLength() : 1;
    }

    @Override
    public List<ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {

        LassoHyperparametersSpace rp = pmp.lasso_regression;

        List<ModelingSet> ret = new ArrayList<ModelingSet>();

        if (rp == null || !rp.enabled) {
            return ret;
        }

        PreTrainPredictionModelingParams rcmp = new PreTrainPredictionModelingParams(Algorithm.LASSO_REGRESSION, pmp);
        // The pre-train params share the task's lasso space rather than a copy.
        rcmp.lasso_grid = rp;
        ModelingSet ms = new ModelingSet(rcmp);
        rcmp.gridLength = getSearchSize(rcmp.grid_search_params, rp);
        // With more than one candidate, every candidate is trained once per fold, plus one more
        // training: gridLength 3 with 5 folds gives 3*5+1 = 16; a single candidate gives 1 with no
        // fold multiplication.
        ms.estimatedTrains = rcmp.gridLength > 1 ? (rcmp.gridLength * gsFolds + 1) : 1;
        ret.add(ms);

        return ret;
    }
    @Override
    public boolean isJavaCompatible(PredictionMLTask.PredictionType predictionType) {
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
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized,
            PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams ret = getCopyWithGridStrategy(usedToTrain);
        // The alpha grid is narrowed to the single alpha found in training, so a retrain from
        // these params searches nothing.
        ret.lasso_grid.alpha.setToSingleValueGrid(optimized.lasso.alpha);
        return ret;
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized,
            PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams preTrain = regridifyToPreTrain(optimized, usedToTrain);
        target.lasso_regression = preTrain.lasso_grid;
        // Forcing enabled makes sure the written-back space is expanded again on the next run.
        target.lasso_regression.enabled = true;
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        // The same space object is assigned, so setting enabled also changes
        // usedToTrain.lasso_grid.
        target.lasso_regression = usedToTrain.lasso_grid;
        target.lasso_regression.enabled = true;
    }
}
