/*
 * Describes the MLLib naive Bayes algorithm to the prediction pipeline. It has one searched
 * dimension, lambda. Validation also rejects tasks that have numerical features. An enabled
 * mllib_naive_bayes grid becomes a single modeling set whose size equals the number of lambda
 * values. After training, the regridify methods pin lambda to the chosen value. They then point
 * the target params at that grid object and mark it enabled.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.spark;

import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;

import java.util.ArrayList;
import java.util.List;

public class MLLibNBMeta extends MLLibAlgorithmMeta {
    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "Naive Bayes (MLLib)";
    }

    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        // lambda is the only parameter described, as a multi-value grid.
        return new ModelTrainInfo.PreSearchDescription(rpmp)
                .withMVParam("lambda", rpmp.mllib_naive_bayes_grid.lambda);
    }

    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        // The after-search description shows the single lambda picked by training.
        return new ModelTrainInfo.PostSearchDescription()
            .withSVParam("lambda", after.mllib_naive_bayes.lambda);
    }

    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        // Both checks run only when the grid exists and is enabled.
        if (pmp.mllib_naive_bayes != null && pmp.mllib_naive_bayes.enabled) {
            checks.checkNumericalDimension(pmp.mllib_naive_bayes.lambda, "Lambda parameter (Naive Bayes)");

            // This rule is about the task's features rather than the grid, so a task with any
            // numerical feature fails while naive Bayes is enabled.
            checks.checkNoNumericalFeatures("Naive Bayes cannot be trained with numerical features.");
        }
    }

    @Override
    public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        List<WorkSet.ModelingSet> ret = new ArrayList<>();

        // A null or disabled grid returns an empty list.
        if(pmp.mllib_naive_bayes != null && pmp.mllib_naive_bayes.enabled) {
            PreTrainPredictionModelingParams rcmp = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.MLLIB_NAIVE_BAYES, pmp);
            // The pre-train params reference the task's grid object directly instead of holding a
            // separate copy.
            rcmp.mllib_naive_bayes_grid = pmp.mllib_naive_bayes;
            // Grid size is just the count of lambda values, such as 5 for five values.
            rcmp.gridLength = pmp.mllib_naive_bayes.lambda.getLength();
            WorkSet.ModelingSet ms = new WorkSet.ModelingSet(rcmp);
            // Five lambda values with 3 folds estimate 5*3+1 = 16 trains, while a single value
            // gives 1.
            ms.estimatedTrains =
                    rcmp.gridLength > 1 ? rcmp.gridLength * gsFolds + 1 : 1; // one train per grid point and fold, plus one final train
            ret.add(ms);
        }


        return ret;
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        return true;
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        // Starts from getCopyWithGridStrategy(usedToTrain) and reduces lambda to the optimized
        // value through setToSingleValueGrid.
        PreTrainPredictionModelingParams ret = getCopyWithGridStrategy(usedToTrain);
        ret.mllib_naive_bayes_grid.lambda.setToSingleValueGrid(optimized.mllib_naive_bayes.lambda);
        return ret;
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams preTrain = regridifyToPreTrain(optimized, usedToTrain);
        // The target points at the narrowed grid, and it is enabled so later validation and
        // expansion include it.
        target.mllib_naive_bayes = preTrain.mllib_naive_bayes_grid;
        target.mllib_naive_bayes.enabled = true;
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        // Puts the unchanged training grid back on the target and sets enabled on that same shared
        // object.
        target.mllib_naive_bayes = usedToTrain.mllib_naive_bayes_grid;
        target.mllib_naive_bayes.enabled = true;
    }
}
