/*
 * Describes the Prophet time-series algorithm: it validates its hyperparameter space, expands it
 * into one modeling set, writes readable descriptions before and after search, and maps tuned
 * values back into a single-value grid. The search covers seasonality mode, seasonality prior
 * scale and changepoint prior scale. It adds the external-features prior scale only when the task
 * has input features. expandModeling sets the flag _use_external_features on the space, and that
 * flag decides whether the fourth dimension is counted, described, validated and regridified.
 * getGridLength multiplies the dimension lengths to size the search.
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
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;

import java.util.Collections;
import java.util.List;

public class ProphetMeta extends PyMemoryAlgorithmMeta {

    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "Prophet";
    }

    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        PredictionModelingParams.ProphetSpace space = rpmp.prophet_timeseries_grid;

        // Searched dimensions are listed as multi-value parameters, and the grid length is taken
        // from the params' search settings and the space.
        ModelTrainInfo.PreSearchDescription description = new ModelTrainInfo.PreSearchDescription(rpmp)
                .withGridLength(getSearchSize(rpmp.grid_search_params, space))
                .withMVParam("Seasonality mode", space.seasonality_mode)
                .withMVParam("Seasonality prior scale", space.seasonality_prior_scale)
                .withMVParam("Changepoint prior scale", space.changepoint_prior_scale);

        // Shown only when the task has input features, matching the dimensions that getGridLength
        // counts.
        if (space._use_external_features) {
            description = description.withMVParam("External features prior scale", space.holidays_prior_scale);
        }
        return description;
    }

    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore,
                                                              PreTrainPredictionModelingParams before,
                                                              PostTrainPredictionModelingParams after) {
        PredictionModelingParams.ProphetSpace space = before.prophet_timeseries_grid;
        PostTrainPredictionModelingParams.ProphetParams params = after.prophet_timeseries_params;

        // After search each value is listed singly; growth, changepoints, seasonality flags and
        // seed are shown even though they are not search dimensions.
        ModelTrainInfo.PostSearchDescription description = new ModelTrainInfo.PostSearchDescription()
                                                .withSVParam("Seasonality mode", params.seasonality_mode)
                                                .withSVParam("Seasonality prior scale", params.seasonality_prior_scale)
                                                .withSVParam("Changepoint prior scale", params.changepoint_prior_scale)
                                                .withSVParam("Growth", params.growth)
                                                .withSVParam("Number of changepoints", params.n_changepoints)
                                                .withSVParam("Changepoint range", params.changepoint_range)
                                                .withSVParam("Yearly seasonality", params.yearly_seasonality)
                                                .withSVParam("Weekly seasonality", params.weekly_seasonality)
                                                .withSVParam("Daily seasonality", params.daily_seasonality)
                                                .withSVParam("Seed", params.seed);

        if (space._use_external_features) {
            description = description.withSVParam("External features prior scale", params.holidays_prior_scale);
        }

        // Floor and capacity apply only to logistic growth. The growth test reads the pre-train
        // space, while the values shown come from the post-train params.
        if (space.growth == PredictionModelingParams.ProphetGrowth.LOGISTIC) {
            description = description.withSVParam("Floor", params.floor)
                                     .withSVParam("Capacity", params.cap);
        }

        return description;
    }

    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        PredictionModelingParams.ProphetSpace space = pmp.prophet_timeseries;
        // An absent or disabled space means Prophet is not selected, so no checks run.
        if (space == null || !space.enabled) {
            return;
        }

        checks.checkNumericalDimension(space.seasonality_prior_scale, "Seasonality prior scale (Prophet)");
        checks.checkNumericalDimension(space.changepoint_prior_scale, "Changepoint prior scale (Prophet)");
        // The external-features scale is checked only when it is part of the search, as decided by
        // the flag that expandModeling sets.
        if (space._use_external_features) {
            checks.checkNumericalDimension(space.holidays_prior_scale, "External features prior scale (Prophet)");
        }

        // An empty categorical dimension would make the grid product zero, so at least one mode is
        // required.
        checks.checkPositive(space.seasonality_mode.getLength(), "At least one seasonality mode must be selected (Prophet)");

        checks.checkBetween(space.changepoint_range, 0.0, 1.0, "Changepoint range must be between 0 and 1 (Prophet)");
        checks.checkNonNegative(space.n_changepoints, "Number of changepoints must be >= 0 (Prophet)");

        if (space.growth == PredictionModelingParams.ProphetGrowth.LOGISTIC) {
            checks.check(space.cap != null, "Capacity must be defined for logistic growth (Prophet)");
            // cap is a reference that may be null, and the subtraction runs only inside the null
            // test so null is never unboxed. For example, floor 0 and cap 100 pass, while a cap
            // equal to the floor gives 0 and fails the positive check.
            if (space.cap != null) {
                checks.checkPositive(space.cap - space.floor, "Capacity must be strictly greater than Floor for logistic growth (Prophet)");
            }
        }
    }

    @Override
    public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        PredictionModelingParams.ProphetSpace space = pmp.prophet_timeseries;
        if (space == null || !space.enabled) {
            return Collections.emptyList();
        }

        // External features count as used as soon as any per-feature preprocessing has role INPUT;
        // the loop stops at the first one.
        boolean useExternalFeatures = false;
        for (FeaturePreprocessingParams params : task.getPreprocessingParams().per_feature.values()) {
            if (params.role == FeaturePreprocessingParams.Role.INPUT) {
                useExternalFeatures = true;
                break;
            }
        }
        // The flag is written onto the task's own space object, which also becomes the pre-train
        // grid below, so later description, validation and regridify calls see it through either
        // reference.
        space._use_external_features = useExternalFeatures;

        PreTrainPredictionModelingParams preTrainParams = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.PROPHET, pmp);
        preTrainParams.prophet_timeseries_grid = space;
        // The search strategy is settled before the grid length is computed from
        // grid_search_params.
        checkAndUpdateSearchStrategy(pmp, preTrainParams);
        preTrainParams.gridLength = getSearchSize(preTrainParams.grid_search_params, space);

        WorkSet.ModelingSet modelingSet = new WorkSet.ModelingSet(preTrainParams);
        // Only a real search gets an estimate: each grid point is trained on every fold, plus one
        // final train. For example, 2 modes, 3 seasonality scales and 2 changepoint scales give 12
        // points, and with 3 folds that is 12*3+1 = 37 trains. A grid of 1 leaves estimatedTrains
        // as ModelingSet set it.
        if (preTrainParams.gridLength > 1) {
            modelingSet.estimatedTrains = preTrainParams.gridLength * gsFolds + 1;
        }

        return Collections.singletonList(modelingSet);
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PostTrainPredictionModelingParams.ProphetParams optimizedParams = optimized.prophet_timeseries_params;
        // Each searched dimension is narrowed to its tuned value, so the resulting grid has length
        // 1.
        PreTrainPredictionModelingParams preTrainParams = getCopyWithGridStrategy(usedToTrain);
        PredictionModelingParams.ProphetSpace space = preTrainParams.prophet_timeseries_grid;
        // Seasonality mode is rebuilt through CategoricalHyperparameterDimension.create from the
        // tuned mode and the two mode names.
        space.seasonality_mode = CategoricalHyperparameterDimension.create(optimizedParams.seasonality_mode, "additive", "multiplicative");
        space.seasonality_prior_scale.setToSingleValueGrid(optimizedParams.seasonality_prior_scale);
        space.changepoint_prior_scale.setToSingleValueGrid(optimizedParams.changepoint_prior_scale);
        if (space._use_external_features) {
            space.holidays_prior_scale.setToSingleValueGrid(optimizedParams.holidays_prior_scale);
        }
        return preTrainParams;
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams preTrainParams = regridifyToPreTrain(optimized, usedToTrain);
        // target takes the regridified space object, and marking it enabled keeps Prophet
        // selected.
        target.prophet_timeseries = preTrainParams.prophet_timeseries_grid;
        target.prophet_timeseries.enabled = true;
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        // The trained grid object is placed into target as is, so enabling it also changes
        // usedToTrain's grid.
        target.prophet_timeseries = usedToTrain.prophet_timeseries_grid;
        target.prophet_timeseries.enabled = true;
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        return true;
    }

    @Override
    protected int getGridLength(PredictionModelingParams.HyperparametersSpace space) {
        // The caller must pass a ProphetSpace, because any other space type fails the cast.
        // Example: 1 mode, 3 seasonality scales, 4 changepoint scales and 2 external-feature
        // scales give 1*3*4*2 = 24.
        PredictionModelingParams.ProphetSpace prophetSpace = (PredictionModelingParams.ProphetSpace) space;
        int gridLength = prophetSpace.seasonality_mode.getLength() * prophetSpace.seasonality_prior_scale.getLength() * prophetSpace.changepoint_prior_scale.getLength();
        if (prophetSpace._use_external_features) {
            gridLength *= prophetSpace.holidays_prior_scale.getLength();
        }
        return gridLength;
    }
}
