/*
 * Describes the MLLib logistic regression algorithm to the prediction pipeline. It checks the
 * task's mllib_logit grid and warns when the target has more than two classes. It turns an enabled
 * grid into one modeling set and formats the search descriptions. Its grid has the same shape as
 * linear regression: reg_param and enet_param are searched, and max_iter stays fixed. Unlike the
 * linear version, it reports class probabilities. After a search, regridifyToPreTrain pins the
 * searched dimensions to the chosen values, and the two MLTask methods put the grid object back
 * into the target params by reference with enabled turned on.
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

public class MLLibLogisticRegressionMeta extends MLLibAlgorithmMeta {

    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "Logistic Regression (MLLib)";
    }

    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        // Only the regularization and elastic net grids are multi-valued; max_iters is a single
        // setting shared by every grid point.
        return new ModelTrainInfo.PreSearchDescription(rpmp)
            .withMVParam("lambda", rpmp.mllib_logit_grid.reg_param)
            .withSVParam("max_iters", rpmp.mllib_logit_grid.max_iter)
            .withMVParam("alpha", rpmp.mllib_logit_grid.enet_param);
    }

    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        // max_iters comes from the pre-train grid, since the trained params only carry the
        // searched lambda and alpha.
        return new ModelTrainInfo.PostSearchDescription()
            .withSVParam("lambda", after.mllib_logit.reg_param)
            .withSVParam("max_iters", before.mllib_logit_grid.max_iter)
            .withSVParam("alpha", after.mllib_logit.enet_param);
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
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        PredictionModelingParams.MLLibLogisticRegressionGridParams lp = pmp.mllib_logit;
        if (lp != null && lp.enabled) {
            // More than two target_remapping entries (three, say) adds a sparse multiclass
            // warning; two or fewer entries add none. Validation goes on either way.
            if (task.getPreprocessingParams().target_remapping.size() > 2) {
                checks.addWarningSparse("Multiclass logistic regression (MLLib)");
            }

            // max_iter must be at least 1; for example, 0 or a negative count is rejected.
            ErrorContext.check(lp.max_iter > 0, "MLLib Logistic regression: the max iterations parameter must be > 0");

            // The two searched dimensions are checked through the shared checks object with their
            // display labels.
            checks.checkNumericalDimension(lp.reg_param, "Regularization parameter (Logistic Regression)");
            checks.checkNumericalDimension(lp.enet_param, "Elastic net parameter (Logistic Regression)");
        }
    }

    @Override
    public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        PredictionModelingParams.MLLibLogisticRegressionGridParams lp = pmp.mllib_logit;

        List<WorkSet.ModelingSet> ret = new ArrayList<>();
        // A null or disabled grid yields an empty list, so the caller gets no modeling set for
        // this algorithm.
        if (lp != null && lp.enabled) {
            PreTrainPredictionModelingParams rcmp = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.MLLIB_LOGISTIC_REGRESSION, pmp);
            // The grid is shared with pmp rather than duplicated, so it is the same object the
            // task holds.
            rcmp.mllib_logit_grid = lp;
            // For example, 4 reg_param values and 3 enet_param values give a 12-point grid;
            // max_iter does not multiply the count.
            rcmp.gridLength = lp.reg_param.getLength() * lp.enet_param.getLength();
            WorkSet.ModelingSet ms = new WorkSet.ModelingSet(rcmp);
            // A 12-point grid with 5 folds estimates 12*5+1 = 61 trains. A single point skips the
            // search and counts 1.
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
        // Each searched dimension is reduced through setToSingleValueGrid to the value in the
        // optimized params, so a retrain from the result covers one grid point.
        PreTrainPredictionModelingParams ret = getCopyWithGridStrategy(usedToTrain);
        ret.mllib_logit_grid.enet_param.setToSingleValueGrid(optimized.mllib_logit.enet_param);
        ret.mllib_logit_grid.reg_param.setToSingleValueGrid(optimized.mllib_logit.reg_param);
        return ret;
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams preTrain = regridifyToPreTrain(optimized, usedToTrain);
        // The target takes the narrowed grid object from the regridified params, and enabling it
        // keeps it in the target's later validation and expansion.
        target.mllib_logit = preTrain.mllib_logit_grid;
        target.mllib_logit.enabled = true;
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        // No narrowing happens here; the target gets the exact grid used to train, and the enabled
        // flag is set on that shared object.
        target.mllib_logit = usedToTrain.mllib_logit_grid;
        target.mllib_logit.enabled = true;
    }
}
