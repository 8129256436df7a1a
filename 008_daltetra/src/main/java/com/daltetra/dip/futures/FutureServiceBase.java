/*
 * Keeps a registry of background job threads keyed by job id, and lets callers start jobs, poll
 * their progress, collect their result and abort them. The runningJobs map is the shared state,
 * and every access to it in this class is guarded by this object's monitor. A job is started first
 * and then registered. It leaves the map either when getUpdate sees its thread has ended and hands
 * back its result or stored failure, or when the periodic cleanup evicts finished jobs nobody
 * claimed. Subclasses supply the long-running paths runFuture, waitForFinalResponse and
 * waitForCompletion.
 */
package com.daltetra.dip.futures;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.log4j.Logger;

public abstract class FutureServiceBase {

    /* ********************************************************
     * Running and getting futures
     * ******************************************************** */

    protected Map<String, FutureThreadBase<?>> runningJobs = new HashMap<>();

    private static Logger logger = Logger.getLogger("dku.future");

    private ScheduledExecutorService cleanupExecutor;

    @PostConstruct
    public void scheduleClearUnclaimedJobs() {
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        // The first cleanup runs 5 minutes after startup. Each later run starts 360 minutes after
        // the previous one finishes, because a fixed delay counts from the end of a run.
        executor.scheduleWithFixedDelay(this::clearUnclaimedJobs, 5, 360, TimeUnit.MINUTES);
        cleanupExecutor = executor;
    }

    @PreDestroy
    public void stopClearUnclaimedJobs() {
        // This is null if scheduleClearUnclaimedJobs was never called. shutdownNow also interrupts
        // a cleanup that is in progress.
        if (cleanupExecutor != null) {
            cleanupExecutor.shutdownNow();
        }
    }

    /**
     * Synchronized because the abort methods call it after they have released the lock on the map.
     */
    private synchronized String runningJobIdsJson() {
        return JSON.json(runningJobs.keySet());
    }

    /**
     * Runs a future that may last a long time
     */
    public abstract <T> FutureResponse<T> runFuture(FutureThreadBase<T> futureThread, long acceptableDelay, TypeToken<? extends FutureResponse<T>> saveInfoClass) throws Exception;

    /**
     * Runs a future that is fast and doesn't require asynchronousness
     */
    public <T> FutureResponse<T> safeRunFuture(FutureThreadBase<T> futureThread, long maxTimeToWaitInMS) throws Exception {
        // The thread is started before it is registered. Registration must happen before
        // waitForShortFuture, because its getUpdate throws for an unknown id.
        futureThread.start();
        synchronized (this) {
            runningJobs.put(futureThread.jobId, futureThread);
        }
        FutureResponse<T> resp = waitForShortFuture(futureThread.jobId, maxTimeToWaitInMS);
        return resp;
    }

    /**
     * Runs a future and wait for its completion
     */
    public <T> T runAndWait(FutureThreadBase<T> futureThread, TypeToken<? extends FutureResponse<T>> saveInfoClass) throws Exception {
        // Starts the job through the subclass's runFuture, then blocks in waitForFinalResponse on
        // the returned id. Only the result field of the final response is returned.
        FutureResponse<T> resp = runFuture(futureThread, 0, saveInfoClass);
        FutureResponse<T> finalResp = waitForFinalResponse(resp.jobId);
        T result = finalResp.result;
        return result;
    }

    /**
     * Polls getUpdate every 20 ms until the job has a result or the wait exceeds
     * maxTimeToWaitInMS, then returns the last response. With a limit of 0 it returns after one
     * poll; with 100 it polls about six times. getUpdate removes a finished job and rethrows its
     * stored failure, so a job that ends during the wait is deregistered here and its exception
     * reaches the caller.
     */
    private <T> FutureResponse<T> waitForShortFuture(String jobId, long maxTimeToWaitInMS) throws Exception {
        FutureResponse<T> resp = null;
        long st = System.currentTimeMillis();
        while (true) {
            resp = getUpdate(jobId);
            if (resp.hasResult) {
                return resp;
            }
            if (maxTimeToWaitInMS == 0) return resp;
            DKUtils.unsafeSleep(20);
            if (System.currentTimeMillis() - st > maxTimeToWaitInMS) {
                return resp;
            }
        }
    }

    /**
     * Get a snapshot of the progress of the future, waiting if it hasn't finished yet
     */
    public abstract <T> FutureResponse<T> waitForFinalResponse(String jobId) throws Exception;
    public abstract <T> FutureResponse<T> waitForCompletion(String jobId) throws Exception;

    /* ********************************************************
     * Usual accessors
     * ******************************************************** */

