/*
 * Declares how the split status of an ML task at a given location is looked up under an auth
 * context: one method takes a prediction task, the other a clustering task, and either may throw
 * any exception.
 */
package com.daltetra.dip.analysis.coreservices;

import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.security.AuthCtx;

public interface ISplitsStatusService {
    SplitsStatusService.SplitStatus getSplitStatus_NT(AnalysisCoreParams params, MLTaskLoc loc, PredictionMLTask mlTask, AuthCtx authCtx) throws Exception;

    SplitsStatusService.SplitStatus getCSplitStatus_NT(AnalysisCoreParams params, MLTaskLoc loc, ClusteringMLTask mlTask, AuthCtx authCtx) throws Exception;
}
