/*
 * Trains clustering models in parallel worker threads that share one work queue. train prepares
 * the split, writes split_ref.json, dispatches work, then starts at least one
 * ClusteringTrainAdditionalThread and joins them all. Starting threads, aborting, listing pids and
 * marking failures all lock on the handler. If the main loop throws, every model not yet done is
 * marked failed and the exception is rethrown.
 */
package com.daltetra.dip.analysis.ml.clustering;

import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.shared.ModelStateHelper;
import com.daltetra.dip.analysis.ml.shared.PRNSTrainThread;
import com.daltetra.dip.analysis.ml.shared.WorkSetPreparator;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/*
 * Regular clustering handler, running the training in concurrent worker threads
 * 
 */
public class PyRegularNoSaveClusteringHandler extends AbstractClusteringMLTaskHandler {
    /**
     * Threads started by train; added to and read only while holding the lock on this.
     */
    private List<ClusteringTrainAdditionalThread> processingThreads = new ArrayList<ClusteringTrainAdditionalThread>();
    /**
     * Stays null when the first constructor is used, and is passed unchanged to every worker.
     */
    private Set<String> fullModelIds;
    
    public PyRegularNoSaveClusteringHandler(AnalysisCoreParams acp, MLTaskLoc taskLoc, ClusteringMLTask task, String sessionId, AuthCtx user) {
        super(acp, taskLoc, task, sessionId, user);
    }

    public PyRegularNoSaveClusteringHandler(AnalysisCoreParams acp, MLTaskLoc taskLoc, ClusteringMLTask task, String sessionId, Set<String> fullModelIds, AuthCtx user) {
        super(acp, taskLoc, task, sessionId, user);
        this.fullModelIds = fullModelIds;
    }

    @Override
    public void init(WorkSetPreparator preparator) throws Exception {
        super.init_(preparator);
    }

    @Override
    public synchronized void abort() {
        logger.info("Aborting " + sessionId);
        // Because abort is synchronized, it sees either none or all of the threads started by
        // train, never a partial list.
        PRNSTrainThread.abort(processingThreads);
    }

    @Override
    public void train() throws Exception {
        try {
            SplitDesc splitDesc = prepareSplits();
            JSON.prettyToFile(new SplitDesc.SplitRef(splitDesc.instanceId), new File(MLPaths.sessionFolder(taskLoc, sessionId), "split_ref.json"));
            dispatchWork();
            
            synchronized (this) {
                // At least one worker runs even when the setting is 0 or negative: 0 gives 1
                // thread, 4 gives 4.
                for (int i = 0; i < Math.max(1, task.maxConcurrentModelTraining); i++) {
                    ClusteringTrainAdditionalThread tat = new ClusteringTrainAdditionalThread(user, workQueue, fullModelIds, splitDesc, taskLoc, rccp, sessionId, this, task);
                    tat.start();
                    processingThreads.add(tat);
                }
            }
            
            // Joining outside the lock lets abort and getKernelPids take it while training runs.
            PRNSTrainThread.join(processingThreads);
            logger.info("Train done");
        } catch(Exception e) {
            logger.error("Failure while training main loop", e);
            synchronized (this) {
                for (WorkSet.PreprocessingSet pps : this.ws.preprocessingSets) {
                    ModelStateHelper.markAllNotDoneAsFailed(pps, e);
                }
            }
            throw e;
        }
    }

    @Override
    public List<Integer> getKernelPids() {
        List<Integer> workingPids = Lists.newArrayList();
        synchronized (this) {
            for (ClusteringTrainAdditionalThread tat : processingThreads) {
                int pid = tat.getWorkingPid();
                // A pid of 0 means the thread has no working process and is skipped.
                if (pid != 0) {
                    workingPids.add(pid);
                }
            }
        }
        return workingPids;
    }
}
