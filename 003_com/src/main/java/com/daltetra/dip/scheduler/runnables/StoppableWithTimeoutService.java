/*
 * Tracks tasks that must be stopped if they go too long without a keep-alive. Each task is
 * registered by id with a Stoppable and a timeout given in minutes and stored in milliseconds,
 * along with the time of its last refresh. Keep-alive events on the timeoutable-task-keepalive
 * channel reset that time. The Quartz job KillExpiredCallables removes expired entries under the
 * service lock and calls stop on them after it. Every method touching the shared map is
 * synchronized, and the kill methods only unregister and return stoppables, leaving the caller to
 * stop them.
 */
package com.daltetra.dip.scheduler.runnables;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.frontend.TimeoutableTaskKeepAlive;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;
import com.google.common.collect.Lists;

import jakarta.annotation.PostConstruct;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StoppableWithTimeoutService {
    private static final DKULogger logger = DKULogger.getLogger(StoppableWithTimeoutService.class.getName());

    /**
     * Callback stored at registration; stop is invoked by the job, or by whoever receives it from
     * a kill method.
     */
    public static abstract class Stoppable {
        public abstract void stop();
    }

    /**
     * Quartz job which stops the underlying stoppables whose timeout has expired.
     */
    @DisallowConcurrentExecution
    public static class KillExpiredCallables implements Job {
        @Autowired
        StoppableWithTimeoutService stoppableWithTimeoutService;

        /**
         * Quartz instantiates the job itself, so the service field is autowired from the Spring
         * context here.
         */
        public KillExpiredCallables() {
            //load  spring dependencies
            SpringUtils.getInstance().autowire(this);
        }

        @Override
        public void execute(JobExecutionContext jobExecutionContext) {
            // Entries are removed while the service lock is held, but stop runs after it is
            // released, so a slow stop does not block registration or refresh.
            List<Stoppable> killed = stoppableWithTimeoutService.killAllExpired();
            for (Stoppable stoppable : killed) {
                stoppable.stop();
            }
        }
    }

    private synchronized List<Stoppable> killAllExpired() {
        List<Stoppable> killed = Lists.newArrayList();
        callablesExecutionTime.entrySet().iterator();
        logger.infoV("Checking timeout for %d processes", callablesExecutionTime.size());
        // Iterates over a copy of the keys because killIfExpired removes entries from the map.
        for (String key : new HashSet<String>(callablesExecutionTime.keySet())) {
            killed.addAll(killIfExpired(key));
        }
        return killed;
    }

    private static class StoppableWithTimeout {
        /**
         * Reset by refreshTask; expiry is measured from this time, not from registration.
         */
        public long lastRefreshTime;
        /**
         * Example: a timeoutMins of 2.5 is stored as 150000.
         */
        public final float timeout; // in milliseconds
        private final Stoppable stoppable;
        public StoppableWithTimeout(long lastRefreshTime, float timeout, Stoppable stoppable) {
            this.lastRefreshTime = lastRefreshTime;
            this.timeout = timeout;
            this.stoppable = stoppable;
        }
    }

    @PostConstruct
    public void postConstruct() {
        pubSub.subscribe("timeoutable-task-keepalive", new DSSEventListener<TimeoutableTaskKeepAlive>() {
            @Override
            public void on(TimeoutableTaskKeepAlive evt) throws Exception {
                // A keep-alive only refreshes an id that is still registered.
                refreshTask(evt.taskId);
            }
        });
    }

    private final Map<String, StoppableWithTimeout> callablesExecutionTime = new HashMap<String, StoppableWithTimeout>();

    /**
     * Returns (timeout in ms cut to a long, ms since the last refresh), or null for an unknown id;
     * a 60000 ms timeout refreshed 15000 ms ago gives (60000, 15000).
     */
    public synchronized Pair<Long, Long> getElapsedTime(String id) {
        StoppableWithTimeout callableWithTime = callablesExecutionTime.get(id);
        if (callableWithTime == null) return null;
        return new Pair(
                (long)callableWithTime.timeout,
                System.currentTimeMillis() - callableWithTime.lastRefreshTime
        );
    }


    /*
    Unregister the stoppable if it is registered and return it so that it can be stopped
     */
    public synchronized List<Stoppable> kill(String id) {
        StoppableWithTimeout callableWithTime = callablesExecutionTime.get(id);
        callablesExecutionTime.remove(id);
        // An unknown id yields an empty list, so callers can loop over the result without a null
        // check.
        return callableWithTime != null ? Lists.newArrayList(callableWithTime.stoppable) : Collections.<Stoppable>emptyList();
    }

    /*
   Unregister the stoppable if it is expired and return it so that it can be stopped
    */
    public synchronized List<Stoppable> killIfExpired(String id) {
        if (callablesExecutionTime.containsKey(id)) {
            StoppableWithTimeout callableWithTime = callablesExecutionTime.get(id);
            long now = System.currentTimeMillis();
            logger.infoV("Expirable task: %s, time until timeout: %f ms", id, callableWithTime.lastRefreshTime - now + callableWithTime.timeout);
            // The long difference is computed first, so the float addition stays small and
            // precise. Example: refreshed at 1000 with a 60000 ms timeout, the entry survives at
            // now = 61000 (remaining 0) and is removed at 61001.
            if (callableWithTime.lastRefreshTime - now + callableWithTime.timeout < 0) {
                callablesExecutionTime.remove(id);
                return Lists.newArrayList(callableWithTime.stoppable);
            }
        }
        return Lists.newArrayList();
    }

    /**
     * Only expired entries whose id starts with the prefix are removed and returned.
     */
    public synchronized List<Stoppable> killIfExpiredByPrefix(String prefix) {
        List<Stoppable> killed = Lists.newArrayList();
        // Iterates over a copy of the map because killIfExpired removes matching entries.
        for (Map.Entry<String, StoppableWithTimeout> c : new HashMap<String, StoppableWithTimeout>(callablesExecutionTime).entrySet()) {
            if (c.getKey().startsWith(prefix)) {
                killed.addAll(killIfExpired(c.getKey()));
            }
        }
        return killed;
    }

    public synchronized void stopWithTimeout(String id, Stoppable stoppable, float timeoutMins) {
        // Defaults overwriteExisting to false, so a duplicate id throws.
        stopWithTimeout(id, stoppable, timeoutMins, false);
    }

    /**
     * Register specific task as expirable
     */
    public synchronized void stopWithTimeout(String id, Stoppable stoppable, float timeoutMins, boolean overwriteExisting) {
        // With overwriteExisting true, the previous stoppable is replaced without being stopped.
        if (callablesExecutionTime.containsKey(id) && !overwriteExisting) throw new IllegalArgumentException("Another execution has been already submitted with the same id: " + id);
        // The clock starts at registration; minutes are converted to milliseconds.
        callablesExecutionTime.put(id, new StoppableWithTimeout(System.currentTimeMillis(), timeoutMins * 60 * 1000, stoppable));
    }

    public synchronized boolean isRunning(String id) {
        return callablesExecutionTime.containsKey(id);
    }

    public synchronized void refreshTask(String id) {
        // Unknown ids are ignored, so keep-alives for killed or never-registered tasks have no
        // effect.
        if (callablesExecutionTime.containsKey(id)) {
            callablesExecutionTime.get(id).lastRefreshTime = System.currentTimeMillis();
        }
    }

    @Autowired
    private PubSubService pubSub;
}
