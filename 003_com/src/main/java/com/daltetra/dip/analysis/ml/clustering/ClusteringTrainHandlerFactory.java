/*
 * Picks the concrete clustering handler for a task's backend type. H2O and MLLIB both map to
 * MLLibClusteringHandler, PY_MEMORY maps to PyRegularNoSaveClusteringHandler, and any other value
 * throws an IllegalArgumentException-style error. The second overload also accepts fullModelIds,
 * but passes them only to the Python handler, and its declared return type is the plain
 * ClusteringMLTaskHandler.
 */
package com.daltetra.dip.analysis.ml.clustering;

import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.ErrorContext;

import java.util.Set;

public class ClusteringTrainHandlerFactory {

    /**
     * The private constructor leaves the class as static factory methods only.
     */
    private ClusteringTrainHandlerFactory() {}

    public static AbstractClusteringMLTaskHandler build(AnalysisCoreParams acp, MLTaskLoc taskLoc, ClusteringMLTask task, String sessionId,
            AuthCtx user) throws Exception {

        // Checked first because a switch on a null enum value would throw a NullPointerException.
        ErrorContext.checkNotNull(task.backendType);
        switch (task.backendType) {
            case H2O:
            case MLLIB:
                return new MLLibClusteringHandler(acp, taskLoc, task, sessionId, user);
            case PY_MEMORY:
                return new PyRegularNoSaveClusteringHandler(acp, taskLoc, task, sessionId, user);
            default:
                throw ErrorContext.iaef("Unsupported clustering ML backend: %s", task.backendType);
        }
    }

    /**
     * The MLLib branch here uses the same constructor as the first overload, so fullModelIds has
     * no effect for the H2O and MLLIB backends.
     */
    public static ClusteringMLTaskHandler build(AnalysisCoreParams acp, MLTaskLoc taskLoc, ClusteringMLTask task, String sessionId,
            Set<String> fullModelIds, AuthCtx user) throws Exception {
        ErrorContext.checkNotNull(task.backendType);
        switch (task.backendType) {
            case H2O:
            case MLLIB:
                return new MLLibClusteringHandler(acp, taskLoc, task, sessionId, user);
            case PY_MEMORY:
                return new PyRegularNoSaveClusteringHandler(acp, taskLoc, task, sessionId, fullModelIds, user);
            default:
                throw ErrorContext.iaef("Unsupported prediction ML backend: %s", task.backendType);
        }
    }
}
