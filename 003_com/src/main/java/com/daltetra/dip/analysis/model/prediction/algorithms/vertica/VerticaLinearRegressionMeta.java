/*
 * Describes the Vertica linear regression algorithm to the prediction modeling flow.
 * expandModeling turns a task's vertica_linear_regression params into at most one pre-train
 * modeling set, which carries those params as vertica_linreg_grid. The regridify and refresh
 * methods put that grid back into a task's params and mark it enabled, so a later expandModeling
 * on that task yields a set again. Models are reported as having no probabilities, and their
 * post-train descriptions are empty.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.vertica;

import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;

import java.util.ArrayList;
import java.util.List;

public class VerticaLinearRegressionMeta extends VerticaAlgorithmMeta {
	@Override
	public String generateName(PreTrainPredictionModelingParams rpmp) {
		return "Linear Regression (Vertica)";
	}

	@Override
	public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
		return new ModelTrainInfo.PreSearchDescription(rpmp);
	}

	@Override
	public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore, PreTrainPredictionModelingParams before,
			PostTrainPredictionModelingParams after) {
		// Returns an empty description whatever the before and after params hold.
		return new ModelTrainInfo.PostSearchDescription();
	}

	@Override
	public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
	}

	@Override
	public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task,
			int gsFolds) {
		PredictionModelingParams.VerticaLinearRegParams vp = pmp.vertica_linear_regression;
		
		List<WorkSet.ModelingSet> ret = new ArrayList<>();
		// Missing or disabled params yield an empty list, so this algorithm adds no modeling set
		// to the work.
		if(vp == null || !vp.enabled) return ret;
				
		PreTrainPredictionModelingParams rcmp = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.VERTICA_LINEAR_REGRESSION, pmp);
		// The grid is the task's own params object; no copy is made here.
		rcmp.vertica_linreg_grid = vp;
		ret.add(new WorkSet.ModelingSet(rcmp));
		return ret;
	}

	@Override
	public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
		return false;
	}

	@Override
	public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
		// The optimized params are not read: the result depends only on the params used to train.
		return getCopyWithGridStrategy(usedToTrain);
	}

	@Override
	public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized,
			PreTrainPredictionModelingParams usedToTrain) {
		PreTrainPredictionModelingParams preTrain = regridifyToPreTrain(optimized, usedToTrain);
		target.vertica_linear_regression = preTrain.vertica_linreg_grid;
		// Setting enabled makes expandModeling on target produce a set again; the grid taken from
		// the pre-train params must be non-null for this to run.
		target.vertica_linear_regression.enabled = true;
	}

	@Override
	public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
		// This assigns a reference, so setting enabled below also changes the grid held by
		// usedToTrain.
		target.vertica_linear_regression = usedToTrain.vertica_linreg_grid;
		target.vertica_linear_regression.enabled = true;
	}
}
