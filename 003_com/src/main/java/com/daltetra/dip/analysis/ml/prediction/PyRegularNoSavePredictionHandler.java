/*
 * Trains in-memory Python or Keras prediction models on a single train/test split, using a pool of
 * worker threads that take jobs from a shared work queue. init sets up the base handler and lets
 * the preparator fill the work set ws, which train's failure path later reads. train prepares the
 * splits and rejects an empty train or test set before writing anything. It then records a split
 * reference in the session folder, dispatches the work, starts at least one worker and waits for
 * every worker. The abort, PID and metrics methods all act on the worker threads that train
 * started.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.distributed.metrics.ContainerUsageMetrics;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.shared.ModelStateHelper;
import com.daltetra.dip.analysis.ml.shared.PRNSTrainThread;
import com.daltetra.dip.analysis.ml.shared.WorkSetPreparator;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PyRegularNoSavePredictionHandler extends AbstractPredictionMLTaskHandler {

    /**
     * Filled by train while holding the handler lock. Both abort methods take the same lock, so
     * they see either no workers or every worker started.
     */
    protected List<PredictionTrainAdditionalThread> processingThreads = new ArrayList<>();
    /**
     * Stays null when the constructor without a list is used, and is passed unchanged to each
     * worker.
     */
    protected List<FullModelId> fullModelIds;

    public PyRegularNoSavePredictionHandler(AnalysisCoreParams acp, MLTaskLoc taskLoc, PredictionMLTask task, String sessionId, AuthCtx user) {
        super(acp, taskLoc, task, sessionId, user);
    }

    public PyRegularNoSavePredictionHandler(AnalysisCoreParams acp, MLTaskLoc taskLoc, PredictionMLTask task, String sessionId, List<FullModelId> fullModelIds, AuthCtx user) {
        super(acp, taskLoc, task, sessionId, user);
        this.fullModelIds = fullModelIds;
    }

    @Override
    public void init(WorkSetPreparator preparator) throws Exception {
        // Passes false where the k-fold handler passes true.
        super.init_(false);
        preparator.prepare(ws);
    }

    @Override
    public synchronized void abort() {
        logger.info("Aborting " + sessionId);
        PRNSTrainThread.abort(processingThreads);
    }

    @Override
    public synchronized void abort(List<FullModelId> fullModelIds) throws IOException {
        logger.info("Partial abort " + sessionId);
        for(PredictionTrainAdditionalThread tat: processingThreads) {
            tat.partialAbort(fullModelIds);
        }
    }

    @Override
    public void train() throws Exception {
        DSSMetrics.registry().meter("dku.ml.predictionTrain.pyRegularNoSaveTrain").mark();
        try {
            SplitDesc splitDesc = prepareSplits();
            // Both checks run before the split reference is written or any work is dispatched, so
            // an empty side stops training early. Because they run inside the try, every model not
            // yet done is still marked failed.
            if (splitDesc.trainRows == 0) {
                throw ErrorContext.iae("Train set is empty. Please check your train & validation settings");
            }
            if (splitDesc.testRows == 0) {
                throw ErrorContext.iae("Test set is empty. Please check your train & validation settings");
            }

            // Only the split's instance id is written, as split_ref.json in the session folder.
            JSON.prettyToFile(new SplitDesc.SplitRef(splitDesc.instanceId), new File(MLPaths.sessionFolder(taskLoc, sessionId), "split_ref.json"));

            dispatchWork();

            synchronized(this) {
                // At least one worker always starts: a limit of 0 or less gives 1 thread, a limit
                // of 3 gives 3.
                for(int i = 0; i < Math.max(1, task.maxConcurrentModelTraining); i++) {
                    // Keras tasks run the train_prediction_keras routine, and every other backend
                    // runs train_prediction_models_nosave.
                    PredictionTrainAdditionalThread tat = new PredictionTrainAdditionalThread(user, workQueue, fullModelIds, splitDesc, taskLoc, rpcp, sessionId, task,
                        this, task.backendType == MLTask.BackendType.KERAS ? "train_prediction_keras" : "train_prediction_models_nosave");
                    tat.start();
                    processingThreads.add(tat);
                }
            }

            // Blocks until every worker has finished.
            PRNSTrainThread.join(processingThreads);
            logger.info("Train done");
        } catch (Exception e) {
            logger.error("Failure while training main loop", e);
            // On any failure, every model not yet done in every preprocessing set is marked failed
            // with this exception, and the exception is then rethrown.
            synchronized(this) {
                for(WorkSet.PreprocessingSet pps: ws.preprocessingSets) {
                    ModelStateHelper.markAllNotDoneAsFailed(pps, e);
                }
            }
            throw e;
        }
    }

    @Override
    public List<Integer> getKernelPids() {
        List<Integer> workingPids = Lists.newArrayList();
        for (PredictionTrainAdditionalThread tat : processingThreads) {
            int pid = tat.getWorkingPid();
            // A pid of 0 means the worker has no running process. Workers reporting 0, 1234 and 0
            // give [1234].
            if (pid != 0) {
                workingPids.add(pid);
            }
        }
        return workingPids;
    }

    @Override
    public Map<FullModelId, ContainerUsageMetrics> getContainerUsageMetricsPerModel() {
        Map<FullModelId, ContainerUsageMetrics> containerUsageMetricsPerModel = new HashMap<>();

        for (PredictionTrainAdditionalThread tat : processingThreads) {
            ContainerUsageMetrics containerUsageMetricsForThread = tat.getContainerUsageMetrics();
            // Every model a worker currently holds maps to that worker's one metrics object. If
            // two workers report the same id, the later worker in the list wins.
            for (FullModelId fmi : tat.getCurrentFullModelIds()) {
                containerUsageMetricsPerModel.put(fmi, containerUsageMetricsForThread);
            }
        }
        return containerUsageMetricsPerModel;
    }

    private static Logger logger = Logger.getLogger("dku.analysis.prediction");
}
