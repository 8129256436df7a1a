/*
 * Stands in as an algorithm that produces no models. expandModeling returns an empty list and
 * validateParameters adds no checks. Naming, descriptions, probability checks and all regridding
 * throw Error, so callers must keep this class out of those paths.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms;

import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.PyMemoryAlgorithmMeta;

import java.util.ArrayList;
import java.util.List;

public class VirtualAlgorithmMeta extends PyMemoryAlgorithmMeta {

    @Override
    public String generateName(PreTrainPredictionModelingParams p) {
        // Throws Error rather than an exception, so a catch of Exception will not hide a call that
        // reaches here.
        throw new Error("must not be called");
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams pretrainParams) {
        throw new Error("must not be called");
    }

    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams p) {
        throw new Error("must not be called");
    }

    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore,
                                                               PreTrainPredictionModelingParams before,
                                                               PostTrainPredictionModelingParams after) {
        throw new Error("must not be called");
    }

    /**
     * Empty on purpose: no checks are recorded against pmp, task or checks.
     */
    @Override
    public void validateParameters(PredictionModelingParams pmp,
                                   PredictionMLTask task,
                                   PredictionParameterChecks checks) {
    }

    @Override
    public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        // A new empty list on each call means this algorithm adds no modeling sets, and so no
        // training work.
        return new ArrayList<>();
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        // No grid can be rebuilt, since this algorithm never produces trained parameters.
        throw new Error("must not be called");
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        // Leaves target untouched only by throwing; any caller reaching this stops here.
        throw new Error("must not be called");
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        // Like the other regridding methods, reaching this is treated as a programming error.
        throw new Error("must not be called");
    }

}
