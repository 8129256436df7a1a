/*
 * Describes the ETS time-series algorithm: its name, its validation, the expansion of the task's
 * ETS space into a training job, and how a searched result is written back. The grid is the cross
 * product of four categorical dimensions: trend, damped trend, seasonal and error. Season length,
 * seed and include_unstable are single settings carried alongside. expandModeling puts the task's
 * space into one ModelingSet with its grid length and a train estimate. After a search,
 * regridifyToPreTrain rebuilds each categorical dimension from the chosen value, and
 * regridifyToMLTask or refreshMLTask put a space back into the task as enabled.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.python;

import com.daltetra.dip.analysis.model.ModelTrainInfo.PostSearchDescription;
import com.daltetra.dip.analysis.model.ModelTrainInfo.PreSearchDescription;
import com.daltetra.dip.analysis.model.core.WorkSet.ModelingSet;
import com.daltetra.dip.analysis.model.prediction.CategoricalHyperparameterDimension;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams.ETSParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams.Algorithm;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.ETSSpace;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.HyperparametersSpace;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;

import java.util.Collections;
import java.util.List;

public class ETSMeta extends PyMemoryAlgorithmMeta {

    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "ETS";
    }

    @Override
    public PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        ETSSpace space = rpmp.ets_timeseries_grid;
        // The four categorical dimensions are shown as multi-valued because they are searched. The
        // last three are single values shared by every grid point.
        PreSearchDescription description = new PreSearchDescription(rpmp)
                .withGridLength(getSearchSize(rpmp.grid_search_params, space))
                .withMVParam("Trend", space.trend)
                .withMVParam("Damped trend", space.damped_trend)
                .withMVParam("Seasonal", space.seasonal)
                .withMVParam("Error", space.error)
                .withSVParam("Season length", space.seasonal_periods)
                .withSVParam("Seed", space.seed)
                .withSVParam("Include unstable models", space.include_unstable);
        return description;
    }

    @Override
    public PostSearchDescription generatePostTrainDescription(PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        ETSParams params = after.ets_params;
        return new PostSearchDescription()
                .withSVParam("Trend", params.trend)
                .withSVParam("Damped trend", params.damped_trend)
                .withSVParam("Seasonal", params.seasonal)
                .withSVParam("Error", params.error)
                .withSVParam("Seed", params.seed)
                .withSVParam("Season length", params.seasonal_periods)
                .withSVParam("Include unstable models", params.include_unstable);
    }

    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        ETSSpace space = pmp.ets_timeseries;
        // Returns without checks when the space is absent or disabled. Each categorical dimension
        // needs at least one selected value, since an empty one would make the grid product in
        // getGridLength zero.
        if (space == null || !space.enabled) return;
        checks.checkPositive(space.trend.getLength(), "At least one type of trend must be selected (ETS)");
        checks.checkPositive(space.damped_trend.getLength(), "At least one type of damped trend must be selected (ETS)");
        checks.checkPositive(space.seasonal.getLength(), "At least one type of seasonality must be selected (ETS)");
        checks.checkPositive(space.error.getLength(), "At least one type of error must be selected (ETS)");
        // The value checked is the season length minus one, so a season length of 2 passes 1 to
        // the check and a season length of 1 passes 0.
        checks.checkPositive(space.seasonal_periods - 1, "Season length parameter should be greater than 2 (ETS)");
    }

    @Override
    public List<ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        ETSSpace space = pmp.ets_timeseries;
        // A missing or disabled space yields no training job at all.
        if (space == null || !space.enabled) return Collections.emptyList();
        PreTrainPredictionModelingParams preTrainParams = new PreTrainPredictionModelingParams(Algorithm.ETS, pmp);

        preTrainParams.ets_timeseries_grid = space;
        // Runs before the grid length is computed because getSearchSize then reads
        // preTrainParams.grid_search_params, and it must see any change this call makes there.
        checkAndUpdateSearchStrategy(pmp, preTrainParams);
        preTrainParams.gridLength = getSearchSize(preTrainParams.grid_search_params, space);

        ModelingSet modelingSet = new ModelingSet(preTrainParams);
        // For example, 3 trends, 3 seasonal types, 2 damped options and 2 errors make 36 points;
        // with 3 folds the estimate is 36 * 3 + 1 = 109. A one-point grid leaves the ModelingSet
        // default.
        if (preTrainParams.gridLength > 1) modelingSet.estimatedTrains = preTrainParams.gridLength * gsFolds + 1;
        return Collections.singletonList(modelingSet);
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized,
                                                                PreTrainPredictionModelingParams usedToTrain) {
        ETSParams optimizedParams = optimized.ets_params;
        PreTrainPredictionModelingParams preTrainParams = getCopyWithGridStrategy(usedToTrain);
        ETSSpace space = preTrainParams.ets_timeseries_grid;
        // Each categorical dimension is rebuilt through CategoricalHyperparameterDimension.create
        // from the optimized value together with the allowed values for that dimension. These are
        // none, add and mul for trend and seasonal, true and false for damped trend, and add and
        // mul for error.
        space.trend = CategoricalHyperparameterDimension.create(
                optimizedParams.trend, "none", "add", "mul");
        space.damped_trend = CategoricalHyperparameterDimension.create(
                optimizedParams.damped_trend, "true", "false");
        space.seasonal = CategoricalHyperparameterDimension.create(
                optimizedParams.seasonal, "none", "add", "mul");
        space.error = CategoricalHyperparameterDimension.create(
                optimizedParams.error, "add", "mul");

        space.seasonal_periods = preTrainParams.ets_timeseries_grid.seasonal_periods;
        space.seed = preTrainParams.ets_timeseries_grid.seed;
        space.include_unstable = preTrainParams.ets_timeseries_grid.include_unstable;
        return preTrainParams;
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams preTrainParams = regridifyToPreTrain(optimized, usedToTrain);
        // enabled is forced to true so ETS is selected in the task even if the copied space had it
        // off.
        target.ets_timeseries = preTrainParams.ets_timeseries_grid;
        target.ets_timeseries.enabled = true;
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        // Puts the trained space back unchanged apart from turning it on.
        target.ets_timeseries = usedToTrain.ets_timeseries_grid;
        target.ets_timeseries.enabled = true;
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        // Returns true for any params, unlike the classification-only answer of the neural
        // network.
        return true;
    }


    @Override
    protected int getGridLength(HyperparametersSpace space) {
        // Season length, seed and include_unstable don't multiply the grid. Only the four
        // categorical dimensions do, for example 3 * 3 * 2 * 2 = 36 points.
        ETSSpace etsSpace = (ETSSpace) space;
        return etsSpace.trend.getLength() *
                etsSpace.seasonal.getLength() *
                etsSpace.damped_trend.getLength() *
                etsSpace.error.getLength();
    }
}
