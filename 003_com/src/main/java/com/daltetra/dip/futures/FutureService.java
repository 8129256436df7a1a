package com.daltetra.dip.futures;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.resourceusage.MachineResourceUsageMonitor;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.MachineResourceUsageReportingService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Semaphore;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Stateful Service that handles futures: allows jobs to run and fetch their results eventually.
 *
 * Futures may run locally or on a remote FEK, which leads to several checks for cleanup (kernel
 * release and semaphore release).
 */
@Service
public class FutureService extends FutureServiceBase {

    @Autowired
    private ScenarioRunContext scenarioRunContext;

    @Autowired
    protected IFutureKernelsManager kernelsManager;

    /**
     * This function handles running the Future thread, either locally (on the backend
     * or on this FEK) or on a separate FEK off of the pool
     */
    public <T> FutureResponse<T> runFuture(FutureThreadBase<T> ft, long waitTimeoutInMs, TypeToken<? extends FutureResponse<T>> resultClass) throws Exception {
        boolean execFutureLocally = DKUApp.getParams().getBoolParam("dku.futures.exec.local", false);
        // Only futures with dangerosity above 0.5 leave this process, and only when local
        // execution is not forced and the kernel manager is usable. The caller's wait timeout is
        // not passed to the remote wrapper, and the cast fails with ClassCastException if ft is
        // not a FutureThread.
        if (!execFutureLocally && ft.getDangerosity() > 0.5 && kernelsManager.isUsable()) {
            return safeRunFuture(new RemoteFutureThread<>((FutureThread)ft, resultClass), 0);
        } else {
            return safeRunFuture(ft, waitTimeoutInMs);
        }
    }

    public <T> FutureResponse<T> runFutureOnFEKAndWaitForKernel(FutureThreadBase<T> ft, TypeToken<? extends FutureResponse<T>> resultClass) throws Exception {
        // The kernel is acquired here, in the caller's thread, before the future starts, so
        // execute() skips the semaphore. Runs started this way never count against
        // maxConcurrentFEK.
        RemoteFutureThread<T> remoteFutureThread = new RemoteFutureThread<>((FutureThread)ft, resultClass);
        remoteFutureThread.acquireKernel();
        return safeRunFuture(remoteFutureThread, 0);
    }

    /**
     * Waits (or take a shortcut if the future terminated already) for the
     * final result, with a busy wait looping in getUpdate
     */
    public <T> FutureResponse<T> waitForFinalResponse(String jobId) throws Exception {
        // Give some time for the future to be done
        // Use a linearly increasing delay to avoid waiting to much or too little
        int delay = 25;
        // Polls at 25, 50, 75 ms and so on, reaching the 500 ms cap on the 20th wait. About 5.25 s
        // have passed by then.
        try {
            while (true) {
                Thread.sleep(delay);
                // Cap delay
                delay = Math.min(delay + 25, 500);

                FutureResponse<T> reponse = getUpdate(jobId);
                if (reponse.hasResult) {
                    return reponse;
                }
            }
        } catch (InterruptedException ex) {
            // Forget aborted remote futures so that they don't stay in the running jobs map
            synchronized(this) {
                FutureThreadBase<?> ft = runningJobs.get(jobId);
                if (ft != null && ft instanceof RemoteFutureThread && ft.aborted) {
                    runningJobs.remove(jobId);
                }
            }
            throw ex;
        }
    }


    /**
     * Same polling and interrupt handling as waitForFinalResponse, but it polls getProgress
     * instead of getUpdate.
     */
    public <T> FutureResponse<T> waitForCompletion(String jobId) throws Exception {
        // Give some time for the future to be done
        // Use a linearly increasing delay to avoid waiting to much or too little
        int delay = 25;
        try {
            while (true) {
                Thread.sleep(delay);
                // Cap delay
                delay = Math.min(delay + 25, 500);

                FutureResponse<T> response = getProgress(jobId);
                if (response.hasResult) {
                    return response;
                }
            }
        } catch (InterruptedException ex) {
            // See above.
            synchronized(this) {
                FutureThreadBase<?> ft = runningJobs.get(jobId);
                if (ft != null && ft instanceof RemoteFutureThread && ft.aborted) {
                    runningJobs.remove(jobId);
                }
            }
            throw ex;
        }
    }


