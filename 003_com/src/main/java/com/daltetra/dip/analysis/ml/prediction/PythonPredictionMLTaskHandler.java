/*
 * Creates training threads for a prediction task. Each thread receives the Python function name
 * that the handling strategy picks for the task as its kernel command, plus the strategy's forced
 * environment variables. Every thread shares this handler's work queue, model id filter and
 * session, and uses the handler itself as the sync object.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.shared.PRNSTrainThread;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.security.AuthCtx;

import java.util.List;

public class PythonPredictionMLTaskHandler extends AbstractPythonPredictionMLTaskHandler {

    public PythonPredictionMLTaskHandler(AnalysisCoreParams acp, MLTaskLoc taskLoc, PredictionMLTask pmt, PredictionMLTaskHandlingStrategy predictionMLTaskHandlingStrategy, String sessionId, List<FullModelId> fullModelIds, AuthCtx user) {
        super(acp, taskLoc, pmt, predictionMLTaskHandlingStrategy, sessionId, fullModelIds, user);
    }
    
    @Override
    protected PRNSTrainThread createTrainThread(SplitDesc splitDesc) {
        // The strategy picks the command per task, so the same thread class can run different
        // kernel functions.
        String pyfunc = predictionMLTaskHandlingStrategy.getPythonFunction(task);
        // Passing this as the sync argument makes the handler the shared lock object for the
        // thread.
        PredictionTrainAdditionalThread thread = new PredictionTrainAdditionalThread(user, workQueue, fullModelIds, splitDesc, taskLoc, rpcp, sessionId, task, this, pyfunc);
        // Env vars are forced after construction but before the thread is returned to the caller
        // that runs it.
        thread.forceEnvVars(predictionMLTaskHandlingStrategy.getForcedEnvVars());
        return thread;
    }
}
