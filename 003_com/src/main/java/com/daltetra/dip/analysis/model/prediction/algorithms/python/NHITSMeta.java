/*
 * Describes the NHITS time-series algorithm to the prediction pipeline. Only learning rate and
 * context length are searched; max steps, patience, batch size and random seed stay single values.
 * The description, grid length and regrid methods all follow that split. expandModeling turns an
 * enabled task space into one modeling set. After a search, regridifyToPreTrain pins the two
 * searched dimensions to the chosen values, and regridifyToMLTask writes them back into the task.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.python;

import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.ModelTrainInfo.PostSearchDescription;
import com.daltetra.dip.analysis.model.ModelTrainInfo.PreSearchDescription;
import com.daltetra.dip.analysis.model.core.WorkSet.ModelingSet;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams.NHITSParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams.Algorithm;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.HyperparametersSpace;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.NHITSSpace;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;

import java.util.Collections;
import java.util.List;

public class NHITSMeta extends PyMemoryAlgorithmMeta {
    @Override
    public String generateName(PreTrainPredictionModelingParams usedToTrain) {
        return "NHITS";
    }

    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        // The time-series grid field is read without a null check, so it must be set on these
        // settings.
        NHITSSpace space = rpmp.nhits_timeseries_grid;
        PreSearchDescription description = new PreSearchDescription(rpmp)
                .withGridLength(getSearchSize(rpmp.grid_search_params, space))
                .withMVParam("Learning rate", space.learning_rate)
                .withSVParam("Max steps", space.max_steps)
                .withSVParam("Patience steps", space.patience)
                .withSVParam("Batch size", space.batch_size)
                .withSVParam("Random seed", space.random_state)
                .withMVParam("Context length", space.context_length);
        return description;
    }

    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        // All six values come from the post-search params, including the ones that were never
        // searched.
        NHITSParams params = after.nhits_params;
        return new PostSearchDescription()
                .withSVParam("Learning rate", params.learning_rate)
                .withSVParam("Max steps", params.max_steps)
                .withSVParam("Patience steps", params.patience)
                .withSVParam("Batch size", params.batch_size)
                .withSVParam("Random seed", params.random_state)
                .withSVParam("Context length", params.context_length);
    }

    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        NHITSSpace space = pmp.nhits_timeseries;
        // A missing or disabled space is skipped; otherwise max steps, batch size and the two
        // searched dimensions are checked.
        if (space == null || !space.enabled) {
            return;
        }
        checks.checkPositive(space.max_steps, "Maximum steps number must be positive (NHITS)");
        checks.checkPositive(space.batch_size, "Batch size must be positive (NHITS)");
        checks.checkNumericalDimension(space.learning_rate, "Learning rate (NHITS)");
        checks.checkNumericalDimension(space.context_length, "Context length (NHITS)");
    }

    @Override
    public List<ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        NHITSSpace space = pmp.nhits_timeseries;
        if (space == null || !space.enabled) {
            return Collections.emptyList();
        }
        PreTrainPredictionModelingParams preTrainParams = new PreTrainPredictionModelingParams(Algorithm.NHITS, pmp);
        // The grid shares the task's space object.
        preTrainParams.nhits_timeseries_grid = space;
        preTrainParams.gridLength = getSearchSize(preTrainParams.grid_search_params, space);
        ModelingSet modelingSet = new ModelingSet(preTrainParams);
        // With one grid point, the train estimate stays at whatever ModelingSet starts with.
        // Example: 3 learning rates times 2 context lengths give 6 points, and with 3 folds that
        // is 6*3+1 = 19 trains.
        if (preTrainParams.gridLength > 1) {
            modelingSet.estimatedTrains = preTrainParams.gridLength * gsFolds + 1;
        }
        return Collections.singletonList(modelingSet);
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        NHITSParams optimizedParameters = optimized.nhits_params;
        PreTrainPredictionModelingParams preTrainParams = getCopyWithGridStrategy(usedToTrain);
        NHITSSpace space = preTrainParams.nhits_timeseries_grid;
        // The casts turn the optimized values into a double and a long for the single-value grids
        // of the two searched dimensions.
        space.learning_rate.setToSingleValueGrid((double) optimizedParameters.learning_rate);
        space.context_length.setToSingleValueGrid((long) optimizedParameters.context_length);
        space.max_steps = preTrainParams.nhits_timeseries_grid.max_steps;
        space.batch_size = preTrainParams.nhits_timeseries_grid.batch_size;
        space.patience = preTrainParams.nhits_timeseries_grid.patience;
        return preTrainParams;
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams preTrainParams = regridifyToPreTrain(optimized, usedToTrain);
        // The narrowed grid replaces the task space and is marked enabled.
        target.nhits_timeseries = preTrainParams.nhits_timeseries_grid;
        target.nhits_timeseries.enabled = true;
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        // Nothing is narrowed here. The task gets the grid object used for training, so setting
        // enabled is also seen through usedToTrain.
        target.nhits_timeseries = usedToTrain.nhits_timeseries_grid;
        target.nhits_timeseries.enabled = true;
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams usedToTrain) {
        // Probabilities are reported regardless of the training settings.
        return true;
    }

    @Override
    protected int getGridLength(HyperparametersSpace space) {
        // Example: 3 learning rates and 2 context lengths give 6; the fixed settings do not
        // multiply in.
        NHITSSpace nhitsSpace = (NHITSSpace)  space;
        return nhitsSpace.learning_rate.getLength() * nhitsSpace.context_length.getLength();
    }
}
