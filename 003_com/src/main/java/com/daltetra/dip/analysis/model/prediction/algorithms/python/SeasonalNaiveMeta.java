/*
 * Describes, validates and expands the seasonal naive prediction space, whose only searched
 * dimension is the season length, and narrows it to the trained value after training.
 * validateParameters and expandModeling read pmp.seasonal_naive_timeseries and do nothing when it
 * is null or disabled. expandModeling wraps that same space object as the grid of one
 * PreTrainPredictionModelingParams. regridifyToPreTrain pins season_length on the grid returned by
 * getCopyWithGridStrategy. regridifyToMLTask and refreshMLTask then put a grid back into the task
 * with enabled forced on.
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

public class SeasonalNaiveMeta extends  PyMemoryAlgorithmMeta{
	@Override
	public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "Seasonal naive";
	}

	@Override
	public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp){
		PredictionModelingParams.SeasonalNaiveSpace space = rpmp.seasonal_naive_timeseries_grid;

		ModelTrainInfo.PreSearchDescription description = new ModelTrainInfo.PreSearchDescription(rpmp)
				.withGridLength(getSearchSize(rpmp.grid_search_params,space))
				// Numerical dimensions
				.withMVParam("Season length", space.season_length);

		return description;
	}
		
	@Override
	public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore,
                                                                  PreTrainPredictionModelingParams before,
                                                                  PostTrainPredictionModelingParams after) {
		PostTrainPredictionModelingParams.SeasonalNaiveParams params = after.seasonal_naive_timeseries_params;

		ModelTrainInfo.PostSearchDescription description = new ModelTrainInfo.PostSearchDescription()
				// Numerical dimensions
				 .withSVParam("Season length", params.season_length);
		 		return description;
	}

	@Override
	public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
		PredictionModelingParams.SeasonalNaiveSpace space = pmp.seasonal_naive_timeseries;
		// A missing or disabled space skips the check.
		if (space == null || !space.enabled) {
			return;
		}
		// Season length is the only value checked, since it is the only dimension of the grid.
		checks.checkNumericalDimension(space.season_length, "Season length (Seasonal naive)");
	}

	@Override
	public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
		PredictionModelingParams.SeasonalNaiveSpace space = pmp.seasonal_naive_timeseries;
		if (space == null || !space.enabled) {
			return Collections.emptyList();
		}
		PreTrainPredictionModelingParams.Algorithm algorithm = PreTrainPredictionModelingParams.Algorithm.SEASONAL_NAIVE;

		PreTrainPredictionModelingParams rpmp = new PreTrainPredictionModelingParams(algorithm, pmp);
		// Shares the space object with pmp rather than copying it.
		rpmp.seasonal_naive_timeseries_grid = space;
		rpmp.gridLength = getSearchSize(rpmp.grid_search_params,space);
		WorkSet.ModelingSet modelingSet = new WorkSet.ModelingSet(rpmp);
		// Train estimate: 4 season lengths over 5 folds give 4 * 5 + 1 = 21, while a single length
		// keeps whatever the ModelingSet constructor set.
		if (rpmp.gridLength > 1) {
			modelingSet.estimatedTrains = rpmp.gridLength * gsFolds + 1;
		}
		return Collections.singletonList(modelingSet);
	}

	@Override
	public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized,
			PreTrainPredictionModelingParams usedToTrain) {
		PostTrainPredictionModelingParams.SeasonalNaiveParams optimizedParameters = optimized.seasonal_naive_timeseries_params;
		PreTrainPredictionModelingParams rpmp = getCopyWithGridStrategy(usedToTrain);
		PredictionModelingParams.SeasonalNaiveSpace space = rpmp.seasonal_naive_timeseries_grid;
		// Pins season length to the trained value so the returned grid describes one point.
		space.season_length.setToSingleValueGrid(optimizedParameters.season_length);
		return rpmp;
	}

	@Override
	public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
		PreTrainPredictionModelingParams rpmp = regridifyToPreTrain(optimized, usedToTrain);
		target.seasonal_naive_timeseries = rpmp.seasonal_naive_timeseries_grid;
		// enabled is forced on so that validateParameters and expandModeling, which skip disabled
		// spaces, act on the pinned grid.
		target.seasonal_naive_timeseries.enabled = true;
	}

	@Override
	public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
		// Same object as usedToTrain's grid, so enabled is set there as well.
		target.seasonal_naive_timeseries = usedToTrain.seasonal_naive_timeseries_grid;
		target.seasonal_naive_timeseries.enabled = true;
	}

	@Override
	public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
		// Always true, whatever rpmp holds.
		return true;
	}

    @Override
	protected int getGridLength(PredictionModelingParams.HyperparametersSpace space) {
		PredictionModelingParams.SeasonalNaiveSpace seasonNaiveSpace = (PredictionModelingParams.SeasonalNaiveSpace)space;
        // The grid size is just the number of candidate season lengths, for example 3 for three
        // candidates, and 0 if none are given.
        int gridLength = seasonNaiveSpace.season_length.getLength();
        return gridLength;
    }
}
