/*
 * Keeps a registry of future threads keyed by job ID and turns their state into FutureResponse
 * snapshots. Threads join the registry through registerAndStartNoWait or safeRunFuture. getUpdate
 * removes a finished job and rethrows its failure; getProgress reports on a job and leaves it
 * registered. A scheduled sweep, also run by getThreads and getAllThreads, removes finished jobs:
 * at once when the result type is Void, otherwise six hours after they finish. Subclasses supply
 * runFuture and the blocking waits.
 */
package com.daltetra.dip.futures;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.reflect.TypeToken;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;

public abstract class FutureServiceBase {
    private static final DKULogger logger = DKULogger.getLogger("dku.future");

    public static final String JOB_ID_NOT_FOUND = "JobID not found";

    /**
     * A plain HashMap that is read and written only inside synchronized methods or synchronized
     * (this) blocks.
     */
    protected Map<String, FutureThreadBase<?>> runningJobs = new HashMap<>();

    private ScheduledExecutorService clearUnclaimedJobsExecutor;

    @PostConstruct
    public void scheduleClearUnclaimedJobs() {
        // Clear unclaimed old jobs every 6 hours
        clearUnclaimedJobsExecutor = Executors.newSingleThreadScheduledExecutor();
        // The first sweep runs 5 minutes after startup. After that, each sweep starts 360 minutes
        // (6 hours) after the previous one finishes.
        clearUnclaimedJobsExecutor.scheduleWithFixedDelay(this::clearUnclaimedJobs, 5, 360, TimeUnit.MINUTES);
    }

    @PreDestroy
    private void shutdownClearUnclaimedJobs() {
        if (clearUnclaimedJobsExecutor != null) {
            // shutdownNow also interrupts a sweep that is in progress.
            clearUnclaimedJobsExecutor.shutdownNow();
        }
    }

    /**
     * Throws for an unknown ID. For a live thread, returns progress without a result. For a
     * finished thread, it removes the job, so a second call with the same ID throws not found. It
     * then rethrows the stored exception or error unless the job was aborted. Otherwise it returns
     * getResult with aborted copied from the thread.
     */
    public synchronized <T> FutureResponse<T> getUpdate(String jobId) throws Exception {
        if (!runningJobs.containsKey(jobId)) {
            logger.warn(String.format("JobID not found: %s. Running jobs: %s", jobId, JSON.log(runningJobs.keySet())));
            throw ErrorContext.iaef("%s : %s.", JOB_ID_NOT_FOUND, jobId);
        } else {
            FutureThreadBase<?> ft = runningJobs.get(jobId);
            FutureResponse<T> fr = new FutureResponse<>();
            fr.abortable = ft.abortable();

            if (ft.isAlive()) {
                fr.alive = true;
                fr.hasResult = false;
                fr.jobId = jobId;
                fr.progress = ft.getProgressSnapshot();
                fr.log = ft.getLog();
                fr.startTime = ft.creationTime;
                // A finishTime of 0 means the job has not ended, so time is measured up to now.
                // For example, created at 1000 and now 4500 gives 3500.
                fr.runningTime = ((ft.finishTime > 0) ? ft.finishTime : System.currentTimeMillis()) - ft.creationTime;
                fr.fekPort = ft.getUsedFekPort();
                fillCPUAndMemoryUsageFields(ft, fr);
            } else {
                fr.alive = false;
                // The job is removed before its failure is rethrown, so only one caller ever sees
                // that failure.
                runningJobs.remove(jobId);
                fr.aborted = ft.aborted;
                fr.log = ft.getLog();
                if (!ft.aborted && ft.storedException != null) {
                    throw ft.storedException;
                }
                if (!ft.aborted && ft.storedError != null) {
                    throw ft.storedError;
                }
                fr.hasResult = true;
                // An unchecked cast: the caller's T is trusted to match the thread's result type.
                fr.result = (T)ft.getResult();
            }
            return fr;
        }
    }

