/*
 * Handles the H2O naive Bayes option of a prediction task. It validates the nb_sparkling block and
 * warns once if any input feature is not a categorical left with no category handling. An enabled
 * block becomes one ModelingSet, and the methods describe its smoothing and minimum standard
 * deviation and write a grid back to the task. The ModelingSet and the task share the grid object
 * rather than a copy, so setting enabled on the way back changes that shared object.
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

public class SparklingNBMeta extends SparklingAlgorithmMeta {
	@Override
	public String generateName(PreTrainPredictionModelingParams rpmp) {
		return "Naive Bayes (H2O)";
	}

	@Override
	public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
		// Shows the laplace value under the key "smoothing" and min_std_dev under "min_std".
		return new ModelTrainInfo.PreSearchDescription(rpmp)
                .withSVParam("smoothing", rpmp.nb_sparkling_grid.laplace)
                .withSVParam("min_std", rpmp.nb_sparkling_grid.min_std_dev)
                ;
	}

	@Override
	public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
		// Reads from before, so the values after training match the pre-train description.
		return new ModelTrainInfo.PostSearchDescription()
                .withSVParam("smoothing", before.nb_sparkling_grid.laplace)
                .withSVParam("min_std", before.nb_sparkling_grid.min_std_dev)
                ;
	}

	@Override
	public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
		if (pmp.nb_sparkling != null && pmp.nb_sparkling.enabled) {
			// validate() and the sparse warning run before the feature scan, unlike the GLM check.
			pmp.nb_sparkling.validate();
			checks.addWarningSparse("Naive Bayes (H2O)");
			for (FeaturePreprocessingParams par : task.getPreprocessingParams().per_feature.values()) {
				// Features with another role are skipped. An input warns when it is not CATEGORY,
				// or is CATEGORY with handling other than NONE; the cast runs only in the second
				// case because || stops on a non-categorical type. A numeric input plus a
				// categorical input set to NONE warns because of the numeric one.
				if (par.role == FeaturePreprocessingParams.Role.INPUT && (par.type != FeaturePreprocessingParams.FeatureType.CATEGORY || ((CatFeaturePreprocessingParams) par).category_handling != CatFeaturePreprocessingParams.CategoryHandlingMethod.NONE)) {
					checks.addWarning("Non-categorical in Naive Bayes", "You have selected non-categorical features, or have chosen a method other than "
							+ "'Let H2O handle the feature' for a categorical feature. This is not supported for Naive Bayes"
							+ " and may lead to errors.");
					// Stops at the first offending feature, so at most one warning is added
					// however many features qualify.
					break;
				}
			}
		}
	}

	@Override
	public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
		List<WorkSet.ModelingSet> ret = new ArrayList<>();
		// Empty list when the block is null or disabled, otherwise one set carrying pmp's own grid
		// object.
		if (pmp.nb_sparkling != null && pmp.nb_sparkling.enabled) {
			PreTrainPredictionModelingParams rcmp = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.SPARKLING_NB, pmp);
			rcmp.nb_sparkling_grid = pmp.nb_sparkling;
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
		target.nb_sparkling = preTrain.nb_sparkling_grid;
		// Enables the grid object that target now holds, so the task has naive Bayes switched on.
		target.nb_sparkling.enabled = true;
	}

	@Override
	public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
		// target and usedToTrain share one grid object, so enabling it changes both.
		target.nb_sparkling = usedToTrain.nb_sparkling_grid;
		target.nb_sparkling.enabled = true;
	}
}
