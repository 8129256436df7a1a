/*
 * Describes, validates and expands the search space of the Transformer forecaster, and maps the
 * result of a search back into parameters. expandModeling wraps the task's enabled space, the same
 * object, as the grid of one ModelingSet, after handing the new pre-train params to
 * checkAndUpdateSearchStrategy. getMaximumSupportedSearchStrategy returns RANDOM for this
 * algorithm. The description methods read that grid and the optimized values, and
 * regridifyToPreTrain narrows the grid to the optimized values. regridifyToMLTask or refreshMLTask
 * then put a grid back into the task and enable it, with context length involved only when
 * full_context is false.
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

public class GluonTSMXNetTransformerMeta extends PyMemoryAlgorithmMeta {
    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        // Fixed display name; the params are not read.
        return "Transformer";
    }

    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        PredictionModelingParams.GluonTSMXNetTransformerSpace space = rpmp.gluonts_transformer_timeseries_grid;
        // Lists the six always-searched dimensions with all their candidate values, plus the grid
        // length from getSearchSize.
        ModelTrainInfo.PreSearchDescription description = new ModelTrainInfo.PreSearchDescription(rpmp)
                .withGridLength(this.getSearchSize(rpmp.grid_search_params, space))
                .withMVParam("Learning rate", space.learning_rate)
                .withMVParam("Output distribution", space.distr_output)
                .withMVParam("Transformer network dimension", space.model_dim)
                .withMVParam("Hidden layer dimension scale", space.inner_ff_dim_scale)
                .withMVParam("Nb. heads in multi-head attention", space.num_heads)
                .withMVParam("Dropout rate", space.dropout_rate);
        // Context length is shown only when it is searched, that is when full_context is false,
        // matching getGridLength.
        if (!space.full_context) {
            description = description.withMVParam("Context length", space.context_length);
        }
        return description;
    }

    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        PredictionModelingParams.GluonTSMXNetTransformerSpace space = before.gluonts_transformer_timeseries_grid;
        PostTrainPredictionModelingParams.GluonTSMXNetTransformerParams params = after.gluonts_transformer_timeseries_params;
        // Reports the single value chosen for each dimension plus the epoch count, which the
        // pre-train description lacks.
        ModelTrainInfo.PostSearchDescription description = new ModelTrainInfo.PostSearchDescription()
                .withSVParam("Learning rate", params.learning_rate)
                .withSVParam("Output distribution", params.distr_output)
                .withSVParam("Transformer network dimension", params.model_dim)
                .withSVParam("Hidden layer dimension scale", params.inner_ff_dim_scale)
                .withSVParam("Nb. heads in multi-head attention", params.num_heads)
                .withSVParam("Dropout rate", params.dropout_rate)
                .withSVParam("Epochs", params.epochs);
        // The flag comes from the pre-train grid, so a context length in params is not reported
        // under full_context.
        if (!space.full_context) {
            description = description.withSVParam("Context length", params.context_length);
        }
        return description;
    }

    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        PredictionModelingParams.GluonTSMXNetTransformerSpace space = pmp.gluonts_transformer_timeseries;
        // A missing or disabled space is skipped entirely. Output distribution is categorical and
        // needs at least one option; the other dimensions go through checkNumericalDimension.
        if (space == null || !space.enabled) return;
        checks.checkPositive(space.distr_output.getLength(), "At least one output distribution must be selected (Transformer)");
        if (!space.full_context) {
            checks.checkNumericalDimension(space.context_length, "Context length (Transformer)");
        }
        checks.checkNumericalDimension(space.learning_rate, "Learning rate (Transformer)");
        checks.checkNumericalDimension(space.model_dim, "Dimension of the transformer network (Transformer)");
        checks.checkNumericalDimension(space.inner_ff_dim_scale, "Dimension scale of the inner hidden layer of the transformer's feedforward network (Transformer)");
        checks.checkNumericalDimension(space.num_heads, "Number of heads in the multi-head attention (Transformer)");
        checks.checkNumericalDimension(space.dropout_rate, "Dropout regularization parameter (Transformer)");
    }

    @Override
    public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        PredictionModelingParams.GluonTSMXNetTransformerSpace space = pmp.gluonts_transformer_timeseries;
        // Empty list when the space is absent or disabled, and otherwise a single ModelingSet
        // whose grid is the task's own space object.
        if (space == null || !space.enabled) return Collections.emptyList();

        PreTrainPredictionModelingParams preTrainParams = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.GLUONTS_TRANSFORMER, pmp);
        preTrainParams.gluonts_transformer_timeseries_grid = space;
        // Runs before getSearchSize, which reads preTrainParams.grid_search_params, so any change
        // it makes to the strategy is reflected in gridLength and estimatedTrains.
        this.checkAndUpdateSearchStrategy(pmp, preTrainParams);
        preTrainParams.gridLength = this.getSearchSize(preTrainParams.grid_search_params, space);
        WorkSet.ModelingSet modelingSet = new WorkSet.ModelingSet(preTrainParams);
        // Estimate only for a real search: e.g. a grid of 48 with 5 folds gives 48 × 5 + 1 = 241
        // trains. A grid of 1 keeps the ModelingSet's default.
        if (preTrainParams.gridLength > 1) {
            modelingSet.estimatedTrains = preTrainParams.gridLength * gsFolds + 1;
        }
        return Collections.singletonList(modelingSet);
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PostTrainPredictionModelingParams.GluonTSMXNetTransformerParams optimizedParameters = optimized.gluonts_transformer_timeseries_params;
        // Works on the params returned by getCopyWithGridStrategy, overwriting each searched
        // dimension on their grid with the optimized value.
        PreTrainPredictionModelingParams preTrainParams = getCopyWithGridStrategy(usedToTrain);
        PredictionModelingParams.GluonTSMXNetTransformerSpace space = preTrainParams.gluonts_transformer_timeseries_grid;

        // Context length is only reset when it was searched; under full_context it is left as
        // received.
        if (!preTrainParams.gluonts_transformer_timeseries_grid.full_context)
            space.context_length.setToSingleValueGrid(optimizedParameters.context_length);
        space.learning_rate.setToSingleValueGrid(optimizedParameters.learning_rate);
        // Rebuilt from the optimized choice and the full list of allowed output distributions.
        space.distr_output = CategoricalHyperparameterDimension.create(optimizedParameters.distr_output, "StudentTOutput", "GaussianOutput", "NegativeBinomialOutput");
        // The numerical dimensions each get the single value the search picked.
        space.model_dim.setToSingleValueGrid(optimizedParameters.model_dim);
        space.inner_ff_dim_scale.setToSingleValueGrid(optimizedParameters.inner_ff_dim_scale);
        space.num_heads.setToSingleValueGrid(optimizedParameters.num_heads);
        space.dropout_rate.setToSingleValueGrid(optimizedParameters.dropout_rate);

        return preTrainParams;
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        // Installs the narrowed grid as the task's space and enables it, so expandModeling and
        // validateParameters no longer skip it.
        PreTrainPredictionModelingParams preTrainParams = regridifyToPreTrain(optimized, usedToTrain);
        target.gluonts_transformer_timeseries = preTrainParams.gluonts_transformer_timeseries_grid;
        target.gluonts_transformer_timeseries.enabled = true;
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        // Puts back the exact grid used for training, not a narrowed one. Since it is the same
        // object, enabling it also changes usedToTrain's grid.
        target.gluonts_transformer_timeseries = usedToTrain.gluonts_transformer_timeseries_grid;
        target.gluonts_transformer_timeseries.enabled = true;
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        // True for this algorithm whatever the params.
        return true;
    }

    @Override
    protected int getGridLength(PredictionModelingParams.HyperparametersSpace space) {
        // The cast fails with a ClassCastException for any other space type.
        PredictionModelingParams.GluonTSMXNetTransformerSpace gluonTSMXNetTransformerSpace = (PredictionModelingParams.GluonTSMXNetTransformerSpace) space;
        // Product of the option counts of all six searched dimensions. For example, 2 learning
        // rates × 2 model dims × 1 distribution × 2 scales × 2 head counts × 3 dropout rates = 48.
        int gridLength = gluonTSMXNetTransformerSpace.learning_rate.getLength()
                * gluonTSMXNetTransformerSpace.model_dim.getLength()
                * gluonTSMXNetTransformerSpace.distr_output.getLength()
                * gluonTSMXNetTransformerSpace.inner_ff_dim_scale.getLength()
                * gluonTSMXNetTransformerSpace.num_heads.getLength()
                * gluonTSMXNetTransformerSpace.dropout_rate.getLength();
        // Context length multiplies in only when searched: with 2 options the 48 above becomes 96.
        if (!gluonTSMXNetTransformerSpace.full_context) {
            gridLength = gridLength * gluonTSMXNetTransformerSpace.context_length.getLength();
        }
        return gridLength;
    }

    @Override
    public PredictionModelingParams.GridSearchParams.Strategy getMaximumSupportedSearchStrategy() {
        return PredictionModelingParams.GridSearchParams.Strategy.RANDOM;
    }
}
