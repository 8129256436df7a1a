/*
 * Describes, validates and expands the hyperparameter space of the Torch simple feed-forward
 * forecasting algorithm for the prediction modeling pipeline. Validation checks a user-edited
 * space. expandModeling turns an enabled space into one ModelingSet with its grid size and
 * estimated trainings. The describe methods show the searched ranges before training and the
 * chosen values after it. After a search, regridifyToPreTrain pins learning rate, weight decay and
 * context length and rebuilds the two categorical dimensions from the optimized values. Context
 * length counts only when full_context is false.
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

public class GluonTSTorchSimpleFeedForwardMeta extends PyMemoryAlgorithmMeta {

    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        // The display name is fixed whatever the parameters are.
        return "Simple Feed Forward - Torch";
    }

    /**
     * Learning rate, distribution, batch normalization and weight decay are listed with all their
     * candidate values. Hidden layer sizes appear as a single entry, because they do not enter the
     * grid length computed in getGridLength.
     */
    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        PredictionModelingParams.GluonTSTorchSimpleFeedForwardSpace space = rpmp.gluonts_torch_simple_feed_forward_timeseries_grid;
        ModelTrainInfo.PreSearchDescription description = new ModelTrainInfo.PreSearchDescription(rpmp)
                .withGridLength(getSearchSize(rpmp.grid_search_params, space))
                .withMVParam("Learning rate", space.learning_rate)
                .withMVParam("Output distribution", space.distr_output)
                .withMVParam("Batch normalization", space.batch_normalization)
                .withMVParam("Weight decay", space.weight_decay)
                .withSVParam("Hidden layer sizes", space.num_hidden_dimensions);
        // Context length is searched only when the full context is not used, matching the same
        // test in validation and in getGridLength.
        if (!space.full_context) {
            description = description.withMVParam("Context length", space.context_length);
        }
        return description;
    }

    /**
     * Picked values come from the post-train params, plus the number of epochs. The pre-train
     * space is read only to decide whether context length was searched.
     */
    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        PredictionModelingParams.GluonTSTorchSimpleFeedForwardSpace space = before.gluonts_torch_simple_feed_forward_timeseries_grid;
        PostTrainPredictionModelingParams.GluonTSTorchSimpleFeedForwardParams params = after.gluonts_torch_simple_feedforward_timeseries_params;
        ModelTrainInfo.PostSearchDescription description = new ModelTrainInfo.PostSearchDescription()
                .withSVParam("Learning rate", params.learning_rate)
                .withSVParam("Output distribution", params.distr_output)
                .withSVParam("Batch normalization", params.batch_normalization)
                .withSVParam("Weight decay", params.weight_decay)
                .withSVParam("Hidden layer sizes", params.num_hidden_dimensions)
                .withSVParam("Epochs", params.epochs);
        if (!space.full_context) {
            description = description.withSVParam("Context length", params.context_length);
        }
        return description;
    }

    /**
     * Nothing is checked for an absent or disabled space. Both categorical lists must hold at
     * least one option.
     */
    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        PredictionModelingParams.GluonTSTorchSimpleFeedForwardSpace space = pmp.gluonts_torch_simple_feed_forward_timeseries;
        if (space == null || !space.enabled) return;
        checks.checkPositive(space.distr_output.getLength(), "At least one output distribution must be selected (Simple Feed Forward)");
        checks.checkPositive(space.batch_normalization.getLength(), "At least one batch normalization option must be selected (Simple Feed Forward)");
        // Learning rate and weight decay are always validated as numerical dimensions. Context
        // length is validated only when it is searched.
        checks.checkNumericalDimension(space.learning_rate, "Learning rate (Simple Feed Forward)");
        checks.checkNumericalDimension(space.weight_decay, "Weight Decay (Simple Feed Forward)");
        if (!space.full_context) {
            checks.checkNumericalDimension(space.context_length, "Context length (Simple Feed Forward)");
        }
    }

    /**
     * An absent or disabled space yields an empty list. An enabled one yields exactly one
     * ModelingSet, whose pre-train params reference the task's own space as their grid.
     */
    @Override
    public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        PredictionModelingParams.GluonTSTorchSimpleFeedForwardSpace space = pmp.gluonts_torch_simple_feed_forward_timeseries;
        if (space == null || !space.enabled) return Collections.emptyList();
        PreTrainPredictionModelingParams preTrainParams = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.GLUONTS_TORCH_SIMPLE_FEEDFORWARD, pmp);
        preTrainParams.gluonts_torch_simple_feed_forward_timeseries_grid = space;
        preTrainParams.gridLength = getSearchSize(preTrainParams.grid_search_params, space);
        WorkSet.ModelingSet modelingSet = new WorkSet.ModelingSet(preTrainParams);
        // Only a grid larger than one sets estimatedTrains, as grid points times folds plus one.
        // For example, a grid of 8 with 5 folds gives 41. Otherwise the constructor's value stays.
        if (preTrainParams.gridLength > 1) {
            modelingSet.estimatedTrains = preTrainParams.gridLength * gsFolds + 1; // Dont forget the full train at end
        }
        return Collections.singletonList(modelingSet);
    }

    /**
     * Starts from the copy returned by getCopyWithGridStrategy, so the params used to train are
     * left unchanged. Numerical dimensions are pinned to their optimized values, giving a
     * one-point grid.
     */
    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PostTrainPredictionModelingParams.GluonTSTorchSimpleFeedForwardParams optimizedParameters = optimized.gluonts_torch_simple_feedforward_timeseries_params;
        PreTrainPredictionModelingParams preTrainParams = getCopyWithGridStrategy(usedToTrain);
        PredictionModelingParams.GluonTSTorchSimpleFeedForwardSpace space = preTrainParams.gluonts_torch_simple_feed_forward_timeseries_grid;
        if (!preTrainParams.gluonts_torch_simple_feed_forward_timeseries_grid.full_context) {
            space.context_length.setToSingleValueGrid(optimizedParameters.context_length);
        }
        space.learning_rate.setToSingleValueGrid(optimizedParameters.learning_rate);
        space.weight_decay.setToSingleValueGrid(optimizedParameters.weight_decay);
        // Categorical dimensions are rebuilt through CategoricalHyperparameterDimension.create
        // from the optimized choice and the option names, instead of being pinned in place.
        space.distr_output = CategoricalHyperparameterDimension.create(
                optimizedParameters.distr_output,
                "StudentTOutput", "NegativeBinomialOutput");
        space.batch_normalization = CategoricalHyperparameterDimension.create(
                optimizedParameters.batch_normalization,
                "true", "false");
        return preTrainParams;
    }

    /**
     * Puts the pinned space into the task and enables it, so that the task now holds the optimized
     * configuration.
     */
    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams preTrainParams = regridifyToPreTrain(optimized, usedToTrain);
        target.gluonts_torch_simple_feed_forward_timeseries = preTrainParams.gluonts_torch_simple_feed_forward_timeseries_grid;
        target.gluonts_torch_simple_feed_forward_timeseries.enabled = true;
    }

    /**
     * The task takes the very grid object of usedToTrain, so enabling it below also marks that
     * grid enabled.
     */
    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        target.gluonts_torch_simple_feed_forward_timeseries = usedToTrain.gluonts_torch_simple_feed_forward_timeseries_grid;
        target.gluonts_torch_simple_feed_forward_timeseries.enabled = true;
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams usedToTrain) {
        return true;
    }

    /**
     * Multiplies the value counts of batch normalization, distribution, learning rate and weight
     * decay. For example, 2 * 2 * 3 * 1 = 12. The product is multiplied by the context length
     * count when that dimension is searched. Hidden layer sizes do not take part.
     */
    @Override
    protected int getGridLength(PredictionModelingParams.HyperparametersSpace space) {
        PredictionModelingParams.GluonTSTorchSimpleFeedForwardSpace gluonTSTorchSimpleFeedForwardSpace = (PredictionModelingParams.GluonTSTorchSimpleFeedForwardSpace) space;
        int gridLength =
                gluonTSTorchSimpleFeedForwardSpace.batch_normalization.getLength() *
                        gluonTSTorchSimpleFeedForwardSpace.distr_output.getLength() *
                        gluonTSTorchSimpleFeedForwardSpace.learning_rate.getLength() *
                        gluonTSTorchSimpleFeedForwardSpace.weight_decay.getLength();
        if (!gluonTSTorchSimpleFeedForwardSpace.full_context) {
            gridLength *= gluonTSTorchSimpleFeedForwardSpace.context_length.getLength();
        }
        return gridLength;
    }

}
