/*
 * Describes a time-series baseline with no hyperparameters to the modeling pipeline. When enabled
 * it yields a single modeling set, estimated at one training, with nothing to validate or tune.
 * Its descriptions carry no parameters. Regridifying returns the grid-strategy copy of the
 * training params unchanged, and the task-update methods put its space back with enabled forced
 * on.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.python;

import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;

import java.util.Collections;
import java.util.List;

public class TrivialIdentityTimeseriesMeta extends PyMemoryAlgorithmMeta {

    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "Trivial identity";
    }

    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams usedToTrain) {
        // With no hyperparameters, the search has exactly one point.
        return new ModelTrainInfo.PreSearchDescription(usedToTrain)
            .withGridLength(1);
    }

    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        // No tuned values exist, so the description is left empty.
        return new ModelTrainInfo.PostSearchDescription();
    }

    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        // nothing to validate
    }

    @Override
    public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        PredictionModelingParams.TrivialIdentityTimeseriesSpace tits = pmp.trivial_identity_timeseries;
        
        // A missing space counts as disabled, so a task without this field gets no modeling set.
        if (tits == null || !tits.enabled) {
            return Collections.emptyList();
        }
        
        PreTrainPredictionModelingParams algParams = new PreTrainPredictionModelingParams(
            PreTrainPredictionModelingParams.Algorithm.TRIVIAL_IDENTITY_TIMESERIES, pmp);
        // Only the reference is assigned, so the task and the pre-train params share this space
        // object.
        algParams.trivial_identity_timeseries_grid = tits;
       
        WorkSet.ModelingSet set = new WorkSet.ModelingSet(algParams);
        // Always one training, whatever gsFolds is, because there is no grid to search.
        set.estimatedTrains = 1;
        return Collections.singletonList(set);
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        // Nothing was tuned, so no dimension needs pinning.
        return getCopyWithGridStrategy(usedToTrain);
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams pre = regridifyToPreTrain(optimized, usedToTrain);
        target.trivial_identity_timeseries = pre.trivial_identity_timeseries_grid;
        // Enabling the space keeps the algorithm active on the task after regridifying.
        target.trivial_identity_timeseries.enabled = true;
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        target.trivial_identity_timeseries = usedToTrain.trivial_identity_timeseries_grid;
        target.trivial_identity_timeseries.enabled = true;
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        // Returns true in every case; nothing here depends on the task.
        return true;
    }
}
