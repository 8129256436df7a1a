package com.daltetra.dip.analysis.ml.prediction.split;

import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;

/**
 * Base for prediction split generators that hold the SplitParams they were built with.
 */
public abstract class PredictionSplitGenerator extends SplitGenerator {

	protected SplitParams params;
	
	public PredictionSplitGenerator(MLTaskLoc taskLoc,
			AnalysisCoreParams coreParams, SplitParams params,
			AuthCtx authCtx) {
		super(taskLoc, coreParams, authCtx);
		this.params = params;
	}

	@Override
	public SplitDesc initSplitDesc(String expectedPolicyId, String expectedInstanceId, Schema schema) {
		// The descriptor gets JSON.deepCopy(params) rather than the params field itself.
		return new SplitDesc(expectedPolicyId, expectedInstanceId,
				JSON.<SplitParams>deepCopy(params), schema);
	}
}
