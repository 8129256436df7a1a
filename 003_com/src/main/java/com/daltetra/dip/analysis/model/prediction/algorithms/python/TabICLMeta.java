/*
 * Describes the TabICL classification algorithm to the modeling pipeline: it checks its
 * hyperparameter space, expands that space into one modeling set, and reports the searched and the
 * chosen values. Two private overloads read the space, one from the task's tabicl_classification
 * field and one from the pre-train tabicl_classification_grid field. The grid size is the number
 * of n_estimators values times the number of class_shift options. After training, the regridify
 * methods pin each dimension to its trained value and put that space back onto the task with
 * enabled forced on.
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

public class TabICLMeta extends PyMemoryAlgorithmMeta {

    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "TabICL";
    }

    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams usedToTrain) {
        PredictionModelingParams.TabICLHyperparametersSpace hps = getHyperparametersSpace(usedToTrain);
        return new ModelTrainInfo.PreSearchDescription(usedToTrain)
            .withGridLength(getSearchSize(usedToTrain.grid_search_params, hps))
            .withMVParam("n_estimators", hps.n_estimators)
            .withMVParam("class_shift", hps.class_shift);
    }

    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        PostTrainPredictionModelingParams.TabICLParams params = after.tabicl;
        return new ModelTrainInfo.PostSearchDescription()
            .withSVParam("n_estimators", Long.valueOf(params.n_estimators))
            .withSVParam("class_shift", params.class_shift);
    }

    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        PredictionModelingParams.TabICLHyperparametersSpace hps = getHyperparametersSpace(pmp);
        // A disabled space skips every check below, so bad values in it are never reported.
        if (!hps.enabled) return;
        checks.checkNumericalDimension(hps.n_estimators, "Number of estimators (TabICL)");
        checks.checkPositive(hps.class_shift.getLength(), "At least one class shift method must be selected");
        ErrorContext.check(hps.random_state >= 0, "Random state must be >= 0");
        // Accepts -1 or any positive count; 0 and anything below -1 fail.
        ErrorContext.check(hps.n_jobs >= -1 && hps.n_jobs != 0,"n_jobs must be either -1 or a positive number");
        // Both bounds are inclusive, so 0.1 and 1.0 pass.
        ErrorContext.check(hps.softmax_temperature >= 0.1 && hps.softmax_temperature <= 1f, "Softmax Temperature must be between 0.1 and 1.0");
        ErrorContext.check(hps.batch_size > 0, "batch size must be > 0");
        ErrorContext.check(hps.outlier_threshold >= 3.0 && hps.outlier_threshold <= 6.0, "Outlier Threshold must be between 3.0 and 6.0");
    }

    @Override
    public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        PredictionModelingParams.TabICLHyperparametersSpace hps = getHyperparametersSpace(pmp);
        // A disabled space adds no modeling set and so no trainings.
        if (!hps.enabled) return Collections.emptyList();
        PreTrainPredictionModelingParams algParams = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.TABICL_CLASSIFICATION, pmp);
        // Only the reference is assigned, so the pre-train params and the task share one space
        // object and a change through either is seen by both.
        algParams.tabicl_classification_grid = hps;
        algParams.gridLength = getSearchSize(algParams.grid_search_params, hps);
        WorkSet.ModelingSet set = new WorkSet.ModelingSet(algParams);
        // A single grid point leaves estimatedTrains at the ModelingSet default. Otherwise each
        // point is trained once per fold, plus one: 6 points and 3 folds give 19.
        if (algParams.gridLength > 1) {
            set.estimatedTrains = algParams.gridLength * gsFolds + 1;
        }
        return Collections.singletonList(set);
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PostTrainPredictionModelingParams.TabICLParams params = optimized.tabicl;
        // The dimensions are pinned on pre, which is the object returned, not on usedToTrain.
        PreTrainPredictionModelingParams pre = getCopyWithGridStrategy(usedToTrain);
        PredictionModelingParams.TabICLHyperparametersSpace hps = getHyperparametersSpace(pre);
        hps.n_estimators.setToSingleValueGrid(params.n_estimators);
        // The trained boolean becomes "true" or "false" and is rebuilt as a categorical dimension
        // with those two options.
        hps.class_shift = CategoricalHyperparameterDimension.create(String.valueOf(params.class_shift), "true", "false");
        return pre;
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams pre = regridifyToPreTrain(optimized, usedToTrain);
        // The task takes the pinned space object itself. Enabling it keeps the algorithm active on
        // the task even if the trained grid had it switched off.
        target.tabicl_classification = pre.tabicl_classification_grid;
        target.tabicl_classification.enabled = true;
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        // Unlike regridifyToMLTask, this puts back the trained space as it was, with no values
        // pinned.
        target.tabicl_classification = usedToTrain.tabicl_classification_grid;
        target.tabicl_classification.enabled = true;
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams usedToTrain) {
        return true;
    }

    @Override
    protected int getGridLength(PredictionModelingParams.HyperparametersSpace spacePol) {
        PredictionModelingParams.TabICLHyperparametersSpace space = (PredictionModelingParams.TabICLHyperparametersSpace)spacePol;
        // For example, 3 n_estimators values and both class_shift options give 6.
        return space.n_estimators.getLength() * space.class_shift.getLength();
    }
    
    private PredictionModelingParams.TabICLHyperparametersSpace getHyperparametersSpace(PredictionModelingParams modelingParams) {
        return modelingParams.tabicl_classification;
    }

    private PredictionModelingParams.TabICLHyperparametersSpace getHyperparametersSpace(PreTrainPredictionModelingParams modelingParams) {
        return modelingParams.tabicl_classification_grid;
    }
}
