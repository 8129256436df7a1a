/*
 * Describes the DeepAR time-series algorithm to the prediction pipeline. It validates the task's
 * hyperparameter space and turns an enabled space into a single modeling set with an estimated
 * training count. It builds readable parameter summaries before and after the search, and writes
 * optimized values back as a grid. The task keeps the space in gluonts_deepar_timeseries, while
 * pre-train params keep it in gluonts_deepar_timeseries_grid; expandModeling stores the task's
 * space under the second name, where the description and regridify methods read it. Grid size is
 * the product of every dimension's length, with context length counted only when full_context is
 * off.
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
import com.daltetra.dip.utils.ErrorContext;

import java.util.Collections;
import java.util.List;

public class GluonTSDeepARMeta extends PyMemoryAlgorithmMeta {
    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "DeepAR";
    }

    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        PredictionModelingParams.GluonTSDeepARSpace space = rpmp.gluonts_deepar_timeseries_grid;
        // Every searched dimension is listed as multi-valued, and the grid length comes from the
        // inherited getSearchSize given this same space and the grid search settings.
        ModelTrainInfo.PreSearchDescription description = new ModelTrainInfo.PreSearchDescription(rpmp)
                .withGridLength(getSearchSize(rpmp.grid_search_params, space))
                .withMVParam("Learning rate", space.learning_rate)
                .withMVParam("Output distribution", space.distr_output)
                .withMVParam("Nb. RNN layers", space.num_layers)
                .withMVParam("Nb. cells per layer", space.num_cells)
                .withMVParam("Cell type", space.cell_type)
                .withMVParam("Dropout cell type", space.dropoutcell_type)
                .withMVParam("Dropout rate", space.dropout_rate)
                .withMVParam("Alpha", space.alpha)
                .withMVParam("Beta", space.beta);
        // Context length is a hyperparameter only when full_context is false, matching the checks
        // in validateParameters and the product in getGridLength.
        if (!space.full_context) {
            description = description.withMVParam("Context length", space.context_length);
        }
        return description;
    }

    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore,
                                                              PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        PredictionModelingParams.GluonTSDeepARSpace space = before.gluonts_deepar_timeseries_grid;
        PostTrainPredictionModelingParams.GluonTSDeepARParams params = after.gluonts_deepar_timeseries_params;
        // Reports the single values picked by training; epochs appears only here, since it is not
        // one of the searched dimensions.
        ModelTrainInfo.PostSearchDescription description = new ModelTrainInfo.PostSearchDescription()
                .withSVParam("Learning rate", params.learning_rate)
                .withSVParam("Output distribution", params.distr_output)
                .withSVParam("Nb. RNN layers", params.num_layers)
                .withSVParam("Nb. cells per layer", params.num_cells)
                .withSVParam("Cell type", params.cell_type)
                .withSVParam("Dropout cell type", params.dropoutcell_type)
                .withSVParam("Dropout rate", params.dropout_rate)
                .withSVParam("Alpha", params.alpha)
                .withSVParam("Beta", params.beta)
                .withSVParam("Epochs", params.epochs);
        // The full_context flag is read from the pre-train space, not from the post-train params,
        // so both descriptions agree on whether context length is shown.
        if (!space.full_context) {
            description = description.withSVParam("Context length", params.context_length);
        }
        return description;
    }

    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask.TabularPredictionMLTask task, PredictionParameterChecks checks) {
        PredictionModelingParams.GluonTSDeepARSpace space = pmp.gluonts_deepar_timeseries;
        // A missing or disabled space skips every check, so a task that does not use DeepAR gets
        // no DeepAR errors.
        if ((space == null) || (!space.enabled)) {
            return;
        }
        // Each categorical dimension needs at least one selected value; an empty one would make
        // the grid length product in getGridLength zero.
        checks.checkPositive(space.distr_output.getLength(), "At least one output distribution must be selected (DeepAR)");
        checks.checkPositive(space.cell_type.getLength(), "At least one cell type must be selected (DeepAR)");
        checks.checkPositive(space.dropoutcell_type.getLength(), "At least one dropout cell type must be selected (DeepAR)");

        if (!space.full_context) {
            checks.checkNumericalDimension(space.context_length, "Context length (DeepAR)");
        }
        checks.checkNumericalDimension(space.learning_rate, "Learning rate (DeepAR)");
        checks.checkNumericalDimension(space.num_layers, "Number of RNN layers (DeepAR)");
        checks.checkNumericalDimension(space.num_cells, "Number of RNN cells for each layer (DeepAR)");
        checks.checkNumericalDimension(space.dropout_rate, "Dropout regularization parameter (DeepAR)");
        checks.checkNumericalDimension(space.alpha, "Scaling coefficient of the activation regularization (DeepAR)");
        checks.checkNumericalDimension(space.beta, "Scaling coefficient of the temporal activation regularization (DeepAR)");

        // Passes whenever GPU use is off, whatever gpuList holds; with GPU on, exactly one entry
        // is required, so both zero and two GPUs fail.
        ErrorContext.check(!pmp.gluonts_gpu_params.useGPU || pmp.gluonts_gpu_params.gpuList.size() == 1, "GluonTS can only use one GPU");
    }

    @Override
    public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask.TabularPredictionMLTask task, int gsFolds) {
        PredictionModelingParams.GluonTSDeepARSpace space = pmp.gluonts_deepar_timeseries;
        if ((space == null) || (!space.enabled)) {
            return Collections.emptyList();
        }

        // The task's space object itself is stored in the pre-train params by reference, together
        // with the task's GPU settings.
        PreTrainPredictionModelingParams preTrainParams = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.GLUONTS_DEEPAR, pmp);
        preTrainParams.gluonts_deepar_timeseries_grid = space;
        preTrainParams.gridLength = getSearchSize(preTrainParams.grid_search_params, space);
        preTrainParams.gluonts_gpu_params = pmp.gluonts_gpu_params;

        WorkSet.ModelingSet modelingSet = new WorkSet.ModelingSet(preTrainParams);
        // Example: a grid of 6 combinations with gsFolds 3 gives 6 * 3 + 1 = 19 trainings; with a
        // grid of 1, estimatedTrains keeps whatever value ModelingSet gives it.
        if (preTrainParams.gridLength > 1) { // only look at estimatedTrain when grid search is activated (>1)
            modelingSet.estimatedTrains = preTrainParams.gridLength * gsFolds + 1; // +1 for retrain on full dataset
        }
        return Collections.singletonList(modelingSet);
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PostTrainPredictionModelingParams.GluonTSDeepARParams optimizedParameters = optimized.gluonts_deepar_timeseries_params;
        // Works on the params returned by getCopyWithGridStrategy, and each searched dimension of
        // that space is replaced by the value training chose.
        PreTrainPredictionModelingParams preTrainParams = getCopyWithGridStrategy(usedToTrain);
        PredictionModelingParams.GluonTSDeepARSpace space = preTrainParams.gluonts_deepar_timeseries_grid;

        // With full_context on, the optimized context_length is ignored, since context length was
        // never searched.
        if (!preTrainParams.gluonts_deepar_timeseries_grid.full_context) {
            space.context_length.setToSingleValueGrid(optimizedParameters.context_length);
        }
        space.learning_rate.setToSingleValueGrid(optimizedParameters.learning_rate);
        // Each categorical dimension is rebuilt from the chosen value plus the full list of
        // options accepted for it, here the three output distributions.
        space.distr_output = CategoricalHyperparameterDimension.create(optimizedParameters.distr_output, "StudentTOutput", "GaussianOutput", "NegativeBinomialOutput");
        space.num_layers.setToSingleValueGrid(optimizedParameters.num_layers);
        space.num_cells.setToSingleValueGrid(optimizedParameters.num_cells);
        space.cell_type = CategoricalHyperparameterDimension.create(optimizedParameters.cell_type,"lstm", "gru");
        space.dropoutcell_type = CategoricalHyperparameterDimension.create(optimizedParameters.dropoutcell_type, "ZoneoutCell", "RNNZoneoutCell", "VariationalDropoutCell", "VariationalZoneoutCell");
        space.dropout_rate.setToSingleValueGrid(optimizedParameters.dropout_rate);
        space.alpha.setToSingleValueGrid(optimizedParameters.alpha);
        space.beta.setToSingleValueGrid(optimizedParameters.beta);

        return preTrainParams;
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        // Reuses regridifyToPreTrain, then hands its space to the task and forces enabled on,
        // because validateParameters and expandModeling skip a disabled space.
        PreTrainPredictionModelingParams preTrainParams = regridifyToPreTrain(optimized, usedToTrain);

        target.gluonts_deepar_timeseries = preTrainParams.gluonts_deepar_timeseries_grid;
        target.gluonts_deepar_timeseries.enabled = true;
        target.gluonts_gpu_params = preTrainParams.gluonts_gpu_params;
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        // Puts back the space that was used for training as it stands, with no optimized values
        // applied; because the object is shared, setting enabled on the next line also changes
        // usedToTrain's space.
        target.gluonts_deepar_timeseries = usedToTrain.gluonts_deepar_timeseries_grid;
        target.gluonts_deepar_timeseries.enabled = true;
        target.gluonts_gpu_params = usedToTrain.gluonts_gpu_params;
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        // Reports probabilities for every parameter set, without looking at rpmp.
        return true;
    }

    @Override
    protected int getGridLength(PredictionModelingParams.HyperparametersSpace space) {
        // The cast throws ClassCastException if a space of another algorithm is passed in.
        PredictionModelingParams.GluonTSDeepARSpace gluonTSDeepARSpace =
                (PredictionModelingParams.GluonTSDeepARSpace) space;
        int gridLength = gluonTSDeepARSpace.learning_rate.getLength() *
                gluonTSDeepARSpace.distr_output.getLength() *
                gluonTSDeepARSpace.num_layers.getLength() *
                gluonTSDeepARSpace.num_cells.getLength() *
                gluonTSDeepARSpace.cell_type.getLength() *
                gluonTSDeepARSpace.dropoutcell_type.getLength() *
                gluonTSDeepARSpace.dropout_rate.getLength() *
                gluonTSDeepARSpace.alpha.getLength() *
                gluonTSDeepARSpace.beta.getLength();
        if (!gluonTSDeepARSpace.full_context) {
            gridLength *= gluonTSDeepARSpace.context_length.getLength();
        }
        return gridLength;
    }
}
