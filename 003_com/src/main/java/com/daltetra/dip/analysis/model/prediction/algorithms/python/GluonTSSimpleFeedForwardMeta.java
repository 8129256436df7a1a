/*
 * Describes, validates and expands the Simple Feed Forward time-series algorithm for the
 * prediction search, working from one hyperparameter space object held in the params.
 * validateParameters and expandModeling read that space from PredictionModelingParams and do
 * nothing when it is null or disabled; expandModeling wraps it into a single
 * PreTrainPredictionModelingParams with its search size. After training, the description methods
 * report the searched and chosen values, and the regridify methods pin the space to the chosen
 * values so it can be written back into the task. Context length takes part in checks,
 * descriptions, grid size and regridifying only when full_context is false.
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

public class GluonTSSimpleFeedForwardMeta extends PyMemoryAlgorithmMeta {
    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "Simple Feed Forward";
    }

    /**
     * Lists the searched dimensions as multi-valued. Hidden layer sizes are shown as a single
     * value because they are not one of the dimensions multiplied in getGridLength.
     */
    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        final PredictionModelingParams.GluonTSSimpleFeedForwardSpace space = rpmp.gluonts_simple_feed_forward_timeseries_grid;

        ModelTrainInfo.PreSearchDescription prs = new ModelTrainInfo.PreSearchDescription(rpmp).withGridLength(getSearchSize(rpmp.grid_search_params, space))
            .withMVParam("Learning rate", space.learning_rate)
            .withMVParam("Output distribution", space.distr_output)
            .withMVParam("Batch normalization", space.batch_normalization)
            .withMVParam("Mean scaling", space.mean_scaling)
            .withSVParam("Hidden layer sizes", space.num_hidden_dimensions);

        if (!space.full_context) {
            prs = prs.withMVParam("Context length", space.context_length);
        }
        return prs;
    }

    /**
     * Reads full_context from the pre-train grid, not from the trained params, so context length
     * is reported only when it was part of the search.
     */
    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription psb, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        final PredictionModelingParams.GluonTSSimpleFeedForwardSpace space = before.gluonts_simple_feed_forward_timeseries_grid;
        final PostTrainPredictionModelingParams.GluonTSSimpleFeedForwardParams params = after.gluonts_simple_feedforward_timeseries_params;

        ModelTrainInfo.PostSearchDescription ps = new ModelTrainInfo.PostSearchDescription()
            .withSVParam("Learning rate", params.learning_rate)
            .withSVParam("Output distribution", params.distr_output)
            .withSVParam("Batch normalization", params.batch_normalization)
            .withSVParam("Mean scaling", params.mean_scaling)
            .withSVParam("Hidden layer sizes", params.num_hidden_dimensions)
            .withSVParam("Epochs", params.epochs);

        if (!space.full_context) {
            // Context length is widened to long before being shown; the other chosen values are
            // passed unchanged.
            ps = ps.withSVParam("Context length", (long)params.context_length);
        }
        return ps;
    }

    /**
     * Returns without checking anything, the GPU rule included, when the space is absent or
     * disabled. Each categorical dimension needs at least one selected option, and learning rate
     * and context length go through the numerical dimension check.
     */
    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask.TabularPredictionMLTask mlTask, PredictionParameterChecks checks) {
        final PredictionModelingParams.GluonTSSimpleFeedForwardSpace space = pmp.gluonts_simple_feed_forward_timeseries;
        if (space == null || !space.enabled) {
            return;
        }
        checks.checkPositive(space.distr_output.getLength(), "At least one output distribution must be selected (Simple Feed Forward)");
        checks.checkPositive(space.batch_normalization.getLength(), "At least one batch normalization option must be selected (Simple Feed Forward)");
        checks.checkPositive(space.mean_scaling.getLength(), "At least one mean scaling option must be selected (Simple Feed Forward)");
        checks.checkNumericalDimension(space.learning_rate, "Learning rate (Simple Feed Forward)");
        if (!space.full_context) {
            checks.checkNumericalDimension(space.context_length, "Context length (Simple Feed Forward)");
        }
        // Passes whenever GPU use is off. With GPU use on, the list must hold exactly one entry,
        // so both zero and two GPUs fail.
        ErrorContext.check(!(pmp.gluonts_gpu_params.useGPU && pmp.gluonts_gpu_params.gpuList.size() != 1), "GluonTS can only use one GPU");
    }

    /**
     * Yields either no modeling set or exactly one.
     */
    @Override
    public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask.TabularPredictionMLTask mlTask, int gsFolds) {
        final PredictionModelingParams.GluonTSSimpleFeedForwardSpace space = pmp.gluonts_simple_feed_forward_timeseries;
        if (space == null || !space.enabled) {
            return Collections.emptyList();
        }
        PreTrainPredictionModelingParams rsssmp = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.GLUONTS_SIMPLE_FEEDFORWARD, pmp);
        rsssmp.gluonts_simple_feed_forward_timeseries_grid = space;
        // The search size is computed from the grid search params together with the space just
        // attached.
        rsssmp.gridLength = getSearchSize(rsssmp.grid_search_params, space);
        rsssmp.gluonts_gpu_params = pmp.gluonts_gpu_params;
        WorkSet.ModelingSet ret = new WorkSet.ModelingSet(rsssmp);
        // For a single grid point the estimate keeps the ModelingSet default. Otherwise each point
        // is trained once per fold plus one more train: 6 points and 3 folds give 6 × 3 + 1 = 19.
        if (rsssmp.gridLength > 1) {
            ret.estimatedTrains = rsssmp.gridLength * gsFolds + 1;
        }
        return Collections.singletonList(ret);
    }

    /**
     * Edits the grid held by the copy from getCopyWithGridStrategy, pinning each searched
     * dimension to the value in the trained params. Hidden layer sizes are left as they were in
     * that grid.
     */
    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optim, PreTrainPredictionModelingParams before) {
        final PostTrainPredictionModelingParams.GluonTSSimpleFeedForwardParams pa = optim.gluonts_simple_feedforward_timeseries_params;

        final PreTrainPredictionModelingParams mrcmp = getCopyWithGridStrategy(before);

        final PredictionModelingParams.GluonTSSimpleFeedForwardSpace space = mrcmp.gluonts_simple_feed_forward_timeseries_grid;

        if (!mrcmp.gluonts_simple_feed_forward_timeseries_grid.full_context) {
            space.context_length.setToSingleValueGrid(pa.context_length);
        }
        space.learning_rate.setToSingleValueGrid(pa.learning_rate);
        // Categorical dimensions are rebuilt from the chosen value plus the full list of option
        // names rather than pinned in place. Batch normalization and mean scaling use the strings
        // "true" and "false".
        space.distr_output = CategoricalHyperparameterDimension.create(pa.distr_output, "StudentTOutput", "GaussianOutput", "NegativeBinomialOutput");
        space.batch_normalization = CategoricalHyperparameterDimension.create(pa.batch_normalization, "true", "false");
        space.mean_scaling = CategoricalHyperparameterDimension.create(pa.mean_scaling, "true", "false");
        return mrcmp;
    }

    /**
     * Sets target's space to the same object the regridified copy holds, so marking it enabled
     * also marks that copy's grid.
     */
    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optim, PreTrainPredictionModelingParams before) {
        PreTrainPredictionModelingParams mrcmp = regridifyToPreTrain(optim, before);
        target.gluonts_simple_feed_forward_timeseries = mrcmp.gluonts_simple_feed_forward_timeseries_grid;
        target.gluonts_simple_feed_forward_timeseries.enabled = true;
        target.gluonts_gpu_params = mrcmp.gluonts_gpu_params;
    }

    /**
     * As in regridifyToMLTask, pmp and optim end up referring to one space object, and enabled is
     * forced to true on it.
     */
    @Override
    public void refreshMLTask(PredictionModelingParams pmp, PreTrainPredictionModelingParams optim) {
        pmp.gluonts_simple_feed_forward_timeseries = optim.gluonts_simple_feed_forward_timeseries_grid;
        pmp.gluonts_simple_feed_forward_timeseries.enabled = true;
        pmp.gluonts_gpu_params = optim.gluonts_gpu_params;
    }

    /**
     * Reports probabilities for every configuration without looking at the params.
     */
    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams mlPrams) {
        return true;
    }

    /**
     * The cast throws ClassCastException for any other space type. The size is the product of the
     * dimension lengths: 2 batch normalization options × 3 distributions × 2 mean scaling options
     * × 4 learning rates give 48, and 144 with three context lengths when full_context is false.
     */
    @Override
    protected int getGridLength(PredictionModelingParams.HyperparametersSpace p) {
        final PredictionModelingParams.GluonTSSimpleFeedForwardSpace ssp = (PredictionModelingParams.GluonTSSimpleFeedForwardSpace)p;
        int gridLength = ssp.batch_normalization.getLength() *
                         ssp.distr_output.getLength() *
                         ssp.mean_scaling.getLength() *
                         ssp.learning_rate.getLength();
        if (!ssp.full_context) {
            gridLength *= ssp.context_length.getLength();
        }
        return gridLength;
    }

}
