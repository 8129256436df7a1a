/*
 * Handles Croston time-series hyperparameters, stored in croston_timeseries on the task and
 * croston_timeseries_grid on pre-train params. The variant is a categorical choice among CLASSIC,
 * SBA and TSB. alpha_d and alpha_p are described, validated and counted in the grid only when TSB
 * is an enabled variant. expandModeling adjusts the search strategy and builds one ModelingSet.
 * regridifyToPreTrain pins the variant and both alphas to the optimized values before the task is
 * updated.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.python;

import com.daltetra.dip.analysis.model.ModelTrainInfo.PostSearchDescription;
import com.daltetra.dip.analysis.model.ModelTrainInfo.PreSearchDescription;
import com.daltetra.dip.analysis.model.core.WorkSet.ModelingSet;
import com.daltetra.dip.analysis.model.prediction.CategoricalHyperparameterDimension;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams.CrostonParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.CrostonSpace;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.HyperparametersSpace;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;
import com.daltetra.dip.utils.ErrorContext;

import java.util.Collections;
import java.util.List;

public class CrostonMeta extends PyMemoryAlgorithmMeta {

    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "Croston";
    }

    @Override
    public PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        CrostonSpace space = rpmp.croston_timeseries_grid;
        final PreSearchDescription description = new PreSearchDescription(rpmp)
                .withGridLength(getSearchSize(rpmp.grid_search_params, space))
                .withMVParam("Variant", space.variant);
        // The alphas are listed only when TSB is among the enabled variants, since only that
        // variant searches them.
        if (space.variant.values.get("TSB").enabled) {
            description.withMVParam("Alpha_d", space.alpha_d).withMVParam("Alpha_p", space.alpha_p);
        }
        return description;
    }

    @Override
    public PostSearchDescription generatePostTrainDescription(PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        CrostonParams params = after.croston_timeseries_params;
        final PostSearchDescription description = new PostSearchDescription().withSVParam("Variant", params.variant);
        // After training, the alphas are shown only if the chosen variant is TSB; calling equals
        // on the literal keeps a null variant from failing.
        if ("TSB".equals(params.variant)) {
            description.withSVParam("Alpha_d", Double.valueOf(params.alpha_d)).withSVParam("Alpha_p", Double.valueOf(params.alpha_p));
        }
        return description;
    }

    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        CrostonSpace space = pmp.croston_timeseries;
        if (space == null || !space.enabled) {
            return;
        }
        // At least one variant must be enabled, otherwise the grid length would be 0.
        ErrorContext.check(space.variant.getLength() > 0, "Croston requires at least one variant");
        // Alpha dimensions are checked only when TSB is enabled, the same condition getGridLength
        // uses.
        if (space.variant.values.get("TSB").enabled) {
            checks.checkNumericalDimension(space.alpha_d, "Alpha_d parameter (Croston)");
            checks.checkNumericalDimension(space.alpha_p, "Alpha_p parameter (Croston)");
        }
    }

    @Override
    public List<ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        CrostonSpace space = pmp.croston_timeseries;
        if (space == null || !space.enabled) {
            return Collections.emptyList();
        }

        final PreTrainPredictionModelingParams preTrainParams = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.CROSTON, pmp);
        preTrainParams.croston_timeseries_grid = space;
        // Must run before getSearchSize, which reads the grid_search_params this may update.
        checkAndUpdateSearchStrategy(pmp, preTrainParams);
        preTrainParams.gridLength = getSearchSize(preTrainParams.grid_search_params, space);

        ModelingSet modelingSet = new ModelingSet(preTrainParams);
        // Example: gridLength 7 and gsFolds 3 give 7*3+1 = 22 estimated trains. A single-point
        // grid keeps the default from ModelingSet.
        if (preTrainParams.gridLength > 1) {
            modelingSet.estimatedTrains = preTrainParams.gridLength * gsFolds + 1;
        }
        return Collections.singletonList(modelingSet);
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        CrostonParams optimizedParams = optimized.croston_timeseries_params;

        final PreTrainPredictionModelingParams preTrainParams = getCopyWithGridStrategy(usedToTrain);
        final CrostonSpace space = preTrainParams.croston_timeseries_grid;

        // The variant is rebuilt from the optimized choice over the three options. Both alphas are
        // pinned even when the chosen variant is not TSB.
        space.variant = CategoricalHyperparameterDimension.create(optimizedParams.variant, "CLASSIC", "SBA", "TSB");
        space.alpha_d.setToSingleValueGrid(optimizedParams.alpha_d);
        space.alpha_p.setToSingleValueGrid(optimizedParams.alpha_p);

        return preTrainParams;
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams preTrainParams = regridifyToPreTrain(optimized, usedToTrain);

        // Installs the pinned grid on the task and enables it so expansion picks it up.
        target.croston_timeseries = preTrainParams.croston_timeseries_grid;
        target.croston_timeseries.enabled = true;
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        // Restores the grid used for training and enables it.
        target.croston_timeseries = usedToTrain.croston_timeseries_grid;
        target.croston_timeseries.enabled = true;
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        // Croston forecasts report no probabilities.
        return false;
    }

    @Override
    protected int getGridLength(HyperparametersSpace space) {
        CrostonSpace crostonSpace = (CrostonSpace) space;
        int gridLength = crostonSpace.variant.getLength();
        // The TSB variant counts once per (alpha_d, alpha_p) combination instead of once
        if (crostonSpace.variant.values.get("TSB").enabled) {
            // Example: CLASSIC and TSB enabled, 3 alpha_d values and 2 alpha_p values give 2 + (-1
            // + 3*2) = 7, which is 1 for CLASSIC plus 6 for TSB.
            gridLength += -1 + crostonSpace.alpha_d.getLength() * crostonSpace.alpha_p.getLength();
        }
        return gridLength;
    }
}