    @Override
    protected void fillCPUAndMemoryUsageFields(FutureThreadBase<?> ft, FutureResponse<?> fr) {
        List<Integer> pids = ft.getUnderlyingPids();
        if (pids == null || pids.isEmpty()) {
            return;
        }

        fr.underlyingPids = pids.stream().filter(Objects::nonNull).toList();

        if (!SpringUtils.getInstance().hasBean(MachineResourceUsageReportingService.class)) {
            return;
        }
        MachineResourceUsageReportingService reportingService = SpringUtils.getBean(MachineResourceUsageReportingService.class);
        MachineResourceUsageMonitor.MachineSnapshot lastSnapshot = reportingService.getLastSnapshot();
        if (lastSnapshot == null) {
            logger.trace(() -> "No machine snapshot available, cannot fill CPU and memory usage fields for future");
            return;
        }


        String requiredGroupName = ft.getMachineSnapshotProcessGroupName();

        double totalCPU = 0;
        long totalMemoryRssMB = 0;
        boolean found = false;
        // With no group name, matching processes are summed across every group. With a group name,
        // only the first group of that name is scanned, and then the loop stops.
        for (MachineResourceUsageMonitor.ProcessGroupSnapshot group : lastSnapshot.processGroups()) {
            if (group == null || (requiredGroupName != null && !requiredGroupName.equals(group.name))) {
                continue;
            }
            for (MachineResourceUsageMonitor.ProcessSnapshot process : group.processes) {
                if (process == null || !fr.underlyingPids.contains(process.pid())) {
                    continue;
                }
                found = true;
                totalCPU += process.cpuUser() + process.cpuSystem();
                totalMemoryRssMB += process.vmRssMB();
            }

            if (requiredGroupName != null) { // We only expect one group matching. If not found, aggregate over everything
                break;
            }
        }

        if (found) {
            fr.localCPU = totalCPU;
            fr.localMemoryRSSMB = totalMemoryRssMB;
        }
    }

    /**
     * Bounds the number of FEKs used concurrently by remote futures
     */
    private final Semaphore maxConcurrentFEK = new Semaphore(
            ApplicationConfigurator.getParams().getIntParam("dku.futures.pool.maxConcurrentFEKs", 30), true
    );
    /**
     * Special Thread variant that intercedes between the future service and a future running on another FEK
     */
    private final class RemoteFutureThread<T> extends FutureThread<T> {
        private final FutureThread<T> remote;
        private FutureResponse<T> currentReponse;
        private FutureKernelHandle kernel;
        private final TypeToken<? extends FutureResponse<T>> responseClass;
        /**
         * Guarded by the thread's monitor, so only the first abort() reaches super.abort().
         */
        private boolean abortSent = false;

        RemoteFutureThread(FutureThread<T> remote, TypeToken<? extends FutureResponse<T>> responseClass) {
            super(remote.getOwner());
            this.remote = remote;
            this.responseClass = responseClass;
        }

        private void acquireKernel() throws Exception {
            this.kernel = kernelsManager.acquireKernel(remote.getOwner(), this.remote.jobId);
        }

        private FutureResponse<T> startRemoteExecution() throws IOException {
            logger.infoV("Initiating remote execution of job %s on remote kernel %s", this.remote.jobId, kernel.getId());
            ScenarioRun scenarioRun = scenarioRunContext.getScenarioRun();
            // The scenario run is sent only when the calling thread has one set in
            // scenarioRunContext.
            if (scenarioRun == null) {
                return kernel.apiClient.postFormToJSON("/future/start", responseClass,
                    "jobId", this.remote.jobId,
                    "futureThreadClassName", remote.getClass().getName(),
                    "futureThreadDefinition", JSON.json(remote),
                    "ticketSecret", kernel.getTicket().getSecret()
                );
            }
            return kernel.apiClient.postFormToJSON("/future/start", responseClass,
                "jobId", this.remote.jobId,
                "futureThreadClassName", remote.getClass().getName(),
                "futureThreadDefinition", JSON.json(remote),
                "ticketSecret", kernel.getTicket().getSecret(),
                "scenarioRun", JSON.json(scenarioRun)
            );
        }

