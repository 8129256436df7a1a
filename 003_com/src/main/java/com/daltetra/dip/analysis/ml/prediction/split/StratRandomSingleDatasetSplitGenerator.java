/*
 * Extends the random split generator so that the stratification partition becomes part of the
 * expected instance id. The parent's id gets a suffix from StratifiedModelUtils when a partition
 * is given, or "-base" when it is null. Everything else is inherited.
 */
package com.daltetra.dip.analysis.ml.prediction.split;

import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.prediction.assertions.MLAssertionsParams;
import com.daltetra.dip.partitioning.StratifiedModelUtils;
import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;

/*
 * Stratefied version of the {@link RandomSingleDatasetSplitGenerator}
 */
public class StratRandomSingleDatasetSplitGenerator extends RandomSingleDatasetSplitGenerator {

	/**
	 * Null means no stratification partition, and it selects the fixed "-base" suffix.
	 */
	private String partition;
	public StratRandomSingleDatasetSplitGenerator(AnalysisCoreParams coreParams, MLTaskLoc taskLoc, SplitParams params, AuthCtx user, String _partition, MLAssertionsParams assertionsParams) {
		// This parent constructor takes taskLoc before coreParams and has no assertion parameter.
		super(taskLoc, coreParams, params, user);
		// The assertion parameters are set on the inherited field after the parent constructor
		// runs.
		this.assertionsParams = assertionsParams;
		partition = _partition;
	}

	/*
	 * => In stratified splitting, the split generation parameters affect the instanceId
	 */
    @Override
    public String getExpectedInstanceId_NT() throws IOException {
        // Whether partition is null decides the suffix, so partitioned and unpartitioned runs on
        // the same parent id expect different ids.
        if(partition != null)
        	return super.getExpectedInstanceId_NT() + StratifiedModelUtils.generatePartitionSuffix(partition);
        else
        	return super.getExpectedInstanceId_NT() + "-base";
    }
    
}
