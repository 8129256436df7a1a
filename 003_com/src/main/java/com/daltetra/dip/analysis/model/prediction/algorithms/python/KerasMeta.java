/*
 * Plugs a user-written Keras neural network into the prediction algorithm framework.
 * validateParameters checks the task's keras settings, and expandModeling turns enabled settings
 * into a single modeling set whose grid length is the epoch count. After training,
 * regridifyToMLTask or refreshMLTask writes a keras settings object back into the task and forces
 * it enabled so the next expansion picks it up again. The keras settings object is passed along by
 * reference between the task, the pre-train params and the targets rather than rebuilt, so a
 * change through one holder is seen by the others.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.python;

import com.daltetra.dip.analysis.model.MLTask.BackendType;
import com.daltetra.dip.analysis.model.ModelTrainInfo.PostSearchDescription;
import com.daltetra.dip.analysis.model.ModelTrainInfo.PreSearchDescription;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.core.WorkSet.ModelingSet;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams.Algorithm;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.KerasCodeParams;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;
import com.daltetra.dip.analysis.model.prediction.algorithms.PredictionAlgorithmMeta;
import com.daltetra.dip.utils.ErrorContext;

import java.util.ArrayList;
import java.util.List;

public class KerasMeta extends PredictionAlgorithmMeta {
    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "Neural Network built with Keras";
    }
    @Override
    public PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        return new PreSearchDescription(rpmp);
    }
    @Override
    public PostSearchDescription generatePostTrainDescription(PreSearchDescription descBefore, PreTrainPredictionModelingParams before,  PostTrainPredictionModelingParams after) {
        // Only the epoch count from the trained params is reported; nothing from the pre-train
        // description or params is reused.
        return new PostSearchDescription()
                .withSVParam("epochs", after.keras.epochs);
    }

    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        KerasCodeParams keras = pmp.keras;
        // Absent or disabled settings are not checked at all, matching expandModeling, which then
        // yields no modeling set.
        if (keras == null || !keras.enabled) {
            return;
        }
        ErrorContext.checkNotEmpty(keras.buildCode, "Keras model is not configured (you must write the architecture code)");
        // Advanced mode needs only the fit code; epochs, batch size, steps and GPU settings are
        // then left unchecked.
        if (keras.advancedFitMode) {
            ErrorContext.checkNotEmpty(keras.fitCode, "Keras Train code is not configured (you must write the fit code in Advanced mode)");
        } else {
            ErrorContext.check(keras.epochs > 0, "Number of epochs needs to be positive.");
            ErrorContext.check(keras.batchSize > 0, "Batch size needs to be positive.");
            // Steps per epoch only matter when training does not run over all data, so a zero
            // value is accepted when trainOnAllData is set.
            if (!keras.trainOnAllData) {
                ErrorContext.check(keras.stepsPerEpoch > 0, "Steps per epoch needs to be positive.");
            }
            // The fraction must lie in (0, 1]: 0.5 passes while 0 or 1.2 fail, and any value
            // passes when useGPU is false.
            ErrorContext.check(!keras.useGPU || (keras.perGPUMemoryFraction > 0 && keras.perGPUMemoryFraction <= 1),
                    "Memory allocation rate per GPU must be between 0 and 1.");
            // The short-circuit means gpuList is only dereferenced when GPUs are requested.
            ErrorContext.check(!keras.useGPU || !keras.gpuList.isEmpty(), "The list of GPU to use cannot be empty.");
        }
    }

    @Override
    public BackendType backendType() {
        return BackendType.KERAS;
    }

    @Override
    public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        KerasCodeParams kp = pmp.keras;
        List<ModelingSet> ret = new ArrayList<ModelingSet>();

        if (kp == null || !kp.enabled) {
            return ret;
        }

        PreTrainPredictionModelingParams rpmp = new PreTrainPredictionModelingParams(Algorithm.KERAS_CODE, pmp);
        // The pre-train params share the task's keras object instead of holding a copy.
        rpmp.keras = kp;
        // The grid length is set to the epoch count, for example 20 epochs gives 20;
        // estimatedTrains is not set here.
        rpmp.gridLength = rpmp.keras.epochs;
        ModelingSet ms = new ModelingSet(rpmp);
        ret.add(ms);
        return ret;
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
        // Forcing enabled makes sure the written-back settings are expanded again on the next run.
        target.keras = preTrain.keras;
        target.keras.enabled = true;
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        // Because the same object is assigned, setting enabled also changes usedToTrain.keras.
        target.keras = usedToTrain.keras;
        target.keras.enabled = true;
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        return true;
    }
}
