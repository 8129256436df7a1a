/*
 * Contract for a pluggable strategy; every method but getForcedEnvVars receives the
 * PredictionMLTask, so implementations may answer per task.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;

import java.util.Map;

public interface PredictionMLTaskHandlingStrategy {
	public String getDSSMetricName(PredictionMLTask mlTask);

	public void checkSplit(PredictionMLTask mlTask, SplitDesc splitDesc);

	public String getPythonFunction(PredictionMLTask mlTask);

	/**
	 * Declared to throw Exception, so callers must catch or propagate any expansion failure.
	 */
	public WorkSet expandPredictionParams(PredictionMLTask mlTask, String token) throws Exception;

	public int getThreadCountToRun(PredictionMLTask mlTask);

	public Map<String, String> getForcedEnvVars();
}
