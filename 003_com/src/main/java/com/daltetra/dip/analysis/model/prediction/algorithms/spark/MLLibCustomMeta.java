/*
 * Supplies the algorithm metadata for user-defined MLlib models, which run with no hyperparameter
 * search. expandModeling turns each enabled entry of a task's custom_mllib list into its own
 * modeling set, each bound to one grid. The regridify and refresh methods go the other way: they
 * append a trained run's grid back onto a target task's custom_mllib list. Parameter validation
 * does nothing, and probability support is always reported as present.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.spark;

import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MLLibCustomMeta extends MLLibAlgorithmMeta {

    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        // Uses the fixed label when the grid's name is null, empty or only whitespace, as
        // StringUtils.isNotBlank rejects all three.
        return StringUtils.isNotBlank(rpmp.custom_mllib_grid.name) ? rpmp.custom_mllib_grid.name : "Custom MLlib model";
    }

    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        return new ModelTrainInfo.PreSearchDescription(rpmp);
    }

    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore, PreTrainPredictionModelingParams before,
            PostTrainPredictionModelingParams after) {
        // Built with no arguments, so nothing from the earlier description or from the before and
        // after params goes into it.
        return new ModelTrainInfo.PostSearchDescription();
    }


    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        // No parameter checks for custom models
    }

    @Override
    public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp,
            PredictionMLTask task,
            int gsFolds) {
        List<WorkSet.ModelingSet> ret = new ArrayList<>();
        for (PredictionModelingParams.MLLibCustomGridParams params : pmp.custom_mllib) {
            // Disabled grids yield no set, so a task whose grids are all disabled expands to an
            // empty list.
            if (!params.enabled) continue;
            // A fresh params object per grid keeps sets apart: two enabled grids give two sets,
            // each holding only its own grid.
            PreTrainPredictionModelingParams rcmp = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.MLLIB_CUSTOM, pmp);
            rcmp.custom_mllib_grid = params;
            ret.add(new WorkSet.ModelingSet(rcmp));
        }
        return ret;
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        // There are no guarantees at this point
        return true;
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        // The optimized result is not read, so the returned params depend only on the ones used to
        // train.
        return getCopyWithGridStrategy(usedToTrain);
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams preTrain = regridifyToPreTrain(optimized, usedToTrain);
        // Appends rather than replaces, so calling this twice on one target adds the grid twice.
        target.custom_mllib.add(preTrain.custom_mllib_grid);
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        // Adds the trained params' grid object itself, not the copy that regridifyToPreTrain
        // produces.
        target.custom_mllib.add(usedToTrain.custom_mllib_grid);
    }
}
