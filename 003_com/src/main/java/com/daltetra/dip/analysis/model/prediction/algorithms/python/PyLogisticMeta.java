/*
 * Describes logistic regression to the prediction modeling pipeline. validateParameters checks the
 * logistic_regression space in the task settings. expandModeling wraps that space into one
 * modeling set whose grid covers every pairing of a C value with a penalty, and the description
 * methods list the searched and the chosen C and penalty. After a search, regridifyToPreTrain pins
 * both to their optimized values, and regridifyToMLTask or refreshMLTask put a grid back into the
 * task settings with enabled set.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.python;

import com.daltetra.dip.analysis.ml.shared.ParameterAutoCompleter;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.CategoricalHyperparameterDimension;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionCoreParams;
import com.daltetra.dip.utils.ErrorContext;

import java.util.ArrayList;
import java.util.List;

public class PyLogisticMeta extends PyMemoryAlgorithmMeta {

    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "Logistic Regression";
    }

    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        // Reads the grid that expandModeling stored; the assert only fires when assertions are
        // enabled.
        PredictionModelingParams.LogisticRegressionHyperparametersSpace lp = rpmp.logit_grid;
        assert(lp != null);
        return new ModelTrainInfo.PreSearchDescription(rpmp).withGridLength(getSearchSize(rpmp.grid_search_params, lp))
                .withMVParam("penalty", lp.penalty)
                .withMVParam("C", lp.C);
    }

    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        return new ModelTrainInfo.PostSearchDescription().withSVParam("C", after.logit.C)
                .withSVParam("penalty", after.logit.penalty);
    }

    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        PredictionModelingParams.LogisticRegressionHyperparametersSpace lp = pmp.logistic_regression;
        // A missing or disabled space skips every check.
        if (lp == null || !lp.enabled) return;
        checks.checkNumericalDimension(lp.C, "C regularization parameter (Logistic Regression)");
        // With no penalty selected, getGridLength would return zero, so at least one penalty is
        // required.
        ErrorContext.check(lp.penalty.getLength() > 0, "Logistic regression: Must select at least one of the possible regularization methods (L1, L2 or both)");
    }

    @Override
    public ParameterAutoCompleter autoCompleter() {
        return new ParameterAutoCompleter.DummyDropAutoCompleter();
    }

    @Override
    protected int getGridLength(PredictionModelingParams.HyperparametersSpace space) {
        PredictionModelingParams.LogisticRegressionHyperparametersSpace lp = (PredictionModelingParams.LogisticRegressionHyperparametersSpace) space;
        // For example, 3 C values with both l1 and l2 give a grid of 6 points; any empty dimension
        // gives 0.
        return lp.C.getLength() * lp.penalty.getLength();
    }

    @Override
    public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        PredictionModelingParams.LogisticRegressionHyperparametersSpace lp = pmp.logistic_regression;
        List<WorkSet.ModelingSet> ret = new ArrayList<>();
        // Returns an empty list when the space is missing or disabled.
        if (lp == null || !lp.enabled) return ret;
        PreTrainPredictionModelingParams rcmp = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.LOGISTIC_REGRESSION, pmp);
        // The task's space is attached as is, not copied, so the pre-train params share it with
        // the task settings.
        rcmp.logit_grid = lp;
        WorkSet.ModelingSet ms = new WorkSet.ModelingSet(rcmp);
        rcmp.gridLength = getSearchSize(rcmp.grid_search_params, lp);
        // More than one grid point costs one train per point per fold plus one more, so 6 points
        // with 5 folds give 31; a single point counts as one train.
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
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        return true;
    }

    @Override
    public boolean isSQLCompatible(PredictionMLTask.PredictionType predictionType) {
        // SQL export is reported for every prediction type, including multiclass.
        return true;
    }

    @Override
    public boolean isPMMLCompatible() {
        return true;
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams ret = getCopyWithGridStrategy(usedToTrain);
        // Penalty becomes a categorical dimension built from the optimized choice and the possible
        // values l1 and l2, and C becomes a single-value grid, so the grid has exactly one point.
        ret.logit_grid.penalty = CategoricalHyperparameterDimension.create(optimized.logit.penalty, "l1", "l2");
        ret.logit_grid.C.setToSingleValueGrid((double) optimized.logit.C);
        return ret;
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams preTrain = regridifyToPreTrain(optimized, usedToTrain);
        // The grid object is shared with the params that regridifyToPreTrain returned, not copied.
        target.logistic_regression = preTrain.logit_grid;
        target.logistic_regression.enabled = true;
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        // Assigned, not copied, so setting enabled also sets it on the grid of usedToTrain.
        target.logistic_regression = usedToTrain.logit_grid;
        target.logistic_regression.enabled = true;
    }

}