        @Override
		protected String getNameForThreadNameAndMetrics() {
            String clazzName = remote.getClass().getSimpleName();
            // Anonymous classes have an empty simple name. Removing the dots keeps the metric name
            // free of extra separators.
            if (StringUtils.isEmpty(clazzName)) {
                // anonymous class: use the full class name with dots removed
                clazzName = remote.getClass().toString().replaceAll("\\.", "");
            }
            return "RemoteFutureFor." + clazzName;
        }

        @Override
        public FuturePayload getPayload() {
            return buildFuturePayload(remote.getPayload());
        }

        @Override
        public double getDangerosity() {
            // The wrapper itself only polls the remote kernel, so it reports zero dangerosity.
            return 0;
        }

        @Override
        public T getResult() {
            return currentReponse != null ? currentReponse.result : null;
        }

        @Override
        public Integer getUsedFekPort() {
            return (kernel != null) ? kernel.getPort() : null;
        }

        @Override
        public List<Integer> getUnderlyingPids() {
            // The only pid reported is the kernel process, which is why usage is looked up in the
            // "fek" process group.
            return kernel != null && kernel.pid != null ? Collections.singletonList(kernel.pid) : null;
        }

        @Override
        public String getMachineSnapshotProcessGroupName() {
            return "fek";
        }

        @Override
        public FutureProgressStateSnapshot getProgressSnapshot() {
            return currentReponse != null ? currentReponse.progress : super.getProgressSnapshot();
        }

        @Override
        public void abort() {
            synchronized(this) {
                if (abortSent) {
                    logger.info("Already received abort request for remote future thread, ignoring duplicate abort request");
                    return;
                }
                logger.info("Aborting remote future thread: " + this);
                abortSent = true;
            }
            super.abort();
        }

        /**
         * Exactly one of three outcomes: nothing to do if no kernel was acquired; release on a
         * completed result; otherwise abort remotely, then release or kill. The semaphore is
         * released in every case, but only if this execution took it.
         */
        private void postExecuteCleanup(boolean didAcquireSemaphore) {
            // Running in another thread as the sequence can be super long
            Thread t = new Thread(() -> {
                try {
                    if (kernel == null) {
                        // We never went past acquireKernel
                        logger.infoV("FEK was never acquired for job %s, no remote process to abort", this.remote.jobId);
                        return;
                    }

                    // If we finished, release the kernel
                    if (currentReponse != null && currentReponse.hasResult) {
                        logger.infoV("Job %s completed on remote process %s, will release kernel", this.remote.jobId, kernel.getId());
                        kernelsManager.releaseKernel(kernel);
                        return;
                    }

                    // Otherwise, explicitly abort the job on the remote kernel
                    logger.infoV("Sending abort job %s to the remote process %s", this.remote.jobId, kernel.getId());
                    try {
                        int apiTimeout = 30000;
                        kernel.apiClient.postFormToJSON("/future/abort", apiTimeout, Void.class,
                                                  "futureId", this.remote.jobId);

                        // Wait for the kernel to confirm that the future is gone
                        int waitTimeout = 60000;
                        boolean isGone = waitForKernelAbort(waitTimeout, apiTimeout);

                        // If we could not confirm the kernel is dead, nuke it.
                        // WARNING: don't allow for a zombie kernel to be reused... the resources might still
                        // be sequestered even if the thread is dead.
                        if (!isGone) {
                            kernelsManager.releaseAndKillKernel(kernel);
                        } else {
                            kernelsManager.releaseKernel(kernel);
                        }
                    } catch (IOException e) {
                        // If here, it means the kernel tore off, and we have nothing
                        // more to do than kill it with fire.
                        logger.error("Failed to abort remote future: proceeding to termination", e);
                        kernelsManager.releaseAndKillKernel(kernel);
                    }
                } finally {
                    if (didAcquireSemaphore) {
                        maxConcurrentFEK.release();
                    logger.infoV("Future released semaphore, currently about %d waiting", maxConcurrentFEK.getQueueLength());
                    }
                }
            });
            t.start();
        }

