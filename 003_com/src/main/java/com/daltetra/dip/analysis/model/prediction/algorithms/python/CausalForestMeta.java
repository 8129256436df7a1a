/*
 * Handles the causal forest algorithm's hyperparameters, stored in causal_forest on the task and
 * causal_forest_grid on pre-train params. validateParameters checks the enabled space.
 * expandModeling builds one ModelingSet, lets the inherited checkAndUpdateSearchStrategy adjust
 * the search strategy, and reports BAYESIAN as the highest strategy it supports. The grid size
 * multiplies the always-searched dimensions by whichever feature-limit dimension the selection
 * mode makes active. After training, regridifyToPreTrain pins every dimension to the optimized
 * value, and the task is updated with that grid or with the one used to train.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.python;

import com.daltetra.dip.analysis.model.ModelTrainInfo.PostSearchDescription;
import com.daltetra.dip.analysis.model.ModelTrainInfo.PreSearchDescription;
import com.daltetra.dip.analysis.model.core.WorkSet.ModelingSet;
import com.daltetra.dip.analysis.model.prediction.CategoricalHyperparameterDimension;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams.CausalForestParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.CausalForestHyperparameterSpace;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.GridSearchParams.Strategy;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.HyperparametersSpace;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.TreeSelectionMode;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;

import java.util.Collections;
import java.util.List;

public class CausalForestMeta extends PyMemoryAlgorithmMeta {
    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "Causal Forest";
    }

    @Override
    public PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        // Reads the grid directly, so the pre-train params must hold a causal forest grid.
        final CausalForestHyperparameterSpace space = rpmp.causal_forest_grid;

        return new PreSearchDescription(rpmp)
                .withGridLength(getSearchSize(rpmp.grid_search_params, space))
                .withMVParam("trees", space.n_estimators)
                .withMVParam("criterion", space.criterion)
                .withMVParam("depth", space.max_depth)
                .withMVParam("min_samples_leaf", space.min_samples_leaf);
    }

    @Override
    public PostSearchDescription generatePostTrainDescription(PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        // The trained params store plain ints, which are boxed for the description.
        CausalForestParams params = after.causal_forest_params;

        return new PostSearchDescription()
                .withSVParam("trees", Integer.valueOf(params.n_estimators))
                .withSVParam("criterion", params.criterion)
                .withSVParam("depth", Integer.valueOf(params.max_depth))
                .withSVParam("min_samples_leaf", Integer.valueOf(params.min_samples_leaf));
    }

    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        CausalForestHyperparameterSpace space = pmp.causal_forest;
        // A missing or disabled space is not checked at all, matching expandModeling returning an
        // empty list.
        if (space == null || !space.enabled) {
            return;
        }

        checks.checkNumericalDimension(space.n_estimators, "Number of causal trees (Causal Forest)");
        checks.checkNumericalDimension(space.max_depth, "Maximum depth of trees (Causal Forest)");
        checks.checkNumericalDimension(space.min_samples_leaf, "Minimum number of samples per leaf (Causal Forest)");

        // Only the feature-limit dimension that matches the selection mode is checked; any other
        // mode checks neither of the two.
        if (space.selection_mode == TreeSelectionMode.NUMBER) {
            checks.checkNumericalDimension(space.max_features, "Maximum number of features considered per split (Causal Forest)");
        }
        if (space.selection_mode == TreeSelectionMode.PROP) {
            checks.checkNumericalDimension(space.max_feature_prop, "Maximum ratio of features considered per split (Causal Forest)");
        }
        
        // The criterion dimension must have at least one selected value, since its length is a
        // factor of the grid size.
        checks.checkPositive(space.criterion.getLength(), "At least one criterion must be selected (Causal Forest)");
    }

    @Override
    public List<ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        CausalForestHyperparameterSpace space = pmp.causal_forest;
        if (space == null || !space.enabled) {
            return Collections.emptyList();
        }

        final PreTrainPredictionModelingParams preTrainParams = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.CAUSAL_FOREST, pmp);
        preTrainParams.causal_forest_grid = space;
        // Runs before the search size is computed, which reads the grid_search_params this call
        // may change.
        checkAndUpdateSearchStrategy(pmp, preTrainParams);
        preTrainParams.gridLength = getSearchSize(preTrainParams.grid_search_params, space);

        ModelingSet modelingSet = new ModelingSet(preTrainParams);
        // estimatedTrains is set only for a real search. Example: gridLength 4 and gsFolds 5 give
        // 4*5+1 = 21. Otherwise the value set by ModelingSet is kept.
        if (preTrainParams.gridLength > 1) {
            modelingSet.estimatedTrains = preTrainParams.gridLength * gsFolds + 1;
        }
        return Collections.singletonList(modelingSet);
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        CausalForestParams optimizedParameters = optimized.causal_forest_params;

        final PreTrainPredictionModelingParams preTrainParams = getCopyWithGridStrategy(usedToTrain);
        final CausalForestHyperparameterSpace space = preTrainParams.causal_forest_grid;

        // Every dimension is pinned to the optimized value. The criterion is rebuilt from the
        // optimized choice over the two options mse and het.
        space.n_estimators.setToSingleValueGrid((long) optimizedParameters.n_estimators);
        space.criterion = CategoricalHyperparameterDimension.create(optimizedParameters.criterion, "mse", "het");
        space.max_depth.setToSingleValueGrid((long) optimizedParameters.max_depth);
        space.min_samples_leaf.setToSingleValueGrid((long) optimizedParameters.min_samples_leaf);
        // Both feature-limit dimensions are pinned whatever the selection mode, and the honest
        // flag is copied as is.
        space.max_features.setToSingleValueGrid((long) optimizedParameters.max_features);
        space.max_feature_prop.setToSingleValueGrid(optimizedParameters.max_feature_prop);
        space.honest = optimizedParameters.honest;

        return preTrainParams;
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams preTrainParams = regridifyToPreTrain(optimized, usedToTrain);

        // Installs the pinned grid on the task and enables it so later validation and expansion
        // use it.
        target.causal_forest = preTrainParams.causal_forest_grid;
        target.causal_forest.enabled = true;
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        // Restores the grid that was trained with and enables it.
        target.causal_forest = usedToTrain.causal_forest_grid;
        target.causal_forest.enabled = true;
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        // Causal forest always reports probabilities, whatever params are passed.
        return true;
    }

    @Override
    protected int getGridLength(HyperparametersSpace space) {
        CausalForestHyperparameterSpace causalSpace = (CausalForestHyperparameterSpace) space;

        // Example: 2 tree counts, 2 criteria, 3 leaf sizes and 1 depth give 12. NUMBER mode with 2
        // max_features values gives 24, and a mode other than NUMBER or PROP stays at 12.
        int size = causalSpace.n_estimators.getLength() * causalSpace.criterion.getLength() * causalSpace.min_samples_leaf.getLength() * causalSpace.max_depth.getLength();

        if (causalSpace.selection_mode.equals(TreeSelectionMode.NUMBER)) {
            size *= causalSpace.max_features.getLength();
        } else if (causalSpace.selection_mode.equals(TreeSelectionMode.PROP)) {
            size *= causalSpace.max_feature_prop.getLength();
        }

        return size;
    }

    @Override
    public Strategy getMaximumSupportedSearchStrategy() {
        // The strategy ceiling that the inherited search-strategy handling reads for this
        // algorithm.
        return Strategy.BAYESIAN;
    }
}
