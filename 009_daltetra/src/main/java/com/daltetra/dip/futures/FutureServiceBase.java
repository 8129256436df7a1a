/*
 * Keeps a registry of background jobs keyed by job id, and offers polling, abort and listing over
 * it. Jobs enter the map when started through registerAndStartNoWait or safeRunFuture. They leave
 * it when getUpdate sees the thread finished and hands out its result or failure, or when
 * clearUnclaimedJobs purges finished ones during listing. Reads and writes of runningJobs here all
 * happen under this object's monitor. Subclasses decide how a future is run and how callers wait
 * for its final result.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class FutureServiceBase {
    /**
     * Polls one job. While the thread is alive, the response carries progress but no result. Once
     * the thread is dead, the entry is removed, so a second call for the same id throws. For a job
     * that was not aborted, a stored exception or error is rethrown instead of returning a
     * response.
     */
    public synchronized <T> FutureResponse<T> getUpdate(String jobId) throws Exception {
        if (!runningJobs.containsKey(jobId)) {
            throw ErrorContext.iaef("JobID not found : %s. Running jobs:  %s", jobId,
                    JSON.json(runningJobs.keySet()));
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
            // finishTime stays 0 until run ends, so a live job reports time elapsed until now. For
            // example, created at 1000 and polled at 4500 gives 3500.
            fr.runningTime = (ft.finishTime > 0 ? ft.finishTime : System.currentTimeMillis()) - ft.creationTime;
            fr.fekPort = ft.getUsedFekPort();
        } else {
            fr.alive = false;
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
            fr.result = (T) ft.getResult();
        }
        return fr;
    }

    /**
     * Unlike getUpdate, this keeps the entry, never rethrows and does not read the result;
     * hasResult simply mirrors the thread being dead. Returns null for an unknown id.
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
        fr.runningTime = (ft.finishTime > 0 ? ft.finishTime : System.currentTimeMillis()) - ft.creationTime;
        fr.tenantId = ft.tenantId;
        fr.owner = ft.getOwnerIdentifier();
        fr.fekPort = ft.getUsedFekPort();
        return fr;
    }

    /**
     * Builds the same report directly from a thread object, with no lookup and without taking this
     * service's lock.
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

    public static class JobNotFoundException extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;

        public JobNotFoundException(String msg) {
            super(msg);
        }
    }

    public void abort(String jobId) {
        logger.info("Aborting future: " + jobId);
        FutureThreadBase<?> ft;
        // The map is read under the lock, but ft.abort runs outside it, so a slow aborter does not
        // hold this service's monitor.
        synchronized (this) {
            ft = runningJobs.get(jobId);
        }
        if (ft == null) {
            // The lock is taken again only to read the key set for the error message.
            synchronized (this) {
                throw new JobNotFoundException("JobID not found, have " + JSON.json(runningJobs.keySet()));
            }
        }
        ft.abort();
    }

    public void abort(String jobId, AuthCtx user) {
        logger.info("Aborting future: " + jobId);
        FutureThreadBase<?> ft;
        synchronized (this) {
            ft = runningJobs.get(jobId);
        }
        if (ft == null) {
            synchronized (this) {
                throw new IllegalArgumentException("JobID not found, have " + JSON.json(runningJobs.keySet()));
            }
        }
        // Threads that accept a message are told who aborted them; other threads get the plain
        // abort.
        if (ft instanceof FutureThreadWithAbortMessage) {
            ((FutureThreadWithAbortMessage) ft).abort("Manually aborted by " + user.getIdentifier());
        } else {
            ft.abort();
        }
    }

    /**
     * The thread starts before it is registered. Until the put runs, getUpdate and getProgress do
     * not see this job id.
     */
    public <T> void registerAndStartNoWait(FutureThreadBase<T> ft) {
        String jobId = ft.jobId;
        ft.start();
        synchronized (this) {
            runningJobs.put(jobId, ft);
        }
    }

    public abstract <T> FutureResponse<T> runFuture(FutureThreadBase<T> ft, long maxSyncTimeMS,
            TypeToken<? extends FutureResponse<T>> resultClass) throws Exception;

    /**
     * Polls for at most about maxSyncTimeMS. A job still running after that stays registered, and
     * the caller can keep polling it by the returned jobId.
     */
    public <T> FutureResponse<T> safeRunFuture(FutureThreadBase<T> ft, long maxSyncTimeMS) throws Exception {
        FutureResponse<T> fr = new FutureResponse<T>();
        String jobId = ft.jobId;
        ft.start();
        synchronized (this) {
            runningJobs.put(jobId, ft);
        }
        fr.jobId = jobId;
        return waitForShortFuture(fr, maxSyncTimeMS);
    }

    public <T> T runAndWait(FutureThreadBase<T> ft, TypeToken<? extends FutureResponse<T>> resultClass)
            throws Exception {
        // A zero wait returns right after the first poll; waitForFinalResponse then blocks until
        // the result exists.
        FutureResponse<T> resp = runFuture(ft, 0, resultClass);
        resp = waitForFinalResponse(resp.jobId);
        return resp.result;
    }

    private <T> FutureResponse<T> waitForShortFuture(FutureResponse<T> response, long maxTimeMS) throws Exception {
        long before = System.currentTimeMillis();
        FutureResponse<T> updated;
        // Polls every 20 ms. With maxTimeMS 0 it returns after one poll; with 100 it polls about
        // six times before returning the still-running response. A job's failure propagates from
        // getUpdate.
        do {
            updated = getUpdate(response.jobId);
            if (updated.hasResult) {
                return updated;
            }
            if (maxTimeMS == 0) {
                return updated;
            }
            DKUtils.unsafeSleep(20);
        } while ((System.currentTimeMillis() - before) <= maxTimeMS);
        return updated;
    }

    public synchronized FutureThreadBase<?> getThread(String jobId) {
        return runningJobs.get(jobId);
    }

    public static class FutureLiveliness {
        public boolean alive;
        public boolean registered;
    }

    /**
     * registered is false for an id that was never started here or was already claimed or purged;
     * alive is then false as well.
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

    public synchronized Map<String, FutureThreadBase<?>> getThreads(String owner) {
        // Finished jobs are purged first, so the owner filter only sees jobs still registered.
        clearUnclaimedJobs();
        Map<String, FutureThreadBase<?>> threads = Maps.newHashMap();
        for (Map.Entry<String, FutureThreadBase<?>> runningJob : runningJobs.entrySet()) {
            if (runningJob.getValue().getOwnerIdentifier().equals(owner)) {
                threads.put(runningJob.getKey(), runningJob.getValue());
            }
        }
        return threads;
    };

    public synchronized Map<String, FutureThreadBase<?>> getAllThreads() {
        clearUnclaimedJobs();
        return Maps.newHashMap(runningJobs);
    }

    /**
     * A finished job whose result type argument is Void is dropped at once. A job with a real
     * result type stays until more than 60000 ms after its finishTime, which gives a caller a
     * minute to claim it through getUpdate.
     */
    private synchronized void clearUnclaimedJobs() {
        Set<String> doneJobs = Sets.newHashSet();
        for (Map.Entry<String, FutureThreadBase<?>> job : runningJobs.entrySet()) {
            if (!job.getValue().isAlive()) {
                Class<?> jobClass = job.getValue().getClass();
                // Climbs to the class that directly extends FutureThreadBase, so the cast reads
                // FutureThreadBase's own type argument. For example, with A extends B and B
                // extends FutureThreadBase<Void>, it stops at B.
                while (jobClass.getSuperclass() != FutureThreadBase.class && jobClass.getSuperclass() != Object.class) {
                    jobClass = jobClass.getSuperclass();
                }
                ParameterizedType futureThreadType = (ParameterizedType) jobClass.getGenericSuperclass();
                Type futureThreadResultType = futureThreadType.getActualTypeArguments()[0];
                if (futureThreadResultType == Void.class) {
                    doneJobs.add(job.getKey());
                } else {
                    // Finished jobs with a result are kept for a minute so that it can be claimed
                    long delay = System.currentTimeMillis() - job.getValue().finishTime;
                    if (delay > 60000) {
                        doneJobs.add(job.getKey());
                    }
                }
            }
        }
        // Removal happens after the loop because a HashMap cannot be changed while its entry set
        // is being iterated.
        for (String jobId : doneJobs) {
            FutureThreadBase<?> ft = runningJobs.get(jobId);
            // These jobs are purged rather than claimed, so failures are logged instead of
            // rethrown.
            if (!ft.aborted && ft.storedException != null) {
                logger.info("Future " + ft.jobId + " failed", ft.storedException);
            }
            if (!ft.aborted && ft.storedError != null) {
                logger.info("Future " + ft.jobId + " badly failed", ft.storedError);
            }
            // The result is read before the entry is removed, and its value is discarded.
            ft.getResult();
            runningJobs.remove(jobId);
        }
    };

    /**
     * Wraps the given payload under the extra key remotePayload, in a new payload whose action is
     * remote.
     */
    public static FuturePayload buildFuturePayload(FuturePayload remotePayload) {
        FuturePayload fp = new FuturePayload();
        fp.action = "remote";
        fp.withExtra("remotePayload", remotePayload);
        return fp;
    }

    public List<FutureResponse<?>> buildFuturesList(Map<String, FutureThreadBase<?>> threads) {
        List<FutureResponse<?>> updates = Lists.newArrayList();
        for (Map.Entry<String, FutureThreadBase<?>> running : threads.entrySet()) {
            // Each id is looked up again under the lock; a job claimed in the meantime yields null
            // and is skipped.
            FutureResponse<Object> progress = getProgress(running.getKey());
            if (progress != null) {
                updates.add(progress);
            }
        }
        // Newest first: comparing r1 to r0 sorts by descending startTime.
        Collections.sort(updates, new Comparator<FutureResponse<?>>() {
            @Override
            public int compare(FutureResponse<?> r0, FutureResponse<?> r1) {
                return Long.compare(r1.startTime, r0.startTime);
            }
        });
        return updates;
    }

    public abstract <T> FutureResponse<T> waitForFinalResponse(String jobId) throws Exception;

    public abstract <T> FutureResponse<T> waitForCompletion(String jobId) throws Exception;

    /**
     * Read and written under this object's monitor in the shown methods.
     */
    protected Map<String, FutureThreadBase<?>> runningJobs = new HashMap<String, FutureThreadBase<?>>();

    private static Logger logger = Logger.getLogger("dku.future");
}
