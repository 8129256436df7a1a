/*
 * Describes, validates and expands the Transformer time-series algorithm for the prediction
 * search, working from one hyperparameter space object held in the params. validateParameters and
 * expandModeling read the space from PredictionModelingParams and do nothing when it is null or
 * disabled. expandModeling builds one PreTrainPredictionModelingParams, lets
 * checkAndUpdateSearchStrategy act on it, and then sizes the search. After training, the
 * description methods report searched and chosen values, and the regridify methods pin the space
 * to the chosen values and write it back into the task. The search strategy is capped at RANDOM.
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

public class GluonTSTransformerMeta extends PyMemoryAlgorithmMeta {
    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "Transformer";
    }

    /**
     * Every searched dimension is listed as multi-valued. Context length is appended only when
     * full_context is false.
     */
    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        final PredictionModelingParams.GluonTSTransformerSpace space = rpmp.gluonts_transformer_timeseries_grid;

        ModelTrainInfo.PreSearchDescription prs = new ModelTrainInfo.PreSearchDescription(rpmp).withGridLength(getSearchSize(rpmp.grid_search_params, space))
            .withMVParam("Learning rate", space.learning_rate)
            .withMVParam("Output distribution", space.distr_output)
            .withMVParam("Transformer network dimension", space.model_dim)
            .withMVParam("Hidden layer dimension scale", space.inner_ff_dim_scale)
            .withMVParam("Nb. heads in multi-head attention", space.num_heads)
            .withMVParam("Dropout rate", space.dropout_rate);

        if (!space.full_context) {
            prs = prs.withMVParam("Context length", space.context_length);
        }
        return prs;
    }

    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription psb, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        final PredictionModelingParams.GluonTSTransformerSpace space = before.gluonts_transformer_timeseries_grid;
        // Network dimension, dimension scale, head count and context length are cast to long
        // before being shown. Learning rate, dropout rate and epochs are passed unchanged.
        final PostTrainPredictionModelingParams.GluonTSTransformerParams params = after.gluonts_transformer_timeseries_params;

        // Only context length is conditional.
        ModelTrainInfo.PostSearchDescription ps = new ModelTrainInfo.PostSearchDescription()
            .withSVParam("Learning rate", params.learning_rate)
            .withSVParam("Output distribution", params.distr_output)
            .withSVParam("Transformer network dimension", (long)params.model_dim)
            .withSVParam("Hidden layer dimension scale", (long)params.inner_ff_dim_scale)
            .withSVParam("Nb. heads in multi-head attention", (long)params.num_heads)
            .withSVParam("Dropout rate", params.dropout_rate)
            .withSVParam("Epochs", params.epochs);

        if (!space.full_context) {
            ps = ps.withSVParam("Context length", (long)params.context_length);
        }
        return ps;
    }

    /**
     * Returns without checking anything, the GPU rule included, when the space is absent or
     * disabled. Output distribution needs at least one selected option. Every numerical dimension
     * is checked, and context length is checked only when it is searched.
     */
    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask.TabularPredictionMLTask mlTask, PredictionParameterChecks checks) {
        final PredictionModelingParams.GluonTSTransformerSpace space = pmp.gluonts_transformer_timeseries;
        if (space == null || !space.enabled) {
            return;
        }
        checks.checkPositive(space.distr_output.getLength(), "At least one output distribution must be selected (Transformer)");
        if (!space.full_context) {
            checks.checkNumericalDimension(space.context_length, "Context length (Transformer)");
        }
        checks.checkNumericalDimension(space.learning_rate, "Learning rate (Transformer)");
        checks.checkNumericalDimension(space.model_dim, "Dimension of the transformer network (Transformer)");
        checks.checkNumericalDimension(space.inner_ff_dim_scale, "Dimension scale of the inner hidden layer of the transformer's feedforward network (Transformer)");
        checks.checkNumericalDimension(space.num_heads, "Number of heads in the multi-head attention (Transformer)");
        checks.checkNumericalDimension(space.dropout_rate, "Dropout regularization parameter (Transformer)");
        // Passes whenever GPU use is off. With GPU use on, exactly one GPU must be listed.
        ErrorContext.check(!(pmp.gluonts_gpu_params.useGPU && pmp.gluonts_gpu_params.gpuList.size() != 1), "GluonTS can only use one GPU");
    }

    /**
     * Yields either no modeling set or exactly one.
     */
    @Override
    public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask.TabularPredictionMLTask mlTask, int gsFolds) {
        final PredictionModelingParams.GluonTSTransformerSpace space = pmp.gluonts_transformer_timeseries;
        if (space == null || !space.enabled) {
            return Collections.emptyList();
        }
        PreTrainPredictionModelingParams rsssmp = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.GLUONTS_TRANSFORMER, pmp);
        rsssmp.gluonts_transformer_timeseries_grid = space;
        // Runs after the grid is attached and before getSearchSize, so any change it makes to
        // rsssmp is already in place when the size is computed.
        checkAndUpdateSearchStrategy(pmp, rsssmp);
        rsssmp.gridLength = getSearchSize(rsssmp.grid_search_params, space);
        rsssmp.gluonts_gpu_params = pmp.gluonts_gpu_params;
        WorkSet.ModelingSet ret = new WorkSet.ModelingSet(rsssmp);
        // A single-point grid keeps the ModelingSet default estimate. Otherwise it is points ×
        // folds + 1, so 8 points and 5 folds give 41.
        if (rsssmp.gridLength > 1) {
            ret.estimatedTrains = rsssmp.gridLength * gsFolds + 1;
        }
        return Collections.singletonList(ret);
    }

    /**
     * Edits the grid of the copy from getCopyWithGridStrategy, pinning each numerical dimension to
     * its trained value with setToSingleValueGrid. Context length is pinned only when it was
     * searched.
     */
    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optim, PreTrainPredictionModelingParams before) {
        final PostTrainPredictionModelingParams.GluonTSTransformerParams pa = optim.gluonts_transformer_timeseries_params;

        final PreTrainPredictionModelingParams mrcmp = getCopyWithGridStrategy(before);

        final PredictionModelingParams.GluonTSTransformerSpace space = mrcmp.gluonts_transformer_timeseries_grid;

        if (!mrcmp.gluonts_transformer_timeseries_grid.full_context) {
            space.context_length.setToSingleValueGrid(pa.context_length);
        }
        space.learning_rate.setToSingleValueGrid(pa.learning_rate);
        // Output distribution is rebuilt from the chosen value plus the full list of option names
        // rather than pinned in place.
        space.distr_output = CategoricalHyperparameterDimension.create(pa.distr_output, "StudentTOutput", "GaussianOutput", "NegativeBinomialOutput");
        space.model_dim.setToSingleValueGrid(pa.model_dim);
        space.inner_ff_dim_scale.setToSingleValueGrid(pa.inner_ff_dim_scale);
        space.num_heads.setToSingleValueGrid(pa.num_heads);
        space.dropout_rate.setToSingleValueGrid(pa.dropout_rate);
        return mrcmp;
    }

    /**
     * Target receives the same space object the regridified copy holds, so setting enabled also
     * affects that copy's grid.
     */
    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optim, PreTrainPredictionModelingParams before) {
        PreTrainPredictionModelingParams mrcmp = regridifyToPreTrain(optim, before);
        target.gluonts_transformer_timeseries = mrcmp.gluonts_transformer_timeseries_grid;
        target.gluonts_transformer_timeseries.enabled = true;
        target.gluonts_gpu_params = mrcmp.gluonts_gpu_params;
    }

    /**
     * pmp and optim end up sharing one space object, with enabled forced to true.
     */
    @Override
    public void refreshMLTask(PredictionModelingParams pmp, PreTrainPredictionModelingParams optim) {
        pmp.gluonts_transformer_timeseries = optim.gluonts_transformer_timeseries_grid;
        pmp.gluonts_transformer_timeseries.enabled = true;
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
     * The cast throws ClassCastException for any other space type. The size is the product of all
     * dimension lengths: 2 learning rates × 2 model dimensions × 1 distribution × 2 scales × 2
     * head counts × 3 dropout rates give 48, and 96 with two context lengths when full_context is
     * false.
     */
    @Override
    protected int getGridLength(PredictionModelingParams.HyperparametersSpace p) {
        final PredictionModelingParams.GluonTSTransformerSpace ssp = (PredictionModelingParams.GluonTSTransformerSpace) p;
        int gridLength = ssp.learning_rate.getLength() *
                         ssp.model_dim.getLength() *
                         ssp.distr_output.getLength() *
                         ssp.inner_ff_dim_scale.getLength() *
                         ssp.num_heads.getLength() *
                         ssp.dropout_rate.getLength();
        if (!ssp.full_context) {
            gridLength *= ssp.context_length.getLength();
        }
        return gridLength;
    }

    /**
     * Returns RANDOM as the most capable search strategy this algorithm accepts. The Simple Feed
     * Forward class has no such override.
     */
    @Override
    public PredictionModelingParams.GridSearchParams.Strategy getMaximumSupportedSearchStrategy() {
        return PredictionModelingParams.GridSearchParams.Strategy.RANDOM;
    }
}
