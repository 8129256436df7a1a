/*
 * Algorithm metadata that reports the in-memory Python backend and otherwise does no training
 * work: validation accepts any parameters, modeling expansion yields no modeling sets, and every
 * other override throws an Error. Callers may use this type only for backend lookup, validation
 * and expansion; the naming, description, probability, regridify and refresh paths must never
 * reach it.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;

import java.util.ArrayList;
import java.util.List;

public class VirtualMLFlowPyfuncAlgorithmMeta extends PredictionAlgorithmMeta {
    @Override
    public MLTask.BackendType backendType() {
        return MLTask.BackendType.PY_MEMORY;
    }

    @Override
    public String generateName(final PreTrainPredictionModelingParams rpmp) {
        // Error is not a subclass of Exception, so catch (Exception) handlers do not absorb a
        // wrong call; the other throwing overrides work the same way.
        throw new Error("must not be called");
    }

    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        throw new Error("must not be called");
    }

    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore,
            PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        throw new Error("must not be called");
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        throw new Error("must not be called");
    }

    /**
     * Empty: no checks run and the corrector receives nothing, so any modeling parameters pass.
     */
    @Override
    public void validateParameters(PredictionModelingParams modeling, PredictionMLTask.TabularPredictionMLTask task,
            PredictionParameterChecks corrector) {
    }

    /**
     * Returns a new empty list whatever the inputs and gsFolds are, so no modeling sets are
     * scheduled for this algorithm.
     */
    @Override
    public List<WorkSet.ModelingSet> expandModeling(final PredictionModelingParams pmp,
            final PredictionMLTask.TabularPredictionMLTask task, final int gsFolds) {
        return new ArrayList<>();
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized,
            PreTrainPredictionModelingParams usedToTrain) {
        throw new Error("must not be called");
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized,
            PreTrainPredictionModelingParams usedToTrain) {
        throw new Error("must not be called");
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        throw new Error("must not be called");
    }
}
