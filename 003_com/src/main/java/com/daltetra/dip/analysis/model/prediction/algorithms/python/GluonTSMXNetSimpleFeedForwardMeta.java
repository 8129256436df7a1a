/*
 * Describes, validates and expands the search space of the simple feed-forward forecaster, and
 * maps the result of a search back into parameters. expandModeling wraps the task's enabled space
 * in one ModelingSet, using that same object as the pre-train grid. The two description methods
 * later read that grid and the optimized values. regridifyToPreTrain narrows the grid to the
 * optimized values, and regridifyToMLTask or refreshMLTask write a grid back into the task and
 * enable it. Context length takes part in each of these steps only when full_context is false.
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

public class GluonTSMXNetSimpleFeedForwardMeta extends PyMemoryAlgorithmMeta {
    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        // Fixed display name; the params are not read.
        return "Simple Feed Forward - MXNet";
    }

    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        PredictionModelingParams.GluonTSMXNetSimpleFeedForwardSpace space = rpmp.gluonts_simple_feed_forward_timeseries_grid;
        // Each searched dimension is listed with all its candidate values, next to the grid length
        // from getSearchSize. Hidden layer sizes go through withSVParam rather than withMVParam,
        // which matches getGridLength: it does not multiply by that dimension.
        ModelTrainInfo.PreSearchDescription description = new ModelTrainInfo.PreSearchDescription(rpmp)
                .withGridLength(this.getSearchSize(rpmp.grid_search_params, space))
                .withMVParam("Learning rate", space.learning_rate)
                .withMVParam("Output distribution", space.distr_output)
                .withMVParam("Batch normalization", space.batch_normalization)
                .withMVParam("Mean scaling", space.mean_scaling)
                .withSVParam("Hidden layer sizes", space.num_hidden_dimensions);
        // With full_context set, context length is neither searched nor counted in the grid, so it
        // is left out of the description.
        if (!space.full_context) {
            description = description.withMVParam("Context length", space.context_length);
        }
        return description;
    }

    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        PredictionModelingParams.GluonTSMXNetSimpleFeedForwardSpace space = before.gluonts_simple_feed_forward_timeseries_grid;
        PostTrainPredictionModelingParams.GluonTSMXNetSimpleFeedForwardParams params = after.gluonts_simple_feedforward_timeseries_params;
        // Reports the single value picked for each parameter, plus the epoch count, which has no
        // counterpart in the pre-train description.
        ModelTrainInfo.PostSearchDescription description = new ModelTrainInfo.PostSearchDescription()
                .withSVParam("Learning rate", params.learning_rate)
                .withSVParam("Output distribution", params.distr_output)
                .withSVParam("Batch normalization", params.batch_normalization)
                .withSVParam("Mean scaling", params.mean_scaling)
                .withSVParam("Hidden layer sizes", params.num_hidden_dimensions)
                .withSVParam("Epochs", params.epochs);
        // Whether context length appears depends on the pre-train grid's full_context flag, not on
        // the optimized params.
        if (!space.full_context) {
            description = description.withSVParam("Context length", params.context_length);
        }
        return description;
    }

    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        PredictionModelingParams.GluonTSMXNetSimpleFeedForwardSpace space = pmp.gluonts_simple_feed_forward_timeseries;
        // A missing or disabled space is not an error; nothing is checked. Categorical dimensions
        // need at least one option selected, while numerical ones go through
        // checkNumericalDimension.
        if (space == null || !space.enabled) return;
        checks.checkPositive(space.distr_output.getLength(), "At least one output distribution must be selected (Simple Feed Forward)");
        checks.checkPositive(space.batch_normalization.getLength(), "At least one batch normalization option must be selected (Simple Feed Forward)");
        checks.checkPositive(space.mean_scaling.getLength(), "At least one mean scaling option must be selected (Simple Feed Forward)");
        checks.checkNumericalDimension(space.learning_rate, "Learning rate (Simple Feed Forward)");
        if (!space.full_context) {
            checks.checkNumericalDimension(space.context_length, "Context length (Simple Feed Forward)");
        }

    }

    @Override
    public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        PredictionModelingParams.GluonTSMXNetSimpleFeedForwardSpace space = pmp.gluonts_simple_feed_forward_timeseries;
        // Returns an empty list when the space is absent or disabled, and otherwise exactly one
        // ModelingSet.
        if (space == null || !space.enabled) return Collections.emptyList();

        PreTrainPredictionModelingParams preTrainParams = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.GLUONTS_SIMPLE_FEEDFORWARD, pmp);
        // The task's space object itself becomes the grid, so a later change made through either
        // reference is seen through both.
        preTrainParams.gluonts_simple_feed_forward_timeseries_grid = space;
        preTrainParams.gridLength = this.getSearchSize(preTrainParams.grid_search_params, space);

        WorkSet.ModelingSet modelingSet = new WorkSet.ModelingSet(preTrainParams);
        // Only a real search gets an estimate: gridLength times folds plus one extra train. For
        // example, a grid of 12 with 3 folds gives 37. A grid of 1 leaves the ModelingSet's
        // default in place.
        if (preTrainParams.gridLength > 1) {
            modelingSet.estimatedTrains = preTrainParams.gridLength * gsFolds + 1;
        }
        return Collections.singletonList(modelingSet);
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PostTrainPredictionModelingParams.GluonTSMXNetSimpleFeedForwardParams optimizedParameters = optimized.gluonts_simple_feedforward_timeseries_params;
        // Starts from the params returned by getCopyWithGridStrategy and overwrites the searched
        // dimensions on their grid with the optimized values.
        PreTrainPredictionModelingParams preTrainParams = getCopyWithGridStrategy(usedToTrain);
        PredictionModelingParams.GluonTSMXNetSimpleFeedForwardSpace space = preTrainParams.gluonts_simple_feed_forward_timeseries_grid;

        // Context length is only reset when it was searched; under full_context it stays as
        // received.
        if (!preTrainParams.gluonts_simple_feed_forward_timeseries_grid.full_context)
            space.context_length.setToSingleValueGrid(optimizedParameters.context_length);
        space.learning_rate.setToSingleValueGrid(optimizedParameters.learning_rate);
        // Categorical dimensions are rebuilt from the optimized choice and the full list of
        // allowed options; boolean options are handled as the strings "true" and "false".
        space.distr_output = CategoricalHyperparameterDimension.create(optimizedParameters.distr_output, "StudentTOutput", "GaussianOutput", "NegativeBinomialOutput");
        space.batch_normalization = CategoricalHyperparameterDimension.create(optimizedParameters.batch_normalization, "true", "false");
        space.mean_scaling = CategoricalHyperparameterDimension.create(optimizedParameters.mean_scaling, "true", "false");

        return preTrainParams;
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        // Reuses regridifyToPreTrain and installs its narrowed grid as the task's space, enabled
        // so that expandModeling and validateParameters no longer skip it.
        PreTrainPredictionModelingParams preTrainParams = regridifyToPreTrain(optimized, usedToTrain);
        target.gluonts_simple_feed_forward_timeseries = preTrainParams.gluonts_simple_feed_forward_timeseries_grid;
        target.gluonts_simple_feed_forward_timeseries.enabled = true;
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        // Puts back the exact grid used for training, not a narrowed one. Because it is the same
        // object, setting enabled here also sets it on usedToTrain's grid.
        target.gluonts_simple_feed_forward_timeseries = usedToTrain.gluonts_simple_feed_forward_timeseries_grid;
        target.gluonts_simple_feed_forward_timeseries.enabled = true;
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        // True for this algorithm whatever the params.
        return true;
    }

    @Override
    protected int getGridLength(PredictionModelingParams.HyperparametersSpace space) {
        // The cast fails with a ClassCastException for any other space type.
        PredictionModelingParams.GluonTSMXNetSimpleFeedForwardSpace gluonTSMXNetSimpleFeedForwardSpace = (PredictionModelingParams.GluonTSMXNetSimpleFeedForwardSpace) space;
        // Grid size is the product of the option counts of the searched dimensions. For example, 2
        // batch normalization options × 3 distributions × 2 scaling options × 4 learning rates =
        // 48.
        int gridLength = gluonTSMXNetSimpleFeedForwardSpace.batch_normalization.getLength()
                * gluonTSMXNetSimpleFeedForwardSpace.distr_output.getLength()
                * gluonTSMXNetSimpleFeedForwardSpace.mean_scaling.getLength()
                * gluonTSMXNetSimpleFeedForwardSpace.learning_rate.getLength();
        // Adds the context length options when they are searched: with 3 of them the 48 above
        // becomes 144.
        if (!gluonTSMXNetSimpleFeedForwardSpace.full_context) {
            gridLength = gridLength * gluonTSMXNetSimpleFeedForwardSpace.context_length.getLength();
        }
        return gridLength;
    }
}
