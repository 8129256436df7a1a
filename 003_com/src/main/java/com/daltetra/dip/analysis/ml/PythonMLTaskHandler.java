/*
 * Drives a Python-based training session. train prepares the splits, writes a split_ref.json
 * pointing at the split instance into the session folder and dispatches work; runTraining then
 * starts as many threads as the subclass asks for and waits for all of them. processingThreads and
 * the aborting flag are the shared state. abort sets the flag and forwards to every thread, and
 * partial abort forwards a list of model ids. The monitor on this guards thread creation against
 * aborts. Subclasses supply split preparation, thread creation, the metric name and the thread
 * count.
 */
package com.daltetra.dip.analysis.ml;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.shared.ModelStateHelper;
import com.daltetra.dip.analysis.ml.shared.PRNSTrainThread;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.distributed.metrics.ContainerUsageMetrics;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PythonMLTaskHandler<T extends MLTask> extends MLTaskHandler<T> {

    protected final List<PRNSTrainThread> processingThreads = new ArrayList<PRNSTrainThread>();
    private boolean aborting = false;

    public PythonMLTaskHandler(AnalysisCoreParams acp, MLTaskLoc taskLoc, T task, String sessionId, AuthCtx user) {
        super(acp, taskLoc, task, sessionId, user);
    }

    @Override
    public synchronized void abort() {
        // The flag is set before the threads are signalled, so that once join returns, runTraining
        // ends with an InterruptedException instead of a normal finish.
        aborting = true;
        logger.info("Aborting " + sessionId);
        PRNSTrainThread.abort(processingThreads);
    }

    public synchronized boolean isAborting() {
        return aborting;
    }

    @Override
    public synchronized void abort(List<FullModelId> fullModelIdSet) throws IOException {
        logger.info("Partial abort " + sessionId);
        for (PRNSTrainThread tat : processingThreads) {
            tat.partialAbort(fullModelIdSet);
        }
    }

    protected abstract PRNSTrainThread createTrainThread(SplitDesc splitDesc);

    protected abstract SplitDesc prepareSplits() throws Exception;

    protected abstract void checkSplits(SplitDesc splitDesc);

    protected abstract String getDSSMetricName();

    protected abstract int getThreadCountToRun();

    @Override
    public void train() throws Exception {
        // Marked before the try, so every train call is counted whether it later fails or not.
        DSSMetrics.registry().meter(getDSSMetricName()).mark();
        try {
            // Prepare splits
            SplitDesc splitDesc = prepareSplits();

            JSON.prettyToFile(new SplitDesc.SplitRef(splitDesc.instanceId), new File(MLPaths.sessionFolder(taskLoc, sessionId), "split_ref.json"));

            dispatchWork();

            runTraining(splitDesc);
        } catch (Exception e) {
            // Mark pending models as failed
            logger.error("Failure while training main loop", e);

            // Under the handler's monitor, the models that are not done in every preprocessing set
            // are marked failed with this exception, which is then rethrown to the caller.
            synchronized (this) {
                for (WorkSet.PreprocessingSet pps : ws.preprocessingSets) {
                    ModelStateHelper.markAllNotDoneAsFailed(pps, e);
                }
            }
            throw e;
        }
    }

    protected void runTraining(SplitDesc splitDesc) throws InterruptedException {
        synchronized (this) {
            // getThreadCountToRun is evaluated again on each iteration. Because the threads are
            // created and started while the monitor is held, a concurrent abort runs either before
            // any thread is registered or after all of them have started.
            for (int i = 0; i < getThreadCountToRun(); i++) {
                PRNSTrainThread tat = createTrainThread(splitDesc);
                processingThreads.add(tat);
                tat.start();
            }
        }

        // The join happens outside the monitor, so the synchronized abort can still run while this
        // thread waits.
        PRNSTrainThread.join(processingThreads);

        if (aborting) {
            throw new InterruptedException("Training aborted");
        }

        logger.info("Train done");
    }

    @Override
    public List<Integer> getKernelPids() {
        List<Integer> workingPids = Lists.newArrayList();
        for (PRNSTrainThread tat : processingThreads) {
            int pid = tat.getWorkingPid();
            // A pid of 0 is left out, so the list can be shorter than the number of threads.
            if (pid != 0) {
                workingPids.add(pid);
            }
        }
        return workingPids;
    }

    @Override
    public Map<FullModelId, ContainerUsageMetrics> getContainerUsageMetricsPerModel() {
        Map<FullModelId, ContainerUsageMetrics> containerUsageMetricsPerModel = new HashMap<>();
        for (PRNSTrainThread tat : processingThreads) {
            ContainerUsageMetrics containerUsageMetricsForThread = tat.getContainerUsageMetrics();
            for (FullModelId fmi : tat.getCurrentFullModelIds()) {
                // Each model id a thread is working on maps to that thread's metrics; if two
                // threads list the same id, the later thread's value wins because put overwrites.
                containerUsageMetricsPerModel.put(fmi, containerUsageMetricsForThread);
            }
        }
        return containerUsageMetricsPerModel;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.analysis");
}
