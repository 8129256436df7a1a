/*
 * Handles the H2O gradient boosting option of a prediction task. It validates the gbm_sparkling
 * block, turns an enabled block into one ModelingSet, and describes its family, tree count, depth
 * and learning rate. It also writes a grid back to the task. The ModelingSet and the task hold the
 * same grid object rather than a copy, so setting enabled on the way back changes that shared
 * object.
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

public class SparklingGBMMeta extends SparklingAlgorithmMeta {
	@Override
	public String generateName(PreTrainPredictionModelingParams rpmp) {
		return "Gradient Boosting (H2O)";
	}

	@Override
	public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
		// Lists family, tree count, depth and learning rate in that order, under the short display
		// keys "trees", "depth" and "learning_rate".
		return new ModelTrainInfo.PreSearchDescription(rpmp)
                .withSVParam("family", rpmp.gbm_sparkling_grid.family)
                .withSVParam("trees", rpmp.gbm_sparkling_grid.ntrees)
                .withSVParam("depth", rpmp.gbm_sparkling_grid.max_depth)
                .withSVParam("learning_rate", rpmp.gbm_sparkling_grid.learn_rate)
                ;
	}

	@Override
	public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
		// Reads the grid from before, so the values shown after training match the pre-train
		// description.
		return new ModelTrainInfo.PostSearchDescription()
                .withSVParam("family", before.gbm_sparkling_grid.family)
                .withSVParam("trees", before.gbm_sparkling_grid.ntrees)
                .withSVParam("depth", before.gbm_sparkling_grid.max_depth)
                .withSVParam("learning_rate", before.gbm_sparkling_grid.learn_rate)
                ;
	}

	@Override
	public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
		// Here validate() runs before the sparse warning is recorded; a null or disabled block
		// triggers neither.
		if (pmp.gbm_sparkling != null && pmp.gbm_sparkling.enabled) {
			pmp.gbm_sparkling.validate();
			checks.addWarningSparse("GBM");
		}
	}

	@Override
	public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
		List<WorkSet.ModelingSet> ret = new ArrayList<>();
		// Yields an empty list when the block is null or disabled, otherwise one modeling set
		// carrying pmp's own grid object.
		if (pmp.gbm_sparkling != null && pmp.gbm_sparkling.enabled) {
			PreTrainPredictionModelingParams rcmp = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.SPARKLING_GBM, pmp);
			rcmp.gbm_sparkling_grid = pmp.gbm_sparkling;
			ret.add(new WorkSet.ModelingSet(rcmp));
		}
		return ret;
	}


	@Override
	public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
		// Derived from usedToTrain alone, through the inherited getCopyWithGridStrategy.
		return getCopyWithGridStrategy(usedToTrain);
	}

	@Override
	public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
		PreTrainPredictionModelingParams preTrain = regridifyToPreTrain(optimized, usedToTrain);
		target.gbm_sparkling = preTrain.gbm_sparkling_grid;
		// Enables the grid object that target now holds, so the task has gradient boosting
		// switched on.
		target.gbm_sparkling.enabled = true;
	}

	@Override
	public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
		target.gbm_sparkling = usedToTrain.gbm_sparkling_grid;
		// target and usedToTrain share one grid object here, so enabling it affects both.
		target.gbm_sparkling.enabled = true;
	}
}
