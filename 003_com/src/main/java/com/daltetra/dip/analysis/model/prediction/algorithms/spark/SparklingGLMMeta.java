/*
 * Handles the H2O GLM option of a prediction task. It checks feature preprocessing and parameters,
 * turns an enabled glm_sparkling block into one ModelingSet, and describes its alpha and lambda.
 * It also writes a grid back to the task. Validation scans every feature's preprocessing and warns
 * about categorical inputs left with no category handling. The ModelingSet and the task share the
 * grid object instead of copying it, so enabling it on the way back changes that shared object.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.spark;

import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;
import com.daltetra.dip.analysis.model.preprocessing.CatFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;

import java.util.ArrayList;
import java.util.List;

public class SparklingGLMMeta extends SparklingAlgorithmMeta {
	@Override
	public String generateName(PreTrainPredictionModelingParams rpmp) {
		return "GLM (H2O)";
	}

	@Override
	public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
		// Shows only alpha and lambda from the grid.
		return new ModelTrainInfo.PreSearchDescription(rpmp)
                .withSVParam("alpha", rpmp.glm_sparkling_grid.alpha)
                .withSVParam("lambda", rpmp.glm_sparkling_grid.lambda)
                ;
	}

	@Override
	public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
		return new ModelTrainInfo.PostSearchDescription()
                .withSVParam("alpha", before.glm_sparkling_grid.alpha)
                .withSVParam("lambda", before.glm_sparkling_grid.lambda)
                ;
	}

	@Override
	public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
		if (pmp.glm_sparkling != null && pmp.glm_sparkling.enabled) {
			// Nothing is checked or warned about when the block is null or disabled.
			for (FeaturePreprocessingParams par : task.getPreprocessingParams().per_feature.values()) {
				if (par.role == FeaturePreprocessingParams.Role.INPUT && par.type == FeaturePreprocessingParams.FeatureType.CATEGORY) {
					// The cast is reached only for CATEGORY features, because the condition above
					// checks the type first. There is no break, so each unhandled categorical
					// input adds its own warning: two such features give two identical warnings.
					if (((CatFeaturePreprocessingParams) par).category_handling == CatFeaturePreprocessingParams.CategoryHandlingMethod.NONE) {
						checks.addWarning("Unhandled categorical feature in H2O GLM", "H2O's GLM may give inconsistent result if no category handling is chosen "
								+ "(in particular if unknown categories are encountered while scoring)."
								+ " You may want to choose another processing method if such a situation may arise.");
					}
				}
			}
			// Parameter validation and the sparse warning come only after the whole feature scan.
			pmp.glm_sparkling.validate();
			checks.addWarningSparse("GLM (H2O)");
		}
	}

	@Override
	public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
		List<WorkSet.ModelingSet> ret = new ArrayList<>();
		// Empty list when the block is null or disabled, otherwise one set carrying pmp's own grid
		// object.
		if (pmp.glm_sparkling != null && pmp.glm_sparkling.enabled) {
			PreTrainPredictionModelingParams rcmp = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.SPARKLING_GLM, pmp);
			rcmp.glm_sparkling_grid = pmp.glm_sparkling;
			ret.add(new WorkSet.ModelingSet(rcmp));
		}
		return ret;
	}


	@Override
	public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
		// Derived from usedToTrain through the inherited getCopyWithGridStrategy.
		return getCopyWithGridStrategy(usedToTrain);
	}

	@Override
	public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
		PreTrainPredictionModelingParams preTrain = regridifyToPreTrain(optimized, usedToTrain);
		target.glm_sparkling = preTrain.glm_sparkling_grid;
		// Enables the grid object that target now holds, so the task has GLM switched on.
		target.glm_sparkling.enabled = true;
	}

	@Override
	public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
		target.glm_sparkling = usedToTrain.glm_sparkling_grid;
		// target and usedToTrain share one grid object, so enabling it changes both.
		target.glm_sparkling.enabled = true;
	}
}
