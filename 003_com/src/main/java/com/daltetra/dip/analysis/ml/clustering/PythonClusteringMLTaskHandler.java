/*
 * Drives clustering training on the Python backend. init resolves the core parameters, writes them
 * to disk and prepares the expanded work set. prepareSplits refreshes the sample split through a
 * ClusteringSampleExtractor. createTrainThread builds training threads from the state that init
 * and the constructor set. The number of threads comes from the task's concurrency setting, with a
 * floor of one.
 */
package com.daltetra.dip.analysis.ml.clustering;

import com.daltetra.dip.analysis.ml.DKUMLUtils;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.PythonMLTaskHandler;
import com.daltetra.dip.analysis.ml.clustering.extract.ClusteringSampleExtractor;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.shared.PRNSTrainThread;
import com.daltetra.dip.analysis.ml.shared.WorkSetPreparator;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.clustering.ResolvedClusteringCoreParams;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.security.AuthCtx;

import java.util.Set;

public class PythonClusteringMLTaskHandler extends PythonMLTaskHandler<ClusteringMLTask> {

    /**
     * Only the six-argument constructor sets this. With the other constructor, the train threads
     * receive null.
     */
    private Set<String> fullModelIds;
    /**
     * Set in init, so createTrainThread must run after init or the threads get a null rccp.
     */
    protected ResolvedClusteringCoreParams rccp;

    @Override
    protected PRNSTrainThread createTrainThread(SplitDesc splitDesc) {
        // Each thread shares the handler's work queue and gets this handler as a reference back to
        // it.
        return new ClusteringTrainAdditionalThread(user, workQueue, fullModelIds, splitDesc, taskLoc, rccp, sessionId, this, task);
    }

    public PythonClusteringMLTaskHandler(AnalysisCoreParams acp, MLTaskLoc taskLoc, ClusteringMLTask task, String sessionId, AuthCtx user) {
        super(acp, taskLoc, task, sessionId, user);
    }

    public PythonClusteringMLTaskHandler(AnalysisCoreParams acp, MLTaskLoc taskLoc, ClusteringMLTask task, String sessionId, Set<String> fullModelIds, AuthCtx user) {
        super(acp, taskLoc, task, sessionId, user);
        this.fullModelIds = fullModelIds;
    }

    @Override
    public void init(WorkSetPreparator preparator) throws Exception {
        this.rccp = task.buildResolvedCoreParams(acp.projectKey);
        DKUMLUtils.dumpParamsOnDisk(acp, taskLoc, task, sessionId, rccp);
        this.ws = new ClusteringParamsExpander(task, sessionId).expand();
        preparator.prepare(ws);
    }

    @Override
    protected SplitDesc prepareSplits() throws Exception {
        ClusteringSampleExtractor cse = new ClusteringSampleExtractor(taskLoc, acp, task.sampling, user);
        // Rebuilds the sample only when the extractor finds it stale. The descriptor is read back
        // afterwards, so it is always the current one.
        cse.updateSplitIfNeeded_NT();
        SplitDesc splitDesc = cse.getUpToDateSplitDesc();
        // A clustering split has no test part. The assert only takes effect when the JVM has
        // assertions enabled.
        assert splitDesc.testPath == null;

        return splitDesc;
    }

    @Override
    protected void checkSplits(SplitDesc splitDesc) {
    }

    @Override
    protected String getDSSMetricName() {
        return "dku.ml.clusteringTrain.pyRegularNoSaveTrain";
    }

    @Override
    protected int getThreadCountToRun() {
        // A setting of 0 or a negative number still runs one thread. A setting of 4 runs four.
        return Math.max(1, task.maxConcurrentModelTraining);
    }
}
