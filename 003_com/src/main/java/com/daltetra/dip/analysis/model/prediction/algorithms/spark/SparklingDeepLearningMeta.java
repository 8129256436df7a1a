/*
 * Describes, validates and expands the H2O deep learning option of a prediction task into training
 * work, and puts trained settings back onto the task. expandModeling turns an enabled
 * deep_learning_sparkling block into one ModelingSet whose grid field holds that same object. The
 * description methods render that grid's layers, regularization, activation and dropout. The
 * regridify and refresh methods put a grid object back onto the task and set it enabled. Nothing
 * here copies the grid, so changes made along the way, such as the dropout ratio reset or the
 * enabled flag, are seen by every holder of that object.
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

public class SparklingDeepLearningMeta extends SparklingAlgorithmMeta {
    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "Deep Learning (H2O)";
    }

    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        // Renders the hidden layer sizes as a bracketed list with ", " between entries and nothing
        // after the last one: hidden {100, 50} gives "[100, 50]", and an empty array gives "[]".
        StringBuilder archi = new StringBuilder();
        archi.append("[");
        PredictionModelingParams.H2ODeepLearningGridParams par = rpmp.deep_learning_sparkling_grid;
        for (int i = 0; i < par.hidden.length; i++) {
            archi.append(par.hidden[i]);
            if (i != par.hidden.length-1)
                archi.append(", ");
        }
        archi.append("]");

        return new ModelTrainInfo.PreSearchDescription(rpmp)
                .withSVParam("hidden_layers", archi.toString())
                .withSVParam("l1", par.l1)
                .withSVParam("l2", par.l2)
                .withSVParam("activation", par.activation)
                .withSVParam("dropout", par.dropout)
                ;
    }

    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        // Builds the same layer string from the settings before training, so both descriptions
        // show matching values.
        StringBuilder archi = new StringBuilder();
        archi.append("[");
        PredictionModelingParams.H2ODeepLearningGridParams par = before.deep_learning_sparkling_grid;
        for (int i = 0; i < par.hidden.length; i++) {
            archi.append(par.hidden[i]);
            if (i != par.hidden.length-1)
                archi.append(", ");
        }
        archi.append("]");

        return new ModelTrainInfo.PostSearchDescription()
                .withSVParam("hidden_layers", archi.toString())
                .withSVParam("l1", par.l1)
                .withSVParam("l2", par.l2)
                .withSVParam("activation", par.activation)
                .withSVParam("dropout", par.dropout)
                ;
    }

    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        // A null or disabled block adds no warning and skips validate(); the sparse warning is
        // recorded before validate() runs.
        if (pmp.deep_learning_sparkling != null && pmp.deep_learning_sparkling.enabled) {
            checks.addWarningSparse("Deep learning (H2O)");
            pmp.deep_learning_sparkling.validate();
        }
    }

    @Override
    public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        List<WorkSet.ModelingSet> ret = new ArrayList<>();
        // Returns an empty list when the block is null or disabled, otherwise exactly one modeling
        // set.
        if (pmp.deep_learning_sparkling != null && pmp.deep_learning_sparkling.enabled) {
            // Without dropout, reset the dropout ratios so that they match the number of hidden layers
            if (!pmp.deep_learning_sparkling.dropout && pmp.deep_learning_sparkling.hidden.length != pmp.deep_learning_sparkling.hidden_dropout_ratios.length) {
                // Writes zeros sized to the layer count back into pmp itself: hidden {200, 200}
                // with three ratios becomes {0.0, 0.0}. When dropout is on, a mismatched array is
                // left unchanged.
                pmp.deep_learning_sparkling.hidden_dropout_ratios = new double[pmp.deep_learning_sparkling.hidden.length];
            }
            PreTrainPredictionModelingParams rcmp = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.SPARKLING_DEEP_LEARNING, pmp);
            // The grid is the task's own object, so later edits to pmp.deep_learning_sparkling are
            // seen by this set.
            rcmp.deep_learning_sparkling_grid = pmp.deep_learning_sparkling;
            ret.add(new WorkSet.ModelingSet(rcmp));
        }
        return ret;
    }

    @Override
    public boolean isPythonCompatible(PredictionMLTask.PredictionType predictionType) {
        return true;
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        // Built from usedToTrain through the inherited getCopyWithGridStrategy.
        return getCopyWithGridStrategy(usedToTrain);
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams preTrain = regridifyToPreTrain(optimized, usedToTrain);
        target.deep_learning_sparkling = preTrain.deep_learning_sparkling_grid;
        // Sets enabled on the grid object that target now holds, so the task has the option
        // switched on.
        target.deep_learning_sparkling.enabled = true;
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        // target and usedToTrain now share one grid object, so setting enabled changes
        // usedToTrain's grid too.
        target.deep_learning_sparkling = usedToTrain.deep_learning_sparkling_grid;
        target.deep_learning_sparkling.enabled = true;
    }
}