    /**
     * Same as getProgress, but an unknown ID throws JobNotFoundException instead of returning
     * null.
     */
    public synchronized  <T> @NonNull FutureResponse<T> getProgressOrThrow(String jobId) {
        FutureResponse<T> future = getProgress(jobId);
        if (future == null) {
            logger.warn(String.format("JobID not found: %s. Running jobs: %s", jobId, JSON.log(runningJobs.keySet())));
            throw new JobNotFoundException(JOB_ID_NOT_FOUND + ": " + jobId);
        }
        return future;
    }
    
    /**
     * Leaves the job registered whatever its state. An unknown ID returns null.
     */
    public synchronized <T> FutureResponse<T> getProgress(String jobId) {
        FutureThreadBase<?> ft = null;
        synchronized (this) {
            ft = runningJobs.get(jobId);
        }
        if (ft == null) {
            // Unknown job ID: no exception, the caller gets null
            return null;
        } else {
            return getProgress(ft);
        }
    }

    /**
     * Builds the snapshot straight from the thread, without touching the registry and without
     * rethrowing failures. hasResult is just !alive, and result is never filled here. A finished
     * job, including a failed or aborted one, therefore reports hasResult true with a null result.
     */
    public <T> FutureResponse<T> getProgress(FutureThreadBase<?> ft) {
        FutureResponse<T> fr = new FutureResponse<>();

        FuturePayload payload = ft.getPayload();
        fr.alive = ft.isAlive();
        fr.hasResult = !fr.alive;
        fr.jobId = ft.jobId;
        fr.progress = ft.getProgressSnapshot();
        fr.log = ft.getLog();
        fr.payload = payload;
        fr.jobDisplayName = (payload != null) ? payload.displayName : null;
        fr.aborted = ft.aborted;
        fr.abortable = ft.abortable();
        fr.startTime = ft.creationTime;
        fr.runningTime = ((ft.finishTime > 0) ? ft.finishTime : System.currentTimeMillis()) - ft.creationTime;
        fr.tenantId = ft.tenantId;
        fr.owner = ft.getOwnerIdentifier();
        fr.fekPort = ft.getUsedFekPort();
        fillCPUAndMemoryUsageFields(ft, fr);
        return fr;
    }

    /**
     * Does nothing here, so localCPU and localMemoryRSSMB stay null in every response this class
     * builds. underlyingPids is never set in this class either.
     */
    void fillCPUAndMemoryUsageFields(FutureThreadBase<?> ft, FutureResponse<?> fr) {
        // Do nothing.
    }

