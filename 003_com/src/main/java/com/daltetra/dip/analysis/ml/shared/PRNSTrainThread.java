/*
 * Runs a worker thread that drains a shared queue of preprocessing sets and runs each one in its
 * own ML kernel, either local or in a container. For each set, run selects the execution mode,
 * opens a kernel link and starts the kernel. It then publishes kernel and link into the set under
 * the shared sync object and hands the set to the subclass's process. Afterwards it either waits
 * for results and calls postProcess or fetches the kernel's error, always tears down kernel and
 * link, and marks unfinished models as failed on error. Other threads stop work through the static
 * abort (flag, kernel kill, interrupt) or through partialAbort, which prunes the queue and aborts
 * the running kernel when it trains one of the given models.
 */
package com.daltetra.dip.analysis.ml.shared;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.analysis.coreservices.AnalysisMLContainerKernel;
import com.daltetra.dip.analysis.coreservices.AnalysisMLKernel;
import com.daltetra.dip.analysis.coreservices.IAnalysisMLKernel;
import com.daltetra.dip.analysis.coreservices.MLBaseService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.images.ContainerExecImageBuildConfig;
import com.daltetra.dip.distributed.metrics.ContainerUsageMetrics;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.PortRangeParams;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.security.rpc.EncryptedRPC;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public abstract class PRNSTrainThread extends Thread {

    /**
     * Subclass work on a started kernel. Any exception is caught by run, which then asks the
     * kernel for its own serialized error.
     */
    public abstract void process(WorkSet.PreprocessingSet pps) throws Exception;
    /**
     * Called by run only after process succeeded and the kernel returned results, and only when
     * neither the thread nor the kernel was aborted; an exception here makes the set fail.
     */
    public abstract void postProcess(WorkSet.PreprocessingSet pps) throws IOException;

    /**
     * Process id of the kernel while process runs; 0 before the first set and after each set ends.
     */
    public int getWorkingPid() {
        return workingPid;
    }

    public abstract String getProjectKey();

    public abstract String getEnvName() throws IOException;

    public abstract MLTask getTask();

    /**
     * Kernel of the set being processed, null between sets. abort and partialAbort read it from
     * other threads and copy it to a local before use.
     */
    protected IAnalysisMLKernel kernel;
    private SingleCommandKernelLink link;
    private int workingPid = 0;
    /**
     * Once set by abort, run finishes its current set without waiting for results and does not
     * take another.
     */
    protected boolean abort = false;
    /**
     * Lock object supplied by the creator; it guards publishing kernel and link into a set and the
     * failure marking in handleError.
     */
    protected final Object sync;
    /**
     * Set when a set starts and not cleared afterwards, so it refers to the latest set until the
     * next one starts; partialAbort and getCurrentFullModelIds read it.
     */
    protected WorkSet.PreprocessingSet currentPreprocessingSet;

    // true if the kernel runs in a container, false if it runs locally
    private boolean runsInContainer = false;
    private final SplitDesc splitDesc;
    protected final MLTaskLoc taskLoc;
    protected final List<String> fullModelIds;
    protected final String sessionId;
    /**
     * Every access in this class synchronizes on the queue object itself.
     */
    private final Queue<WorkSet.PreprocessingSet> workQueue;
    /**
     * Extra environment variables forced onto each kernel this thread starts; empty unless
     * forceEnvVars was called.
     */
    protected Map<String, String> envVars = Collections.emptyMap();

    private final AuthCtx authCtx;

    protected PRNSTrainThread(AuthCtx authCtx, Queue<WorkSet.PreprocessingSet> workQueue, SplitDesc splitDesc, MLTaskLoc taskLoc, List<String> fullModelIds, String sessionId, Object sync) {
        this.authCtx = authCtx;
        this.workQueue = workQueue;
        this.splitDesc = splitDesc;
        this.taskLoc = taskLoc;
        this.fullModelIds = fullModelIds;
        this.sessionId = sessionId;
        this.sync = sync;
    }

    /**
     * A set for which this returns true is skipped with only a log line: no kernel is started and
     * no failure is recorded.
     */
    protected abstract boolean shallNotProcess(WorkSet.PreprocessingSet pps);
    
    /**
     * Marks each PENDING or RUNNING model of the set as FAILED with e, holding sync so it does not
     * interleave with other work guarded by the same object.
     */
    public void handleError(WorkSet.PreprocessingSet pps, Throwable e) {
        synchronized (sync) {
            ModelStateHelper.markAllNotDoneAsFailed(pps, e);
        }
    }

    /**
     * Applies to kernels started after the call, since run passes the field to each new kernel.
     */
    public void forceEnvVars(Map<String, String> envVars) {
        this.envVars = envVars;
    }

    @Override
    public final void run() {
        // Names the thread MRT- followed by its id; for example, thread id 42 becomes MRT-42.
        Thread.currentThread().setName("MRT-" + Thread.currentThread().getId());
        // One resource-usage context for the whole thread, tied to the analysis, ML task and
        // session of this training.
        ComputeResourceUsageContext cruContext = ComputeResourceUsageContext.forAnalysisMLTrain(authCtx, this.taskLoc.analysisProjectKey, this.taskLoc.analysisId, this.taskLoc.mlTaskId, this.sessionId);
        CurrentComputeResourceUsageContext.setInCurrentThread(cruContext);

        // The loop ends when abort is set or the queue is empty; each iteration handles one set
        // from start to teardown.
        while (!abort) {
            Exception error = null;
            WorkSet.PreprocessingSet pps = pollPreprocessingSet();
            if (pps == null) {
                logger.info("TrainAdditionalThread done");
                return;
            }
            if (shallNotProcess(pps)) {
                logger.info("Not processing preprocessing set: " + pps.preprocessingId);
                continue;
            }
            // Models without a full id are left out of this task context, which the finally block
            // clears after the set.
            List<FullModelId> fmis = Lists.newArrayList();
            for (WorkSet.ModelingSet ms : pps.modelingSets) {
                if (ms.fullId != null) {
                    fmis.add(ms.fullId);
                }
            }
            MLBaseService.MLTaskWorkThread.mlTaskContext.set(new MLBaseService.MLTaskWorkThread.MLTaskContext(fmis));
            logger.info("Running a preprocessing set: " + pps.preprocessingId + " in " + pps.run_folder);
            try {
                currentPreprocessingSet = pps;
                PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();

                // Select the container config, if any, for the kernel that processes the PreprocessingSet
                ContainerExecRuntimeConfig containerConfig = new ContainerExecConfigSelector().selectForML_autoTXN(authCtx, getProjectKey(), getTask().containerSelection, getTask().backendType);
                runsInContainer = containerConfig != null;
                // SSL protected link only in container, regular link otherwise
                this.link = new SingleCommandKernelLink(SecretKeyGenerator.generate(16), dssPortRange, runsInContainer ? EncryptedRPC.getSSLContext() : null);
                File runFolderFile = new File(pps.run_folder);
                if (!runsInContainer) {
                    this.kernel = new AnalysisMLKernel(this.link, pps, getProjectKey(), getEnvName(), authCtx, runFolderFile);
                } else {
                    ContainerExecImageBuildConfig buildConfig = ContainerExecUtils.getImageBuildConfigForContainerExecConfig(containerConfig);
                    this.kernel = new AnalysisMLContainerKernel(this.link, pps, getProjectKey(), getEnvName(), authCtx,
                                                                runFolderFile, taskLoc.getDataFolder(),
                                                                buildConfig, containerConfig, "doctor-preprocessing-");
                }
                this.kernel.forceEnvVars(envVars);
                this.kernel.start();
                // Published under sync so code holding the same lock sees a set's kernel and link
                // together.
                synchronized (sync) {
                    pps.kernel = kernel;
                    pps.link = link;
                }
                // The pid is exposed only while process runs and is reset to 0 in finally.
                workingPid = this.kernel.getPid();
                this.process(pps);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which abort may have set, so later code in this
                // thread still sees it.
                Thread.currentThread().interrupt();
                logger.error("Processing failed", e);
                error = e;
            } catch (Exception e) {
                logger.warn("Training failed", e);
                error = e;
            } finally {
                // Teardown runs in a fixed order: results or error are collected first, then
                // cleanup, then a forced kill that runs even when cleanup throws, and finally the
                // link is closed.
                workingPid = 0;
                if (kernel != null) {
                    try {
                        // When the thread or kernel was aborted, no results or kernel error are
                        // awaited, but an exception from process is still reported below.
                        if (!abort && !kernel.isAborted()) {
                            if (error == null) {
                                try {
                                    // postProcess runs only after the results arrived; a failure
                                    // in either becomes the set's error.
                                    kernel.waitForResults();
                                    // Specific post processing
                                    this.postProcess(pps);
                                } catch (Exception e) {
                                    error = e;
                                }
                            } else {
                                // Get error from the kernel
                                SerializedError serializedError = kernel.waitForError();
                                // A non-null serialized error from the kernel replaces the
                                // exception caught above; a null keeps it.
                                if (serializedError != null) {
                                    error = new APIError.SerializedErrorException(serializedError);
                                }
                            }
                        }
                        kernel.cleanup();
                    } catch (Exception e) {
                        logger.error("Failure while destroying ml kernel", e);
                    } finally {
                        try {
                            // Runs whether or not cleanup succeeded.
                            kernel.killWithoutMercy();
                        } catch (Exception e) {
                            logger.error("Failure while destroying ml kernel", e);
                        }
                    }
                }
                if (link != null) {
                    try {
                        link.close();
                    } catch (Exception e) {
                        logger.error("Failure while closing link to kernel", e);
                    }
                }
                // Cleared so abort and partialAbort find no kernel between sets.
                kernel = null;
                if (error != null) {
                    logger.error("Processing failed", error);
                    // Any remaining error, whether from process, results, post-processing or the
                    // kernel, marks the set's unfinished models FAILED.
                    handleError(pps, error);
                }
                // The task context is cleared on every path, including failures.
                MLBaseService.MLTaskWorkThread.mlTaskContext.set(null);
            }
        }
    }

    /**
     * Returns a copy when the kernel runs in a container but the same object locally, so callers
     * must use the returned set. It relies on runsInContainer, which run sets for the current set
     * before the kernel is built.
     */
    protected WorkSet.PreprocessingSet remapPreprocessingSet(WorkSet.PreprocessingSet pps, IAnalysisMLKernel kernel) throws IOException, DKUSecurityException, InterruptedException {
        // Set up the tmp folder path for the kernel if needed
        if (runsInContainer) {
            // Deep copy of preprocessing set to alter file paths specified in tmp_folder property
            pps = JSON.deepCopy(pps);
            // in a container, tmp files are written in the working directory
            if (pps.needsTmpFolder) {
                pps.tmp_folder = ".";
            }
        } else {
            // Create tmp folder and register a shutdown runnable which will purge it
            if (pps.needsTmpFolder) {
                AutoDelete tmpFolder = DSSTempUtils.getTempFolder("ml-training-tmp-folder");
                kernel.registerOnShutDownRunnable(tmpFolder::close);
                FilesystemACLUtils.grantFSFullACLs(authCtx, getProjectKey(), tmpFolder);
                pps.tmp_folder = tmpFolder.getAbsolutePath();
            }
        }
        return pps;
    }

    /**
     * Returns null when the queue is empty, which ends run.
     */
    public WorkSet.PreprocessingSet pollPreprocessingSet() {
        synchronized (workQueue) {
            return workQueue.poll();
        }
    }

    public SplitDesc getSplitDesc() {
        return splitDesc;
    }

    /**
     * Joins the threads one after another, so it returns only once all have finished; an interrupt
     * stops it partway.
     */
    public static void join(List<? extends PRNSTrainThread> threads) throws InterruptedException {
        for (PRNSTrainThread mrt : threads) {
            logger.info("Joining processing thread ...");
            mrt.join();
            logger.info("Processing thread joined ...");
        }
    }
    
    /**
     * For each thread, sets the abort flag, kills its current kernel without waiting or throwing,
     * then interrupts it so blocking waits in run end. A thread between sets has no kernel and is
     * only flagged and interrupted.
     */
    public static void abort(List<? extends PRNSTrainThread> threads) {
        for (PRNSTrainThread mrt : threads) {
            mrt.abort = true;
            IAnalysisMLKernel mrtKernel = mrt.kernel;
            if(mrtKernel != null) {
                logger.info("Aborting kernel ..." + mrtKernel.getId());
                mrtKernel.killNoWaitNoException(true);
            }
            mrt.interrupt();
        }
    }

    /**
     * True when any modeling set's non-null full id equals any id in the list; an empty list, or a
     * set whose ids are all null, gives false.
     */
    protected boolean isPreprocessingIdInFullModelIdSet(WorkSet.PreprocessingSet pps, List<FullModelId> fullModelIdSet) {
        for (WorkSet.ModelingSet ms : pps.modelingSets) {
            for (FullModelId fmi : fullModelIdSet) {
                if (ms.fullId != null && ms.fullId.equals(fmi)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes queued sets that train any of the given models, then aborts the kernel if the set
     * now running is one of them. Other sets and the thread itself keep going.
     */
    public void partialAbort(List<FullModelId> fullModelIdSet) throws IOException {
        logger.info("Partially aborting python train thread");

        synchronized(workQueue) {
            // Remove all preprocessing set in the workQueue that match the provided fullModelId
            ArrayList<WorkSet.PreprocessingSet> ppss = new ArrayList<>();
            // Drains the queue into a list and re-adds the kept sets, so their order is preserved;
            // for example, queue [A, B, C] with B matching becomes [A, C].
            while (workQueue.peek() != null) {
                WorkSet.PreprocessingSet pps = workQueue.remove();
                if (!isPreprocessingIdInFullModelIdSet(pps, fullModelIdSet)) {
                    ppss.add(pps);
                } else {
                    logger.info("Discarding preprocessingset " + pps.preprocessingId);
                }
            }
            workQueue.addAll(ppss);
        }
        // Copied to a local because run may set the field to null at any moment.
        IAnalysisMLKernel currentKernel = kernel;
        if (currentKernel != null && isPreprocessingIdInFullModelIdSet(currentPreprocessingSet, fullModelIdSet)) {
            logger.info("Aborting kernel ..." + currentKernel.getId());
            try {
                // Only the kernel is aborted, not the thread. run checks kernel.isAborted in its
                // finally block before waiting for results.
                currentKernel.abort();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.info("Kernel was interrupted", e);
            }
        }
    }

    public ContainerUsageMetrics getContainerUsageMetrics() {
        // Zeroed metrics are returned for local kernels and when no kernel is running, since
        // instanceof is false for null.
        if (this.kernel instanceof AnalysisMLContainerKernel) {
            AnalysisMLContainerKernel cKernel = (AnalysisMLContainerKernel) this.kernel;
            return cKernel.getContainerUsageMetrics();
        } else {
            return new ContainerUsageMetrics(0, 0, 0, false);
        }
    }

    /**
     * Ids of the most recently started set, or an empty list before the first one; unlike run's
     * task context, null ids are kept.
     */
    public List<FullModelId> getCurrentFullModelIds() {
        List<FullModelId> currentFullModelIds = new ArrayList<>();
        if (currentPreprocessingSet != null) {
            for (WorkSet.ModelingSet modelingSet : currentPreprocessingSet.modelingSets) {
                currentFullModelIds.add(modelingSet.fullId);
            }
        }
        return currentFullModelIds;
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.analysis.ml.python");
}
