/*
 * Describes, validates and expands the hyperparameter space of the Torch DeepAR forecasting
 * algorithm for the prediction modeling pipeline. validateParameters checks a user-edited space.
 * expandModeling wraps an enabled space into one ModelingSet carrying its grid size and estimated
 * number of trainings. The two describe methods show the searched ranges before training and the
 * picked values after it. After a search, regridifyToPreTrain pins each searched dimension to its
 * optimized value in a copy of the training params, and regridifyToMLTask writes that copy back
 * into the task. Context length only counts when full_context is false.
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

public class GluonTSTorchDeepARMeta extends PyMemoryAlgorithmMeta {

    @Override
    public String generateName(PreTrainPredictionModelingParams usedToTrain) {
        // The display name is fixed and does not change with the parameters, unlike the KNN name,
        // which says whether a grid is searched.
        return "DeepAR - Torch";
    }

    /**
     * Each dimension is added as a multi-value entry so that every candidate value is shown. The
     * grid length comes from getSearchSize, given the grid-search settings and this space.
     */
    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        PredictionModelingParams.GluonTSTorchDeepARSpace space = rpmp.gluonts_torch_deepar_timeseries_grid;
        ModelTrainInfo.PreSearchDescription description = new ModelTrainInfo.PreSearchDescription(rpmp)
                .withGridLength(getSearchSize(rpmp.grid_search_params, space))
                .withMVParam("Learning rate", space.learning_rate)
                .withMVParam("Output distribution", space.distr_output)
                .withMVParam("Nb. RNN layers", space.num_layers)
                .withMVParam("Nb. cells per layer", space.num_cells)
                .withMVParam("Weight decay", space.weight_decay)
                .withMVParam("Dropout rate", space.dropout_rate);
        // Context length is a searched dimension only when the model does not use the full
        // context. The same condition decides whether it is validated and whether it enters
        // getGridLength.
        if (!space.full_context) {
            description = description.withMVParam("Context length", space.context_length);
        }
        return description;
    }

    /**
     * Reads the picked values from the post-train params and adds the epoch count, which is not
     * part of the searched space. The pre-train space is read only for its full_context flag.
     */
    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        PredictionModelingParams.GluonTSTorchDeepARSpace space = before.gluonts_torch_deepar_timeseries_grid;
        PostTrainPredictionModelingParams.GluonTSTorchDeepARParams params = after.gluonts_torch_deepar_timeseries_params;
        ModelTrainInfo.PostSearchDescription description = new ModelTrainInfo.PostSearchDescription()
                .withSVParam("Learning rate", params.learning_rate)
                .withSVParam("Output distribution", params.distr_output)
                .withSVParam("Nb. RNN layers", params.num_layers)
                .withSVParam("Nb. cells per layer", params.num_cells)
                .withSVParam("Dropout rate", params.dropout_rate)
                .withSVParam("Weight decay", params.weight_decay)
                .withSVParam("Epochs", params.epochs);
        if (!space.full_context) {
            description = description.withSVParam("Context length", params.context_length);
        }
        return description;
    }

    /**
     * No check runs when the space is absent or disabled. The list of distributions must be
     * non-empty and patience must be positive. The remaining numerical dimensions go through
     * checkNumericalDimension.
     */
    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        PredictionModelingParams.GluonTSTorchDeepARSpace space = pmp.gluonts_torch_deepar_timeseries;
        if (space == null || !space.enabled) return;
        checks.checkPositive(space.distr_output.getLength(), "At least one output distribution must be selected (DeepAR)");
        checks.checkPositive(space.patience, "Patience must be positive (DeepAR)");
        if (!space.full_context) {
            checks.checkNumericalDimension(space.context_length, "Context length (DeepAR)");
        }
        checks.checkNumericalDimension(space.learning_rate, "Learning rate (DeepAR)");
        checks.checkNumericalDimension(space.num_layers, "Number of RNN layers (DeepAR)");
        checks.checkNumericalDimension(space.num_cells, "Number of RNN cells for each layer (DeepAR)");
        checks.checkNumericalDimension(space.dropout_rate, "Dropout regularization parameter (DeepAR)");
        checks.checkNumericalDimension(space.weight_decay, "Weight Decay (DeepAR)");
    }

    /**
     * Returns an empty list for an absent or disabled space. Otherwise it returns exactly one
     * ModelingSet, whose pre-train params hold the task's own space object as their grid.
     */
    @Override
    public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        PredictionModelingParams.GluonTSTorchDeepARSpace space = pmp.gluonts_torch_deepar_timeseries;
        if (space == null || !space.enabled) return Collections.emptyList();
        PreTrainPredictionModelingParams preTrainParams = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.GLUONTS_TORCH_DEEPAR, pmp);
        preTrainParams.gluonts_torch_deepar_timeseries_grid = space;
        preTrainParams.gridLength = getSearchSize(preTrainParams.grid_search_params, space);
        WorkSet.ModelingSet modelingSet = new WorkSet.ModelingSet(preTrainParams);
        // estimatedTrains is set only for a real search: one training per grid point and fold,
        // plus one. For example, a grid of 12 with 3 folds gives 12 * 3 + 1 = 37. A grid of 1
        // keeps whatever value the ModelingSet constructor set.
        if (preTrainParams.gridLength > 1) {
            modelingSet.estimatedTrains = preTrainParams.gridLength * gsFolds + 1; // Dont forget the full train at end
        }
        return Collections.singletonList(modelingSet);
    }

    /**
     * Works on the copy returned by getCopyWithGridStrategy. It pins each searched numerical
     * dimension to its optimized value, so the returned space describes a single grid point.
     */
    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PostTrainPredictionModelingParams.GluonTSTorchDeepARParams optimizedParameters = optimized.gluonts_torch_deepar_timeseries_params;
        PreTrainPredictionModelingParams preTrainParams = getCopyWithGridStrategy(usedToTrain);
        PredictionModelingParams.GluonTSTorchDeepARSpace space = preTrainParams.gluonts_torch_deepar_timeseries_grid;
        if (!preTrainParams.gluonts_torch_deepar_timeseries_grid.full_context) {
            space.context_length.setToSingleValueGrid(optimizedParameters.context_length);
        }
        space.learning_rate.setToSingleValueGrid(optimizedParameters.learning_rate);
        // The output distribution is not pinned in place. It is rebuilt through
        // CategoricalHyperparameterDimension.create from the optimized choice and the two
        // distribution names.
        space.distr_output = CategoricalHyperparameterDimension.create(
                optimizedParameters.distr_output,
                "StudentTOutput", "NegativeBinomialOutput");
        space.num_layers.setToSingleValueGrid(optimizedParameters.num_layers);
        space.num_cells.setToSingleValueGrid(optimizedParameters.num_cells);
        space.dropout_rate.setToSingleValueGrid(optimizedParameters.dropout_rate);
        space.weight_decay.setToSingleValueGrid(optimizedParameters.weight_decay);
        return preTrainParams;
    }

    /**
     * Replaces the task's DeepAR space with the pinned space and enables it, so that later runs of
     * the task start from the optimized configuration.
     */
    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams preTrainParams = regridifyToPreTrain(optimized, usedToTrain);
        target.gluonts_torch_deepar_timeseries = preTrainParams.gluonts_torch_deepar_timeseries_grid;
        target.gluonts_torch_deepar_timeseries.enabled = true;
    }

    /**
     * After this assignment the task shares the grid object of usedToTrain. Setting enabled below
     * therefore changes that grid as well.
     */
    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        target.gluonts_torch_deepar_timeseries = usedToTrain.gluonts_torch_deepar_timeseries_grid;
        target.gluonts_torch_deepar_timeseries.enabled = true;
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams usedToTrain) {
        return true;
    }

    /**
     * The grid length is the product of the value counts of the searched dimensions. For example,
     * 3 learning rates, 2 distributions and 2 layer counts, with all other dimensions
     * single-valued, give 12. Two context lengths double that to 24 when full_context is false.
     * Any dimension with zero values makes the product 0.
     */
    @Override
    protected int getGridLength(PredictionModelingParams.HyperparametersSpace space) {
        PredictionModelingParams.GluonTSTorchDeepARSpace gluonTSTorchDeepARSpace = (PredictionModelingParams.GluonTSTorchDeepARSpace) space;
        int gridLength =
                gluonTSTorchDeepARSpace.learning_rate.getLength() *
                        gluonTSTorchDeepARSpace.distr_output.getLength() *
                        gluonTSTorchDeepARSpace.num_layers.getLength() *
                        gluonTSTorchDeepARSpace.num_cells.getLength() *
                        gluonTSTorchDeepARSpace.dropout_rate.getLength() *
                        gluonTSTorchDeepARSpace.weight_decay.getLength();
        if (!gluonTSTorchDeepARSpace.full_context) {
            gridLength *= gluonTSTorchDeepARSpace.context_length.getLength();
        }
        return gridLength;
    }

}
