/*
 * Describes the MLLib linear regression algorithm to the prediction pipeline. It validates the
 * task's mllib_linreg grid, expands it into at most one modeling set with an estimated train
 * count, and builds the before/after search descriptions. Two dimensions are searched: reg_param
 * (shown as lambda) and enet_param (shown as alpha). max_iter is a single value carried through
 * unchanged. After training, the regridify methods narrow the searched dimensions to the values
 * training picked and hand the grid back to a PredictionModelingParams with enabled set; that grid
 * object is shared by reference, not duplicated, between task params, pre-train params and target.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.spark;

import com.daltetra.dip.analysis.ml.shared.ParameterAutoCompleter;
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

public class MLLibLinearRegressionMeta extends MLLibAlgorithmMeta {

    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "Linear Regression (MLLib)";
    }

    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        // lambda and alpha are shown as multi-value grids and max_iters as one value, matching the
        // two dimensions expandModeling multiplies into gridLength.
        return new ModelTrainInfo.PreSearchDescription(rpmp)
            .withMVParam("lambda", rpmp.mllib_linreg_grid.reg_param)
            .withSVParam("max_iters", rpmp.mllib_linreg_grid.max_iter)
            .withMVParam("alpha", rpmp.mllib_linreg_grid.enet_param);
    }

    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        // Only lambda and alpha come from the trained result; max_iters is read from the pre-train
        // grid because it is never searched.
        return new ModelTrainInfo.PostSearchDescription()
            .withSVParam("lambda", after.mllib_linreg.reg_param)
            .withSVParam("max_iters", before.mllib_linreg_grid.max_iter)
            .withSVParam("alpha", after.mllib_linreg.enet_param);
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
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        // Nothing is checked when the grid is null or disabled, so a disabled algorithm with
        // out-of-range values passes validation.
        PredictionModelingParams.MLLibLinearRegressionGridParams lp = pmp.mllib_linreg;
        if (lp != null && lp.enabled) {
            // max_iter must be at least 1, so a value of 0 is rejected here before the two
            // dimension checks run.
            ErrorContext.check(lp.max_iter > 0, "MLLib Linear regression: the max iterations parameter must be > 0");

            checks.checkNumericalDimension(lp.reg_param, "Regularization parameter (Linear Regression)");
            checks.checkNumericalDimension(lp.enet_param, "Elastic net parameter (Linear Regression)");
        }
    }

    @Override
    public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        PredictionModelingParams.MLLibLinearRegressionGridParams lp = pmp.mllib_linreg;

        List<WorkSet.ModelingSet> ret = new ArrayList<>();

        if(lp != null && lp.enabled) {
            PreTrainPredictionModelingParams rcmp = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.MLLIB_LINEAR_REGRESSION, pmp);
            // The pre-train params hold a reference to the task's own grid object, so later
            // changes to one are seen through the other.
            rcmp.mllib_linreg_grid = lp;
            // Grid size is the product of both searched dimensions: 3 lambda values and 2 alpha
            // values give 6 points.
            rcmp.gridLength = lp.reg_param.getLength() * lp.enet_param.getLength();
            WorkSet.ModelingSet ms = new WorkSet.ModelingSet(rcmp);
            // With gridLength 6 and gsFolds 3 the estimate is 6*3+1 = 19. A one-point grid, or a
            // length of 0, needs no search and counts as a single train.
            ms.estimatedTrains = rcmp.gridLength > 1 ? rcmp.gridLength * gsFolds + 1 : 1; // one train per grid point and fold, plus one final train
            ret.add(ms);
        }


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
        // Starts from getCopyWithGridStrategy(usedToTrain), then passes the alpha and lambda that
        // training selected to setToSingleValueGrid on each searched dimension; max_iter is left
        // as it was.
        PreTrainPredictionModelingParams ret = getCopyWithGridStrategy(usedToTrain);
        ret.mllib_linreg_grid.enet_param.setToSingleValueGrid(optimized.mllib_linreg.enet_param);
        ret.mllib_linreg_grid.reg_param.setToSingleValueGrid(optimized.mllib_linreg.reg_param);
        return ret;
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams preTrain = regridifyToPreTrain(optimized, usedToTrain);
        // The target now points at the narrowed grid. Setting enabled makes validateParameters and
        // expandModeling act on it, since both skip a disabled grid.
        target.mllib_linreg = preTrain.mllib_linreg_grid;
        target.mllib_linreg.enabled = true;
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        // Hands back the grid used for training without narrowing it, and sets enabled on that
        // same object, so the change is also visible through usedToTrain.
        target.mllib_linreg = usedToTrain.mllib_linreg_grid;
        target.mllib_linreg.enabled = true;
    }
}
