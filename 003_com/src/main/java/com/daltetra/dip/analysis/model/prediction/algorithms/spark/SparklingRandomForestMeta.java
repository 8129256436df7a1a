/*
 * Handles the H2O random forest option of a prediction task. It validates the rf_sparkling block,
 * turns an enabled block into one ModelingSet, and describes its tree count, depth and features
 * tried per split. It also writes a grid back to the task. The ModelingSet and the task hold the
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

public class SparklingRandomForestMeta extends SparklingAlgorithmMeta {
	@Override
	public String generateName(PreTrainPredictionModelingParams rpmp) {
		return "Random Forest (H2O)";
	}

	@Override
	public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
		// Shows ntrees, max_depth and mtries under the keys "trees", "depth" and "features".
		return new ModelTrainInfo.PreSearchDescription(rpmp)
                .withSVParam("trees", rpmp.rf_sparkling_grid.ntrees)
                .withSVParam("depth", rpmp.rf_sparkling_grid.max_depth)
                .withSVParam("features", rpmp.rf_sparkling_grid.mtries)
                ;
	}

	@Override
	public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
		// Reads from before, so the values after training match the pre-train description.
		return new ModelTrainInfo.PostSearchDescription()
                .withSVParam("trees", before.rf_sparkling_grid.ntrees)
                .withSVParam("depth", before.rf_sparkling_grid.max_depth)
                .withSVParam("features", before.rf_sparkling_grid.mtries)
                ;
	}

	@Override
	public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
		// validate() runs before the sparse warning; a null or disabled block triggers neither.
		if (pmp.rf_sparkling != null && pmp.rf_sparkling.enabled) {
			pmp.rf_sparkling.validate();
			checks.addWarningSparse("Random Forests (H2O)");
		}
	}

	@Override
	public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
		List<WorkSet.ModelingSet> ret = new ArrayList<>();
		// Empty list when the block is null or disabled, otherwise one set carrying pmp's own grid
		// object.
		if (pmp.rf_sparkling != null && pmp.rf_sparkling.enabled) {
			PreTrainPredictionModelingParams rcmp = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.SPARKLING_RF, pmp);
			rcmp.rf_sparkling_grid = pmp.rf_sparkling;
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
		target.rf_sparkling = preTrain.rf_sparkling_grid;
		// Enables the grid object that target now holds, so the task has random forest switched
		// on.
		target.rf_sparkling.enabled = true;
	}

	@Override
	public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
		// target and usedToTrain share one grid object here, so enabling it affects both.
		target.rf_sparkling = usedToTrain.rf_sparkling_grid;
		target.rf_sparkling.enabled = true;
	}
}
