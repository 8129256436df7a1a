/*
 * Describes ordinary least squares regression to the prediction pipeline: it has a fixed display
 * name, gives a sparse-input warning during validation and has no tunable hyperparameters.
 * expandModeling turns the least-squares section of the modeling params into at most one modeling
 * set, and that set uses the same section as its grid. The regridify and refresh methods put that
 * grid back into a task's params and mark it enabled. No answer depends on prediction type, so
 * every compatibility query returns true.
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

import java.util.ArrayList;
import java.util.List;

public class OLSMeta extends PyMemoryAlgorithmMeta {

    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "Ordinary Least Squares";
    }

    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        // The pre-search description carries only what the PreSearchDescription constructor takes
        // from the params; no grid values are added because nothing is searched.
        return new ModelTrainInfo.PreSearchDescription(rpmp);
    }

    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore,
                                                              PreTrainPredictionModelingParams before,
                                                              PostTrainPredictionModelingParams after) {
        // No post-tuning descriptions for LSR
        return new ModelTrainInfo.PostSearchDescription();
    }

    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        PredictionModelingParams.LeastSquareHyperparametersSpace olsp = pmp.leastsquare_regression;
        // A missing or disabled least-squares section means the algorithm is not selected, so no
        // warning is raised for it.
        if (olsp == null || !olsp.enabled) {
            return;
        }

        checks.addWarningSparse("Ordinary least squares");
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
    public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        PredictionModelingParams.LeastSquareHyperparametersSpace olsp = pmp.leastsquare_regression;
        // The list starts empty so that a missing or disabled section yields zero modeling sets
        // rather than null.
        List<WorkSet.ModelingSet> ret = new ArrayList<>();
        if (olsp == null || !olsp.enabled) {
            return ret;
        }

        // When enabled, exactly one set is produced: the pre-train params are built for
        // LEASTSQUARE_REGRESSION and take the section object itself as their grid, so a later
        // change made through either reference is seen by both.
        PreTrainPredictionModelingParams rcmp = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.LEASTSQUARE_REGRESSION, pmp);
        rcmp.least_squares_grid = olsp;
        ret.add(new WorkSet.ModelingSet(rcmp));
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
        // With no hyperparameters to pin to tuned values, regridifying is only the
        // getCopyWithGridStrategy call, and optimized is never read.
        return getCopyWithGridStrategy(usedToTrain);
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams preTrain = regridifyToPreTrain(optimized, usedToTrain);
        // target ends up holding the grid object of the returned params, and enabled is set on
        // that object so the algorithm is selected again in target.
        target.leastsquare_regression = preTrain.least_squares_grid;
        target.leastsquare_regression.enabled = true;
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        // The trained params' grid object is placed into target as is, so setting enabled also
        // changes it as seen through usedToTrain.
        target.leastsquare_regression = usedToTrain.least_squares_grid;
        target.leastsquare_regression.enabled = true;
    }
}
