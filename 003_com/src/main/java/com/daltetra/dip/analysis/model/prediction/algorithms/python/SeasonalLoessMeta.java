/*
 * Describes, validates and expands the seasonal trend (LOESS) hyperparameter space of a prediction
 * task into one training work unit, then narrows that space to the winning values after training.
 * validateParameters and expandModeling both read pmp.seasonal_loess_timeseries and do nothing
 * when it is null or disabled. expandModeling stores that same space object as the grid of a new
 * PreTrainPredictionModelingParams. Both description builders and getGridLength leave out the
 * trend and low-pass lengths when the matching auto_trend or auto_low_pass flag is set.
 * regridifyToPreTrain pins a grid copy to the trained values, and regridifyToMLTask writes that
 * grid back into the task.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.python;

import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.CategoricalHyperparameterDimension;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;

import java.util.Collections;
import java.util.List;

public class SeasonalLoessMeta extends  PyMemoryAlgorithmMeta{
	@Override
	public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "Seasonal trend";
	}

	@Override
	public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp){
		PredictionModelingParams.SeasonalLoessSpace space = rpmp.seasonal_loess_timeseries_grid;

		// The grid length shown comes from getSearchSize over the search params and this space,
		// the same call expandModeling uses to set rpmp.gridLength.
		ModelTrainInfo.PreSearchDescription description = new ModelTrainInfo.PreSearchDescription(rpmp)
				.withGridLength(getSearchSize(rpmp.grid_search_params,space))
				// Numerical dimensions
				.withMVParam("Season length", space.period)
				.withMVParam("Seasonal smoother length",space.seasonal);
				// Trend and low-pass lengths are listed only when their auto flag is off, which
				// matches getGridLength dropping their factor when the flag is on.
				if(!space.auto_trend){
					description = description.withMVParam("Trend smoother length",space.trend);
				}
				if(!space.auto_low_pass){
					description = description.withMVParam("Low pass length",space.low_pass);
				}
				// Categorical dimensions
				description = description.withMVParam("Degree of seasonal LOESS", space.seasonal_deg)
				.withMVParam("Degree of trend LOESS", space.trend_deg)
				.withMVParam("Degree of low pass LOESS", space.low_pass_deg)
				// Jump spacing
				.withMVParam("Seasonal jump", space.seasonal_jump)
				.withMVParam("Trend jump", space.trend_jump)
				.withMVParam("Low pass jump", space.low_pass_jump);
		
		return description;
	}

	@Override
	public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore,
                                                                  PreTrainPredictionModelingParams before,
                                                                  PostTrainPredictionModelingParams after) {
		PostTrainPredictionModelingParams.SeasonalLoessParams params = after.seasonal_loess_timeseries_params;
		// The auto flags are read from the pre-training space, not from the trained params, so
		// trend and low pass appear after training exactly when they appeared in the pre-search
		// description.
		PredictionModelingParams.SeasonalLoessSpace space = before.seasonal_loess_timeseries_grid ;

		ModelTrainInfo.PostSearchDescription description = new ModelTrainInfo.PostSearchDescription()
				// Numerical dimensions
				 .withSVParam("Season length", params.period)
				 .withSVParam("Seasonal smoother length",params.seasonal);
		 		if(!space.auto_trend){ description = description.withSVParam("Trend smoother length",params.trend); }
				if(!space.auto_low_pass){ description = description.withSVParam("Low pass length",params.low_pass); }
		 		// Categorical dimensions
		 		description = description.withSVParam("Degree of seasonal LOESS", params.seasonal_deg)
				 .withSVParam("Degree of trend LOESS", params.trend_deg)
				 .withSVParam("Degree of low pass LOESS", params.low_pass_deg)
				 // Jump spacing
				 .withSVParam("Seasonal jump", params.seasonal_jump)
				 .withSVParam("Trend jump", params.trend_jump)
				 .withSVParam("Low pass jump", params.low_pass_jump);
		return description;
	}

	@Override
	public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
		PredictionModelingParams.SeasonalLoessSpace space = pmp.seasonal_loess_timeseries;
		// A missing or disabled space skips every check below.
		if (space == null || !space.enabled) {
			return;
		}
		// Each degree dimension must offer at least one choice; an empty selection has length 0
		// and would make the whole product in getGridLength 0.
		checks.checkPositive(space.seasonal_deg.getLength(), "At least one degree of seasonal LOESS must be selected (Seasonal trend)");
		checks.checkPositive(space.trend_deg.getLength(), "At least one degree of trend LOESS must be selected (Seasonal trend)");
		checks.checkPositive(space.low_pass_deg.getLength(), "At least one degree of low_pass LOESS must be selected (Seasonal trend)");
		checks.checkNumericalDimension(space.period, "Season length (Seasonal trend)");
		checks.checkNumericalDimension(space.seasonal, "Length of the seasonal smoother (Seasonal trend)");
		// Trend and low-pass lengths are checked even when auto_trend or auto_low_pass is set and
		// they are left out of the grid.
		checks.checkNumericalDimension(space.trend, "Length of the trend smoother (Seasonal trend)");
		checks.checkNumericalDimension(space.low_pass, "Length of the low-pass filter (Seasonal trend)");
		checks.checkNumericalDimension(space.seasonal_jump, "Season linear interpolation step (Seasonal trend)");
		checks.checkNumericalDimension(space.trend_jump, "Trend linear interpolation step (Seasonal trend)");
		checks.checkNumericalDimension(space.low_pass_jump, "Low-pass linear interpolation step (Seasonal trend)");
	}

	@Override
	public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
		PredictionModelingParams.SeasonalLoessSpace space = pmp.seasonal_loess_timeseries;
		if (space == null || !space.enabled) {
			// An empty list adds no modeling set, so a disabled space creates no training work.
			return Collections.emptyList();
		}
		PreTrainPredictionModelingParams.Algorithm algorithm = PreTrainPredictionModelingParams.Algorithm.SEASONAL_LOESS;

		PreTrainPredictionModelingParams rpmp = new PreTrainPredictionModelingParams(algorithm, pmp);
		// The grid holds the same space object as pmp rather than a copy, so a change made through
		// one is seen through the other.
		rpmp.seasonal_loess_timeseries_grid = space;
		// Runs before getSearchSize, so the size is computed from rpmp.grid_search_params as this
		// call leaves them.
		checkAndUpdateSearchStrategy(pmp,rpmp);
		rpmp.gridLength = getSearchSize(rpmp.grid_search_params,space);
		WorkSet.ModelingSet modelingSet = new WorkSet.ModelingSet(rpmp);
		// The estimate is set only for a real search: gridLength 6 with 3 folds gives 6 * 3 + 1 =
		// 19, while a one-point grid keeps whatever the ModelingSet constructor set.
		if (rpmp.gridLength > 1) {
			modelingSet.estimatedTrains = rpmp.gridLength * gsFolds + 1;
		}
		return Collections.singletonList(modelingSet);
	}

	@Override
	public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized,
			PreTrainPredictionModelingParams usedToTrain) {
		PostTrainPredictionModelingParams.SeasonalLoessParams optimizedParams = optimized.seasonal_loess_timeseries_params;
		// Each dimension of the grid returned by getCopyWithGridStrategy is then pinned to the
		// value training picked, turning the search space into a single point.
		PreTrainPredictionModelingParams rpmp = getCopyWithGridStrategy(usedToTrain);
		PredictionModelingParams.SeasonalLoessSpace space = rpmp.seasonal_loess_timeseries_grid;
		space.seasonal.setToSingleValueGrid(optimizedParams.seasonal);
		space.period.setToSingleValueGrid(optimizedParams.period);
		// With an auto flag set, that dimension is left unchanged, in line with its absence from
		// getGridLength.
		if(!rpmp.seasonal_loess_timeseries_grid.auto_trend){ space.trend.setToSingleValueGrid(optimizedParams.trend); }
		if(!rpmp.seasonal_loess_timeseries_grid.auto_low_pass){ space.low_pass.setToSingleValueGrid(optimizedParams.low_pass); }

		// Degree dimensions are rebuilt through CategoricalHyperparameterDimension.create from the
		// optimized degree and the options "0" and "1", instead of being pinned in place like the
		// numerical ones.
		space.seasonal_deg = CategoricalHyperparameterDimension.create(optimizedParams.seasonal_deg,"0","1");
		space.trend_deg = CategoricalHyperparameterDimension.create(optimizedParams.trend_deg,"0","1");
		space.low_pass_deg = CategoricalHyperparameterDimension.create(optimizedParams.low_pass_deg,"0","1");

		space.seasonal_jump.setToSingleValueGrid(optimizedParams.seasonal_jump);
		space.trend_jump.setToSingleValueGrid(optimizedParams.trend_jump);
		space.low_pass_jump.setToSingleValueGrid(optimizedParams.low_pass_jump);
		return rpmp;
	}

	@Override
	public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
		PreTrainPredictionModelingParams rpmp = regridifyToPreTrain(optimized, usedToTrain);
		// The task then holds the pinned grid, and enabled is forced on because validateParameters
		// and expandModeling skip a disabled space.
		target.seasonal_loess_timeseries = rpmp.seasonal_loess_timeseries_grid;
		target.seasonal_loess_timeseries.enabled = true;
	}

	@Override
	public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
		// Assigns the very space object used for training, so setting enabled here also sets it on
		// usedToTrain's grid.
		target.seasonal_loess_timeseries = usedToTrain.seasonal_loess_timeseries_grid;
		target.seasonal_loess_timeseries.enabled = true;
	}

	@Override
	public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
		// Always true for this algorithm, whatever rpmp holds.
		return true;
	}

    @Override
	protected int getGridLength(PredictionModelingParams.HyperparametersSpace space) {
		PredictionModelingParams.SeasonalLoessSpace seasonLoessSpace = (PredictionModelingParams.SeasonalLoessSpace)space;
        // Product of the lengths of every searched dimension: 2 periods, 3 seasonal lengths, 2
        // choices for each degree and 1 value for each jump give 2 * 3 * 2 * 2 * 2 = 48, and any
        // empty dimension gives 0.
        int gridLength = seasonLoessSpace.period.getLength() * seasonLoessSpace.seasonal.getLength() *
				seasonLoessSpace.seasonal_deg.getLength() * seasonLoessSpace.trend_deg.getLength() * seasonLoessSpace.low_pass_deg.getLength()
				* seasonLoessSpace.seasonal_jump.getLength() * seasonLoessSpace.trend_jump.getLength() * seasonLoessSpace.low_pass_jump.getLength();
		// Trend and low pass multiply in only when not automatic; with auto_trend off and 2 trend
		// lengths, the 48 above becomes 96.
		if(!seasonLoessSpace.auto_trend){ gridLength *= seasonLoessSpace.trend.getLength(); }
		if(!seasonLoessSpace.auto_low_pass){ gridLength *= seasonLoessSpace.low_pass.getLength(); }
        return gridLength;
    }

    @Override
    public PredictionModelingParams.GridSearchParams.Strategy getMaximumSupportedSearchStrategy(){
		// Declares RANDOM as the highest search strategy this algorithm supports.
		return PredictionModelingParams.GridSearchParams.Strategy.RANDOM;
	}
}
