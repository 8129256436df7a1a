/*
 * Describes, validates and expands the search space of the NPTS forecaster, and maps the result of
 * a search back into parameters. expandModeling turns the task's enabled space into one
 * ModelingSet whose grid is that same object, and the description methods later read that grid and
 * the optimized values. Kernel type, exponential kernel weights and feature scale are searched,
 * and context length is searched too unless full_context is set. regridifyToPreTrain narrows the
 * grid to the optimized values, and regridifyToMLTask or refreshMLTask write a grid back into the
 * task and enable it.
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

public class GluonTSNPTSForecasterMeta extends PyMemoryAlgorithmMeta {
    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        // Fixed display name; the params are not read.
        return "NPTS";
    }

    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        PredictionModelingParams.GluonTSNPTSForecasterSpace space = rpmp.gluonts_npts_timeseries_grid;
        // Lists the searched dimensions with all candidate values, plus the grid length from
        // getSearchSize.
        ModelTrainInfo.PreSearchDescription description = new ModelTrainInfo.PreSearchDescription(rpmp)
                .withGridLength(this.getSearchSize(rpmp.grid_search_params, space))
                .withMVParam("Kernel type", space.kernel_type)
                .withMVParam("Exponential kernel weights", space.exp_kernel_weights)
                .withMVParam("Feature scale", space.feature_scale);
        // Context length is shown only when full_context is false, the same case in which
        // getGridLength counts it.
        if (!space.full_context) {
            description = description.withMVParam("Context length", space.context_length);
        }
        return description;
    }

    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        PredictionModelingParams.GluonTSNPTSForecasterSpace space = before.gluonts_npts_timeseries_grid;
        PostTrainPredictionModelingParams.GluonTSNPTSForecasterParams params = after.gluonts_npts_timeseries_params;
        // Besides the searched values, this reports the seasonal model and default time feature
        // settings from the optimized params. Neither of them appears in the pre-train description
        // or the grid.
        ModelTrainInfo.PostSearchDescription description = new ModelTrainInfo.PostSearchDescription()
                .withSVParam("Kernel type", params.kernel_type)
                .withSVParam("Exponential kernel weights", params.exp_kernel_weights)
                .withSVParam("Seasonal model", params.use_seasonal_model)
                .withSVParam("Use default time features", params.use_default_time_features)
                .withSVParam("Feature scale", params.feature_scale);
        // Decided by the pre-train grid's flag, not by the optimized params.
        if (!space.full_context) {
            description = description.withSVParam("Context length", params.context_length);
        }
        return description;
    }

    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        PredictionModelingParams.GluonTSNPTSForecasterSpace space = pmp.gluonts_npts_timeseries;
        // A missing or disabled space is skipped. Kernel type needs at least one option selected,
        // and the rest go through checkNumericalDimension.
        if (space == null || !space.enabled) return;
        checks.checkPositive(space.kernel_type.getLength(), "At least one kernel type must be selected (NPTS)");
        if (!space.full_context) {
            checks.checkNumericalDimension(space.context_length, "Context length (NPTS)");
        }
        checks.checkNumericalDimension(space.exp_kernel_weights, "Decay rate of the exponential distribution (NPTS)");
        checks.checkNumericalDimension(space.feature_scale, "Scale for external and/or seasonal time features (NPTS)");
    }

    @Override
    public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        PredictionModelingParams.GluonTSNPTSForecasterSpace space = pmp.gluonts_npts_timeseries;
        // Empty list when the space is absent or disabled, and otherwise one ModelingSet sharing
        // the task's space object as its grid.
        if (space == null || !space.enabled) return Collections.emptyList();

        PreTrainPredictionModelingParams preTrainParams = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.GLUONTS_NPTS_FORECASTER, pmp);
        preTrainParams.gluonts_npts_timeseries_grid = space;
        preTrainParams.gridLength = this.getSearchSize(preTrainParams.grid_search_params, space);
        WorkSet.ModelingSet modelingSet = new WorkSet.ModelingSet(preTrainParams);
        // Estimate only for a real search: e.g. a grid of 12 with 3 folds gives 37 trains. A grid
        // of 1 keeps the ModelingSet's default.
        if (preTrainParams.gridLength > 1) {
            modelingSet.estimatedTrains = preTrainParams.gridLength * gsFolds + 1;
        }
        return Collections.singletonList(modelingSet);
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PostTrainPredictionModelingParams.GluonTSNPTSForecasterParams optimizedParameters = optimized.gluonts_npts_timeseries_params;
        // Works on the params returned by getCopyWithGridStrategy, overwriting the searched
        // dimensions on their grid with the optimized values.
        PreTrainPredictionModelingParams preTrainParams = getCopyWithGridStrategy(usedToTrain);
        PredictionModelingParams.GluonTSNPTSForecasterSpace space = preTrainParams.gluonts_npts_timeseries_grid;

        // Context length is reset only when it was searched; under full_context it stays as
        // received.
        if (!preTrainParams.gluonts_npts_timeseries_grid.full_context)
            space.context_length.setToSingleValueGrid(optimizedParameters.context_length);
        space.exp_kernel_weights.setToSingleValueGrid(optimizedParameters.exp_kernel_weights);
        // Kernel type is rebuilt from the optimized choice and the two allowed options.
        space.kernel_type = CategoricalHyperparameterDimension.create(optimizedParameters.kernel_type, "exponential", "uniform");
        space.feature_scale.setToSingleValueGrid(optimizedParameters.feature_scale);

        return preTrainParams;
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        // Installs the narrowed grid as the task's space and enables it, so expandModeling and
        // validateParameters no longer skip it.
        PreTrainPredictionModelingParams preTrainParams = regridifyToPreTrain(optimized, usedToTrain);
        target.gluonts_npts_timeseries = preTrainParams.gluonts_npts_timeseries_grid;
        target.gluonts_npts_timeseries.enabled = true;
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        // Puts back the exact grid used for training. Since it is the same object, enabling it
        // also changes usedToTrain's grid.
        target.gluonts_npts_timeseries = usedToTrain.gluonts_npts_timeseries_grid;
        target.gluonts_npts_timeseries.enabled = true;
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        // True for this algorithm whatever the params.
        return true;
    }

    @Override
    protected int getGridLength(PredictionModelingParams.HyperparametersSpace space) {
        // The cast fails with a ClassCastException for any other space type.
        PredictionModelingParams.GluonTSNPTSForecasterSpace nptsSpace = (PredictionModelingParams.GluonTSNPTSForecasterSpace) space;
        // Product of the option counts of the searched dimensions. For example, 2 kernel types × 3
        // weights × 2 scales = 12; the weights count even when only the uniform kernel is
        // selected.
        int gridLength = nptsSpace.kernel_type.getLength()
                * nptsSpace.exp_kernel_weights.getLength()
                * nptsSpace.feature_scale.getLength();
        // Context length multiplies in only when searched: with 2 options the 12 above becomes 24.
        if (!nptsSpace.full_context) {
            gridLength = gridLength * nptsSpace.context_length.getLength();
        }
        return gridLength;
    }
}
