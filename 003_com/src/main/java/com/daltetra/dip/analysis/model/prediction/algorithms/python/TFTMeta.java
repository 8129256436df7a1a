/*
 * Describes, validates and expands the TFT prediction space into one training work unit, and pins
 * it to the trained values after training. The space mixes searched dimensions (learning_rate,
 * context_length, hidden_size_factor, n_rnn_layers, n_head) with scalar settings (max_steps,
 * patience, batch_size, random_state, max_hidden_size, limit_hidden_size). The scalar settings are
 * shown and carried along but never multiplied into the grid size. getGridLength couples n_head
 * and hidden_size_factor: when limit_hidden_size is set, only pairs whose product stays within
 * max_hidden_size count. regridifyToMLTask writes the pinned grid from regridifyToPreTrain back
 * into the task with enabled forced on.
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

public class TFTMeta extends  PyMemoryAlgorithmMeta{
	@Override
	public String generateName(PreTrainPredictionModelingParams usedToTrain) {
        return "TFT";
	}

	@Override
	public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp){
		PredictionModelingParams.TFTSpace space = rpmp.tft_timeseries_grid;

		ModelTrainInfo.PreSearchDescription description = new ModelTrainInfo.PreSearchDescription(rpmp)
				.withGridLength(getSearchSize(rpmp.grid_search_params,space))
				// Numerical dimensions
				.withMVParam("Learning rate", space.learning_rate)
				.withSVParam("Max steps",space.max_steps)
				.withSVParam("Patience steps", space.patience)
				.withSVParam("Batch size",space.batch_size)
				.withSVParam("Random state",space.random_state)
		// Hidden size
				.withMVParam("Hidden size factor",space.hidden_size_factor)
				.withSVParam("Max hidden size",space.max_hidden_size)
				.withSVParam("Limit hidden size",space.limit_hidden_size)
		// Paraemters
				.withMVParam("Context length",space.context_length)
				.withMVParam("Number of LSTM layers",space.n_rnn_layers)
				.withMVParam("Number of attention heads",space.n_head);

		return description;
	}
		
	@Override
	public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore,
                                                                                              PreTrainPredictionModelingParams before,
                                                                                              PostTrainPredictionModelingParams after) {
		PostTrainPredictionModelingParams.TFTParams params = after.tft_params;

		ModelTrainInfo.PostSearchDescription description = new ModelTrainInfo.PostSearchDescription()
				// Numerical dimensions
				.withSVParam("Learning rate",params.learning_rate)
		.withSVParam("Max steps",params.max_steps)
		.withSVParam("Patience steps",params.patience)
		.withSVParam("Batch size",params.batch_size)
		.withSVParam("Random state",params.random_state)
		// Hidden size
		.withSVParam("Hidden size",params.hidden_size)
		.withSVParam("Hidden size factor",params.hidden_size_factor)
		// Paraemters
		.withSVParam("Context length",params.context_length)
		.withSVParam("Number of LSTM layers",params.n_rnn_layers)
		.withSVParam("Number of attention heads",params.n_head);
		
		return description;
	}

	@Override
	public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
		PredictionModelingParams.TFTSpace space = pmp.tft_timeseries;
		if (space == null || !space.enabled) {
			return;
		}
		// max_steps and batch_size are scalars, so they get a positivity check rather than a
		// dimension check.
		checks.checkPositive(space.max_steps, "Maximum steps number must be positive (TFT)");
		checks.checkPositive(space.batch_size, "Batch size must be positive (TFT)");
		// The five searched dimensions each get a dimension check.
		checks.checkNumericalDimension(space.learning_rate, "Learning rate (TFT)");
		checks.checkNumericalDimension(space.context_length, "Context length (TFT)");
		checks.checkNumericalDimension(space.hidden_size_factor, "Hidden size factor (TFT)");
		checks.checkNumericalDimension(space.n_rnn_layers, "Number of RNN layers (TFT)");
		checks.checkNumericalDimension(space.n_head, "Number of attention heads (TFT)");
	}

	@Override
	public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
		PredictionModelingParams.TFTSpace space = pmp.tft_timeseries;
		if (space == null || !space.enabled) {
			return Collections.emptyList();
		}
		PreTrainPredictionModelingParams.Algorithm algorithm = PreTrainPredictionModelingParams.Algorithm.TFT;

		PreTrainPredictionModelingParams rpmp = new PreTrainPredictionModelingParams(algorithm, pmp);
		// Shares the space object with pmp rather than copying it.
		rpmp.tft_timeseries_grid = space;
		rpmp.gridLength = getSearchSize(rpmp.grid_search_params,space);
		WorkSet.ModelingSet modelingSet = new WorkSet.ModelingSet(rpmp);
		// For example, 12 grid points and 4 folds give 12 * 4 + 1 = 49 estimated trains; a
		// one-point grid keeps whatever the ModelingSet constructor set.
		if (rpmp.gridLength > 1) {
			modelingSet.estimatedTrains = rpmp.gridLength * gsFolds + 1;
		}
		return Collections.singletonList(modelingSet);
	}

	@Override
	public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized,
			PreTrainPredictionModelingParams usedToTrain) {
		PostTrainPredictionModelingParams.TFTParams optimizedParameters = optimized.tft_params;
		PreTrainPredictionModelingParams rpmp = getCopyWithGridStrategy(usedToTrain);
		PredictionModelingParams.TFTSpace space = rpmp.tft_timeseries_grid;
		// Each searched dimension is pinned to the value training picked.
		space.learning_rate.setToSingleValueGrid(optimizedParameters.learning_rate);
		space.context_length.setToSingleValueGrid(optimizedParameters.context_length);
        space.hidden_size_factor.setToSingleValueGrid(optimizedParameters.hidden_size_factor);
		space.n_rnn_layers.setToSingleValueGrid(optimizedParameters.n_rnn_layers);
		space.n_head.setToSingleValueGrid(optimizedParameters.n_head);
        // The scalar settings are outside the searched grid and keep the values the copy already
        // carries.
        space.max_steps = rpmp.tft_timeseries_grid.max_steps;
        space.batch_size = rpmp.tft_timeseries_grid.batch_size;
        space.patience = rpmp.tft_timeseries_grid.patience;
        space.max_hidden_size =  rpmp.tft_timeseries_grid.max_hidden_size;
        space.limit_hidden_size =  rpmp.tft_timeseries_grid.limit_hidden_size;


		return rpmp;
	}

	@Override
	public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
		PreTrainPredictionModelingParams rpmp = regridifyToPreTrain(optimized, usedToTrain);
		// enabled is forced on because validateParameters and expandModeling skip a disabled
		// space.
		target.tft_timeseries = rpmp.tft_timeseries_grid;
		target.tft_timeseries.enabled = true;
	}

	@Override
	public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
		// Same object as usedToTrain's grid, so enabled is set there as well.
		target.tft_timeseries = usedToTrain.tft_timeseries_grid;
		target.tft_timeseries.enabled = true;
	}

	@Override
	public boolean hasProbabilities(PreTrainPredictionModelingParams usedToTrain) {
		// Always true, whatever the params hold.
		return true;
	}

	@Override
	protected int getGridLength(PredictionModelingParams.HyperparametersSpace space) {
		PredictionModelingParams.TFTSpace tftSpace = (PredictionModelingParams.TFTSpace)space;
		int validHiddenSizeNumber;
		// With the limit on, only (n_head, hidden_size_factor) pairs whose product is at most
		// max_hidden_size count: n_head {1, 4} and factor {8, 32} with a maximum of 64 give
		// products 8, 32, 32 and 128, so 3 valid pairs; if no pair fits, the grid size is 0.
		if(tftSpace.limit_hidden_size){
			validHiddenSizeNumber = 0;
			for(long n_head:tftSpace.n_head.values){
				for(long hidden_size_factor: tftSpace.hidden_size_factor.values){
					// Both loop variables are long, so the product is taken in long before the
					// comparison.
					if(n_head*hidden_size_factor<=tftSpace.max_hidden_size){
						validHiddenSizeNumber += 1;
					}
				}
			}
		}else{
			// Without the limit every pair counts, so 2 head counts by 2 factors give 4.
			validHiddenSizeNumber = tftSpace.hidden_size_factor.getLength() * tftSpace.n_head.getLength();
		}
        // The valid pair count multiplies the other searched lengths: 3 pairs with 2 learning
        // rates, 1 context length and 2 layer counts give 12.
        int gridLength = validHiddenSizeNumber
				* tftSpace.learning_rate.getLength()
				* tftSpace.context_length.getLength()
				* tftSpace.n_rnn_layers.getLength();
        return gridLength;
    }

}