        private boolean waitForKernelAbort(int waitTimeout, int apiTimeout) {
            boolean isGone = false;
            try {
                long waitMax = System.currentTimeMillis() + waitTimeout;
                int delay = 500;
                // With 500 ms doubling delays and a 60 s budget, polls happen after about 0, 0.5,
                // 1.5, 3.5, 7.5, 15.5 and 31.5 s, plus request time. A sleep still follows the
                // poll that reports the future dead.
                while(!isGone && System.currentTimeMillis() < waitMax) {
                    FutureLiveliness liveliness = kernel.apiClient.postFormToJSON("/future/check-abort", apiTimeout, FutureLiveliness.class,
                            "futureId", this.remote.jobId);
                    // A null reply is treated like a dropped connection. It ends the wait with
                    // isGone false, so the kernel gets killed.
                    if (liveliness == null) {
                        throw new IOException("Kernel hang");
                    }
                    logger.info("Check abort said " + (liveliness.alive ? "alive" : "dead") + " and " + (liveliness.registered ? "registered" : "forgotten"));
                    isGone = !liveliness.alive;
                    Thread.sleep(delay);
                    delay *= 2;
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns false, so the kernel is killed rather
                // than reused.
                Thread.currentThread().interrupt();
                logger.warn("Abort monitoring thread was interrupted, giving up");
            } catch (IOException e) {
                logger.warn("Kernel stopped responding altogether, proceeding to termination", e);
            }
            return isGone;
        }

        @Override
        public void postRunCleanup() {
            remote.postRunCleanup();
        }

        @Override
        public void execute() throws Exception {
            // this is true only if we actually acquired the semaphore; this Future may not have gone past acquireKernel
            boolean didAcquireSemaphore = false;

            try (DSSMetrics.MTimeCtx tctx = DSSMetrics.mtimeCtx("dku.futures.remoteExecute.overall", "dku.futures.remoteExecute.byClass." + remote.getClass().getSimpleName())) {
                // A kernel already acquired by runFutureOnFEKAndWaitForKernel skips the semaphore,
                // so didAcquireSemaphore stays false and nothing is released later.
                if (kernel == null) { // the kernel may already have been acquired by runFutureOnFEKAndWaitForKernel
                    logger.infoV("Future acquiring semaphore, currently about %d waiting", maxConcurrentFEK.getQueueLength());
                    // Limit the total number of concurrent FEKs, not the number of futures
                    maxConcurrentFEK.acquire();
                    didAcquireSemaphore = true;
                    // Acquire kernel
                    acquireKernel();
                }
                logger.infoV("Kernel %s acquired", kernel.getId());
                currentReponse = startRemoteExecution();

                // Progress tracking
                if (!currentReponse.hasResult) {
                    FutureProgress currentProgress = FutureProgress.getLocalDangerous();

                    // Then wait for it to end
                    int delay = 50;
                    while (true) {
                        Thread.sleep(delay);
                        // Polls at 50, 100, ... ms, reaching the 500 ms cap on the 10th wait.
                        delay = Math.min(delay + 50, 500);

                        // First, we make sure that the remote future has stopped
                        currentReponse = kernel.apiClient.postFormToJSON("/future/get-status", responseClass, "futureId", this.remote.jobId);
                        // get-status only signals completion; the result itself is fetched with a
                        // second call to get-update.
                        if (currentReponse.hasResult) {
                            // Now, we fetch the final result of the job
                            currentReponse = kernel.apiClient.postFormToJSON("/future/get-update", responseClass, "futureId", this.remote.jobId);
                            if (currentProgress != null) {
                                currentProgress.stateStack.clear();
                            }
                            break;
                        }

                        if (currentProgress != null) {
                            // Update progress while we're at it
                            if (currentReponse.progress != null) {
                                synchronized (currentProgress) {
                                    currentProgress.stateStack = currentReponse.progress;
                                }
                            }
                        }

                    }
                }

                // the finally will do the final cleanup
            } catch (InterruptedException ex) { // see postExecuteCleanup
                Thread.currentThread().interrupt();
                logger.info("Remote future waiting thread interrupted, sending abort to kernel");
            } finally {
                postExecuteCleanup(didAcquireSemaphore);
            }
        }
    }

    public void invalidateKernels() {
        kernelsManager.invalidateKernels();
    }


    private static final DKULogger logger = DKULogger.getLogger("dku.future");
}