    public static class JobNotFoundException extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;
        public JobNotFoundException(String msg) {
            super(msg);
        }
    }

    /**
     * Only the map lookup is done under the lock. The thread's own synchronized abort runs after
     * the service lock is released. An unknown ID throws JobNotFoundException.
     */
    public void abort(String jobId) {
        logger.info("Aborting future: " + jobId);
        FutureThreadBase<?> ft;
        synchronized (this) {
            ft = runningJobs.get(jobId);
        }
        if (ft == null) {
            synchronized (this) {
                logger.warn(String.format("JobID not found: %s. Running jobs: %s", jobId, JSON.log(runningJobs.keySet())));
            }
            throw new JobNotFoundException(JOB_ID_NOT_FOUND + ": " + jobId);
        } else {
            ft.abort();
        }
    }
    
    /**
     * Unlike abort(jobId), an unknown ID throws a plain IllegalArgumentException. A
     * FutureThreadWithAbortMessage also receives a message naming the user's identifier.
     */
    public void abort(String jobId, AuthCtx user) {
        logger.info("Aborting future: " + jobId);
        FutureThreadBase<?> ft;
        synchronized (this) {
            ft = runningJobs.get(jobId);
        }
        if (ft == null) {
            synchronized (this) {
                logger.warn(String.format("JobID not found: %s. Running jobs: %s", jobId, JSON.log(runningJobs.keySet())));
            }
            throw new IllegalArgumentException(JOB_ID_NOT_FOUND + ": " + jobId);
        } else if (ft instanceof FutureThreadWithAbortMessage) {
            ((FutureThreadWithAbortMessage)ft).abort("Manually aborted by " + user.getIdentifier());
        } else {
            ft.abort();
        }
    }

    /**
     * Returns without waiting; the caller polls later using ft.jobId.
     */
    public <T> void registerAndStartNoWait(FutureThreadBase<T> ft) {
        String jobId = ft.jobId;
        ft.start();
        synchronized (this) {
            runningJobs.put(jobId, ft);
        }
    }

    public abstract <T> FutureResponse<T> runFuture(FutureThreadBase<T> ft, long waitTimeoutInMs, TypeToken<? extends FutureResponse<T>> resultClass) throws Exception;

    /**
     * Registers the job, then polls it for up to waitTimeoutInMs; a timeout of 0 means a single
     * poll. Polling goes through getUpdate, so a job that finishes within the wait is removed here
     * and any failure is thrown to this caller.
     */
    public <T> FutureResponse<T> safeRunFuture(FutureThreadBase<T> ft, long waitTimeoutInMs) throws Exception {
        ft.start();
        synchronized (this) {
            runningJobs.put(ft.jobId, ft);
        }
        return waitForShortFuture(ft.jobId, waitTimeoutInMs);
    }

    /**
     * Starts the job with a zero wait, then blocks until the final response and returns only its
     * result.
     */
    public <T> T runAndWait(FutureThreadBase<T> ft, TypeToken<? extends FutureResponse<T>> resultClass) throws Exception {
        FutureResponse<T> resp = runFuture(ft, 0, resultClass);
        return waitForFinalResponse(resp).result;
    }

    /**
     * Polls every 20 ms until a result appears or the timeout passes. With a 50 ms timeout, polls
     * happen at about 0, 20 and 40 ms. After the next sleep, 60 > 50, so the snapshot from the 40
     * ms poll is returned without a result.
     */
    private <T> FutureResponse<T> waitForShortFuture(String jobId, long waitTimeoutInMs) throws Exception {
        long before = System.currentTimeMillis();
        while (true) {
            FutureResponse<T> updated = getUpdate(jobId);
            if (updated.hasResult) {
                return updated;
            } else if (waitTimeoutInMs == 0) {
                return updated;
            }
            DKUtils.unsafeSleep(20);
            if (System.currentTimeMillis() - before > waitTimeoutInMs) return updated;
        }
    }

    public synchronized FutureThreadBase<?> getThread(String jobId) {
        return runningJobs.get(jobId);
    }

    /**
     * An unknown job, or one already removed, gives registered false and alive false.
     */
    public synchronized FutureLiveliness getLiveliness(String jobId) {
        FutureLiveliness res = new FutureLiveliness();
        if (runningJobs.containsKey(jobId)) {
            FutureThreadBase<?> ft = runningJobs.get(jobId);
            res.alive = ft.isAlive();
            res.registered = true;
        } else {
            res.alive = false;
            res.registered = false;
        }
        return res;
    }

    /**
     * Sweeps first, so jobs past their retention are left out. getOwnerIdentifier is compared with
     * equals, so it must not return null. The result is a new map; the registry itself is not
     * handed out.
     */
    public synchronized Map<String, FutureThreadBase<?>> getThreads(String owner) {
        clearUnclaimedJobs();
        Map<String, FutureThreadBase<?>> threads = Maps.newHashMap();
        for (Map.Entry<String, FutureThreadBase<?>> runningJob : runningJobs.entrySet()) {
            if (runningJob.getValue().getOwnerIdentifier().equals(owner)) {
                threads.put(runningJob.getKey(), runningJob.getValue());
            }
        }
        return threads;
    }

    public synchronized Map<String, FutureThreadBase<?>> getAllThreads() {
        clearUnclaimedJobs();
        // Returns a copy, so the caller can iterate it without holding the lock.
        return Maps.newHashMap(runningJobs);
    }

    /**
     * Collects IDs first and removes them in a second loop, so the map is never changed while it
     * is being iterated.
     */
    private synchronized void clearUnclaimedJobs() {
        Set<String> doneJobs = Sets.newHashSet();
        for (Map.Entry<String, FutureThreadBase<?>> job : runningJobs.entrySet()) {
            if (job.getValue().isAlive()) {
                continue;
            }
            // Walk up to the direct subclass of FutureThreadBase to read its result type argument
            Class<?> jobClass = job.getValue().getClass();
            // Stops at the class that directly extends FutureThreadBase. For example, with B
            // extends A and A extends FutureThreadBase<Void>, it stops at A.
            while(jobClass.getSuperclass() != FutureThreadBase.class && jobClass.getSuperclass() != Object.class) {
                jobClass = jobClass.getSuperclass();
            }
            ParameterizedType futureThreadType = (ParameterizedType)jobClass.getGenericSuperclass();
            Type futureThreadResultType = futureThreadType.getActualTypeArguments()[0];
            // Only a type argument that is exactly Void.class matches. Any other type falls
            // through to the time check.
            if (futureThreadResultType == Void.class) {
                // Futures without a result are cleared as soon as they are done
                doneJobs.add(job.getKey());
            } else {
                long delay = System.currentTimeMillis() - job.getValue().finishTime;
                // 3600000 ms × 6 = 21,600,000 ms, which is six hours after finishTime.
                if (delay > 3600000L * 6) {
                    doneJobs.add(job.getKey());
                }
            }
        }

        for (String jobId: doneJobs) {
            FutureThreadBase<?> ft = runningJobs.get(jobId);
            // Once the job is removed, getUpdate can no longer report its failure, so the failure
            // is logged here.
            if (!ft.aborted && ft.storedException != null) {
              logger.info("Future " + ft.jobId + " failed", ft.storedException);
            }
            if (!ft.aborted && ft.storedError != null) {
              logger.info("Future " + ft.jobId + " badly failed", ft.storedError);
            }
            ft.getResult();
            runningJobs.remove(jobId);
        }
    }

    /**
     * A response that already has a result is returned unchanged. Otherwise the wait is delegated
     * to the job-ID variant.
     */
    public <T> FutureResponse<T> waitForFinalResponse(FutureResponse<T> resp) throws Exception {
        if (!resp.hasResult) {
            resp = waitForFinalResponse(resp.jobId);
        }
        return resp;
    }

    public abstract <T> FutureResponse<T> waitForFinalResponse(String jobId) throws Exception;

    public abstract <T> FutureResponse<T> waitForCompletion(String jobId) throws Exception;

    public static class FutureLiveliness {
        public boolean alive;
        public boolean registered;
    }

    /**
     * Stores the payload under the extra key "remotePayload" with action "remote". The wrapper has
     * no targets, so its getProjectKey returns null.
     */
    public static FuturePayload buildFuturePayload(FuturePayload remotePayload) {
        FuturePayload fp = new FuturePayload();
        fp.action = "remote";
        fp.withExtra("remotePayload", remotePayload);
        return fp;
    }

    /**
     * Looks up each job again by its key, so jobs removed since the map was taken give null and
     * are skipped. Keeps only live jobs, sorted with the most recent start first.
     */
    public List<FutureResponse<?>> buildActiveFuturesList(Map<String, FutureThreadBase<?>> threads) {
        List<FutureResponse<?>> updates =  Lists.newArrayList();
        for (Map.Entry<String, FutureThreadBase<?>> running: threads.entrySet()) {
            FutureResponse<Object> progress = getProgress(running.getKey());
            if (progress != null) {
                updates.add(progress);
            }
        }

        return updates.stream()
                .filter(update -> update.alive)
                .sorted(Comparator.<FutureResponse<?>>comparingLong(FutureResponse::getStartTime).reversed())
                .collect(Collectors.toList());
    }
}