    public static class JobNotFoundException extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;
        public JobNotFoundException(String msg) {
            super(msg);
        }
    }

    public synchronized FutureThreadBase<?> getThread(String jobId) {
        return runningJobs.get(jobId);
    }

    /**
     * registered tells whether the id is still in the map, and alive tells whether its thread is
     * still running. Registered but not alive means the job has ended and nobody has fetched its
     * outcome yet.
     */
    public static class FutureLiveliness {
        public boolean alive;
        public boolean registered;
    }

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
     * Returns a read-only snapshot. Unlike getUpdate, it never removes the job or rethrows its
     * failure, and it returns null for an unknown id. hasResult only mirrors !alive, so result
     * stays unset.
     */
    public synchronized <T> FutureResponse<T> getProgress(String jobId) {
        FutureThreadBase<?> ft = runningJobs.get(jobId);
        if (ft == null) {
            return null;
        }
        FutureResponse<T> fr = new FutureResponse<T>();
        fr.alive = ft.isAlive();
        fr.hasResult = !fr.alive;
        fr.jobId = jobId;
        fr.progress = ft.getProgressSnapshot();
        fr.log = ft.getLog();
        fr.payload = ft.getPayload();
        fr.jobDisplayName = fr.payload != null ? fr.payload.displayName : null;
        fr.aborted = ft.aborted;
        fr.startTime = ft.creationTime;
        // Measures elapsed time up to the finish, or up to now while the job runs. A job created
        // at 1000 and finished at 4000 gives 3000; one still running at 2500 gives 1500.
        fr.runningTime = (ft.finishTime > 0 ? ft.finishTime : System.currentTimeMillis()) - ft.creationTime;
        fr.tenantId = ft.tenantId;
        fr.owner = ft.getOwnerIdentifier();
        fr.fekPort = ft.getUsedFekPort();
        return fr;
    }

    public synchronized <T> FutureResponse<T> getUpdate(String jobId) throws Exception {
        // For unknown ids this throws the error built by ErrorContext.iaef, which lists the
        // registered ids.
        if (!runningJobs.containsKey(jobId)) {
            throw ErrorContext.iaef("JobID not found : %s. Running jobs:  %s", jobId, JSON.json(runningJobs.keySet()));
        }
        FutureThreadBase<?> ft = runningJobs.get(jobId);
        FutureResponse<T> fr = new FutureResponse<T>();
        if (ft.isAlive()) {
            fr.alive = true;
            fr.hasResult = false;
            fr.jobId = jobId;
            fr.progress = ft.getProgressSnapshot();
            fr.log = ft.getLog();
            fr.startTime = ft.creationTime;
            fr.runningTime = (ft.finishTime > 0 ? ft.finishTime : System.currentTimeMillis()) - ft.creationTime;
            fr.fekPort = ft.getUsedFekPort();
        } else {
            fr.alive = false;
            // Once the thread has ended, the job is deregistered before anything else. Its outcome
            // can therefore be fetched only once, and a later call for the same id throws the
            // not-found error.
            runningJobs.remove(jobId);

            fr.aborted = ft.aborted;
            fr.log = ft.getLog();
            // A stored failure is rethrown only for jobs that were not aborted. An aborted job
            // returns normally with aborted set and whatever getResult gives.
            if (!ft.aborted && ft.storedException != null) {
                throw ft.storedException;
            }
            if (!ft.aborted && ft.storedError != null) {
                throw ft.storedError;
            }
            fr.hasResult = true;
            fr.result = (T) ft.getResult();
        }
        return fr;
    }

    /**
     * Builds the same snapshot as getProgress(String), but straight from the thread. It does not
     * look the thread up in runningJobs, does not need it to be registered, and does not take the
     * lock.
     */
    public <T> FutureResponse<T> getProgress(FutureThreadBase<?> ft) {
        FutureResponse<T> fr = new FutureResponse<T>();
        fr.alive = ft.isAlive();
        fr.hasResult = !fr.alive;
        fr.jobId = ft.jobId;
        fr.progress = ft.getProgressSnapshot();
        fr.log = ft.getLog();
        fr.jobDisplayName = ft.getPayload().displayName;
        fr.payload = ft.getPayload();
        fr.aborted = ft.aborted;
        fr.startTime = ft.creationTime;
        fr.runningTime = (ft.finishTime > 0 ? ft.finishTime : System.currentTimeMillis()) - ft.creationTime;
        fr.tenantId = ft.tenantId;
        fr.owner = ft.getOwnerIdentifier();
        fr.fekPort = ft.getUsedFekPort();
        return fr;
    }

    /* ********************************************************
     * Abort and stuff
     * ******************************************************** */

    public void abort(String jobId) {
        logger.info("Aborting future: " + jobId);
        FutureThreadBase<?> ft;
        synchronized (this) {
            ft = runningJobs.get(jobId);
        }
        if (ft == null) {
            // An unknown id raises JobNotFoundException, which lists the registered ids.
            throw new JobNotFoundException("JobID not found, have " + runningJobIdsJson());
        }
        // The lookup ran under the lock, but the abort is called outside it, so this service's
        // monitor is not held while the job handles its abort.
        ft.abort();
    }

    public void abort(String jobId, final AuthCtx user) {
        logger.info("Aborting future: " + jobId);
        FutureThreadBase<?> ft;
        synchronized (this) {
            ft = runningJobs.get(jobId);
        }
        if (ft == null) {
            // Unlike abort(String), an unknown id here raises a plain IllegalArgumentException.
            // JobNotFoundException is its subclass, so catching IllegalArgumentException covers
            // both.
            throw new IllegalArgumentException("JobID not found, have " + runningJobIdsJson());
        }

        // Threads that accept an abort message get one naming the aborting user; others get the
        // plain abort.
        if (ft instanceof FutureThreadWithAbortMessage) {
            ((FutureThreadWithAbortMessage) ft).abort("Manually aborted by " + user.getIdentifier());
        } else {
            ft.abort();
        }
    }

    /* ********************************************************
     * Cleanup and static helpers
     * ******************************************************** */

    private synchronized void clearUnclaimedJobs() {
        // Ids are collected first and removed afterwards, because removing from a HashMap while
        // iterating its entry set would break the iteration.
        Set<String> doneJobs = Sets.newHashSet();
        for (Map.Entry<String, FutureThreadBase<?>> job : runningJobs.entrySet()) {
            // Running jobs are never evicted here.
            if (job.getValue().isAlive()) {
                continue;
            }

            Class<?> jobClass = job.getValue().getClass();
            // Obtain the result type from the job class
            while (jobClass.getSuperclass() != FutureThreadBase.class && jobClass.getSuperclass() != Object.class) {
                jobClass = jobClass.getSuperclass();
            }
            ParameterizedType futureThreadType = (ParameterizedType) jobClass.getGenericSuperclass();
            Type futureThreadResultType = futureThreadType.getActualTypeArguments()[0];

            // Finished jobs whose result type is Void have no result to claim, so they are evicted
            // at once.
            if (futureThreadResultType == Void.class){
                doneJobs.add(job.getKey());
                continue;
            }

            long delay = System.currentTimeMillis() - job.getValue().finishTime;
            // Other finished jobs stay claimable for 6 hours after finishTime: 6 * 3600 * 1000 =
            // 21,600,000 ms.
            if (delay > 6 * 3600 * 1000) {
                doneJobs.add(job.getKey());
            }
        }
        for (String jobId : doneJobs) {
            FutureThreadBase<?> ft = runningJobs.get(jobId);
            // Failures of evicted jobs are logged, since no caller will receive them through
            // getUpdate.
            if (!ft.aborted && ft.storedException != null) {
                logger.info("Future " + ft.jobId + " failed", ft.storedException);
            }
            if (!ft.aborted && ft.storedError != null) {
                logger.info("Future " + ft.jobId + " badly failed", ft.storedError);
            }
            ft.getResult(); // ensure that "getResult" is called, which raises exceptions if they remain unclaimed
            runningJobs.remove(jobId);
        }
    }

    /**
     * Builds the progress list of the given futures, keeping only the alive ones,
     * most recently started first
     */
    public List<FutureResponse<?>> buildActiveFuturesList(Map<String, FutureThreadBase<?>> runningFutures) {
        List<FutureResponse<?>> updates = Lists.newArrayList();
        for (Entry<String, FutureThreadBase<?>> running : runningFutures.entrySet()) {
            // Only the keys of runningFutures are used. Each key is looked up in this service's
            // own registry through getProgress, so ids not registered here are dropped.
            FutureResponse<?> progress = getProgress(running.getKey());
            if (progress != null) {
                updates.add(progress);
            }
        }

        // Sorted by descending start time: start times 100, 300, 200 come out as 300, 200, 100.
        return updates.stream()
                .filter(update -> update.alive)
                .sorted((r0, r1) -> Long.compare(r1.startTime, r0.startTime))
                .collect(Collectors.toList());
    }

    /**
     * Wraps the given payload as the remotePayload extra of a new payload whose action is remote.
     */
    public static FuturePayload buildFuturePayload(FuturePayload payload) {
        FuturePayload result = new FuturePayload();
        result.action = "remote";
        result.withExtra("remotePayload", payload);
        return result;
    }

    public synchronized Map<String, FutureThreadBase<?>> getThreads(String owner) {
        // Evicts unclaimed finished jobs first. The synchronized call re-enters the monitor this
        // method already holds.
        clearUnclaimedJobs();

        Map<String, FutureThreadBase<?>> ret = Maps.newHashMap();
        for (Entry<String, FutureThreadBase<?>> runningJob : runningJobs.entrySet()) {
            // The owner match is an exact equals on each job's owner identifier.
            if (runningJob.getValue().getOwnerIdentifier().equals(owner)) {
                ret.put(runningJob.getKey(), runningJob.getValue());
            }
        }
        // Returns a new map, so callers can iterate it without holding the lock.
        return ret;
    }

    public synchronized Map<String, FutureThreadBase<?>> getAllThreads() {
        clearUnclaimedJobs();

        // Returns a copy of the registry taken after cleanup, which callers can iterate without
        // the lock.
        return Maps.newHashMap(runningJobs);
    }

    /**
     * Uses the same start-then-register order as safeRunFuture, but returns immediately; callers
     * then poll by ft.jobId.
     */
    public <T> void registerAndStartNoWait(FutureThreadBase<T> ft) {
        String jobId = ft.jobId;
        ft.start();
        synchronized (this) {
            runningJobs.put(jobId, ft);
        }
    }
}
