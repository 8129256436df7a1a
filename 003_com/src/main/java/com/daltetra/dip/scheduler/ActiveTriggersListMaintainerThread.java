/*
 * Keeps one ActiveTriggerLifecycleThread per active trigger, reconciling the set every 30 seconds,
 * or sooner when updateList interrupts. Each pass lists the active triggers and sets count gauges
 * globally, per type and per user. It then invalidates threads whose trigger is gone, changed or
 * crashed, and starts threads for new, changed or crashed triggers. Only run changes
 * activeTriggerThreads, and stopGracefully reads it only after joining. At the end of each pass
 * the map is copied into a snapshot under its own lock, which getQueueingInfo and
 * getActiveTriggers read from other threads.
 */
package com.daltetra.dip.scheduler;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.scheduler.ActiveTriggerLifecycleThread.QueueingInfo;
import com.daltetra.dip.server.services.ScenarioRunsService;
import com.daltetra.dip.server.services.ScenariosTriggerService;
import com.daltetra.dip.server.services.ScenariosTriggerService.ActiveTrigger;
import com.daltetra.dip.shaker.facet.CountMap;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.mutable.MutableInt;

public class ActiveTriggersListMaintainerThread extends Thread {
    /**
     * Listing slower than 10 s is logged even without trace logging.
     */
    private static final long SLOW_GET_ACTIVE_TRIGGERS_THRESHOLD_MS = 10000;

    final private ScenariosTriggerService scenariosTriggerService;
    final private ScenarioRunsService scenarioRunsService;
    final private FutureService futureService;

    /**
     * Keyed by active trigger id.
     */
    final private Map<String, ActiveTriggerLifecycleThread> activeTriggerThreads = Maps.newHashMap();
    /**
     * Refreshed at the end of each pass under its own monitor, so readers on other threads never
     * iterate the live map.
     */
    final private Map<String, ActiveTriggerLifecycleThread> activeTriggerThreadsSnapshot = Maps.newHashMap();

    /**
     * Request from updateList to make every thread evaluate its trigger at once on the next pass;
     * run reads and resets it.
     */
    volatile private boolean forceTriggerExecution;
    final private Object forceTriggerExecutionLock = new Object();

    volatile private boolean running;

    public ActiveTriggersListMaintainerThread(
            ScenariosTriggerService scenariosTriggerService,
            ScenarioRunsService scenarioRunsService,
            FutureService futureService) {

        setName("ActiveTriggersListMaintainerThread_"+getId());
        setDaemon(true);

        this.scenariosTriggerService = scenariosTriggerService;
        this.scenarioRunsService = scenarioRunsService;
        this.futureService = futureService;

        this.running = true;
    }

    /**
     * A later call overwrites a flag not yet consumed, e.g. true then false before the next pass
     * yields no forced run.
     */
    public void updateList(boolean forceTriggerExecution) {
        logger.info("Interrupt to update list");
        synchronized (forceTriggerExecutionLock) {
            this.forceTriggerExecution = forceTriggerExecution;
        }
        this.interrupt();
    }

    @Override
    public void run() {
        logger.info("Starting scenario active triggers' list maintainer thread");

        while (running) {
            // Thread.interrupted also clears the flag, so an interrupt that came during the
            // previous pass skips this wait instead of being lost.
            if (Thread.interrupted()) {
                logger.info("Interrupted while doing the previous loop, skip wait");
            } else {
                DKUtils.unsafeSleep(30000);
            }

            boolean forceTriggerExecution;
            // Read and reset together under the lock, so a request made after this point is kept
            // for the next pass.
            synchronized (forceTriggerExecutionLock) {
                forceTriggerExecution = this.forceTriggerExecution;
                this.forceTriggerExecution = false;
            }

            try {

                long start = System.currentTimeMillis();
                List<ActiveTrigger> activeTriggers = scenariosTriggerService.getActiveTriggers_NT();
                long end = System.currentTimeMillis();
                if (logger.isTraceEnabled() || end-start > SLOW_GET_ACTIVE_TRIGGERS_THRESHOLD_MS) logger.info("Done listing active triggers, " + activeTriggers.size() + " found in " + (end-start) + " ms");

                DSSMetrics.setSettableLongGauge("dku.scenarios.activeTriggers.global", activeTriggers.size());

                // Counts per trigger type and per run-as user, each published as its own gauge.
                CountMap<String> typesMap = new CountMap<>();
                CountMap<String> usersMap = new CountMap<>();
                for (ActiveTrigger trigger: activeTriggers) {
                    typesMap.inc(trigger.trigger.type);
                    usersMap.inc(trigger.runAsUser.getIdentifier());
                }

                for (Map.Entry<String, MutableInt> c: typesMap) {
                    DSSMetrics.setSettableLongGauge("dku.scenarios.activeTriggers.byType."+c.getKey(), c.getValue().longValue());
                }
                for (Map.Entry<String, MutableInt> c: usersMap) {
                    DSSMetrics.setSettableLongGauge("dku.scenarios.activeTriggers.byUser."+c.getKey(), c.getValue().longValue());
                }

                Set<ActiveTrigger> toCreate = Sets.newHashSet();
                // Starts with every existing id; ids left after the loop below are the threads to
                // invalidate.
                Set<String> toRemove = Sets.newHashSet(activeTriggerThreads.keySet());

                for (ActiveTrigger activeTrigger: activeTriggers) {

                    ActiveTriggerLifecycleThread existingThread = activeTriggerThreads.get(activeTrigger.id());
                    if (existingThread == null) {
                        toCreate.add(activeTrigger);
                        continue;
                    }
                    // A changed or crashed thread keeps its id in toRemove, so the old thread is
                    // invalidated and dropped below before its replacement starts.
                    if (!existingThread.hasSameDefinition(activeTrigger)) {
                        toCreate.add(activeTrigger);
                        continue;
                    }
                    if (existingThread.hasCrashed()) {
                        toCreate.add(activeTrigger);
                        continue;
                    }

                    toRemove.remove(activeTrigger.id());
                    // Existing threads are interrupted so they evaluate now; new threads get the
                    // flag without an interrupt before start.
                    if (forceTriggerExecution) {
                        existingThread.forceExecution(true);
                    }
                }

                if (toRemove.size() != 0 || toCreate.size() != 0) {
                    logger.info("Found "+ activeTriggers.size() + " active triggers to evaluate, toRemove="+toRemove.size()+ " toCreate=" + toCreate.size() + " current="+activeTriggerThreads.size());
                }

                for (String activeTriggerId: toRemove) {
                    activeTriggerThreads.get(activeTriggerId).invalidate();
                    activeTriggerThreads.remove(activeTriggerId);
                }

                for (ActiveTrigger activeTrigger: toCreate) {
                    String activeTriggerId = activeTrigger.id();
                    // Reached when two listed triggers share an id: the second one handled
                    // invalidates the thread just started for the first.
                    if (activeTriggerThreads.containsKey(activeTriggerId)) {
                        logger.warn("Duplicate trigger id '" + activeTriggerId +  "', killing previous thread");
                        activeTriggerThreads.get(activeTriggerId).invalidate();
                    }
                    ActiveTriggerLifecycleThread thread = new ActiveTriggerLifecycleThread(activeTrigger, scenariosTriggerService, scenarioRunsService, futureService);
                    if (forceTriggerExecution) {
                        thread.forceExecution(false);
                    }
                    thread.start();
                    activeTriggerThreads.put(activeTrigger.id(), thread);
                }

            } catch (Throwable e) {
                // Any failure is logged and the loop keeps running.
                logger.error("Error listing active scenarios triggers", e);
            }

            // Refreshed after every pass, including a failed one.
            synchronized (activeTriggerThreadsSnapshot) {
                activeTriggerThreadsSnapshot.clear();
                activeTriggerThreadsSnapshot.putAll(activeTriggerThreads);
            }
        }
    }

    /**
     * Holds the snapshot lock while each thread copies its own info, so all entries come from one
     * completed pass.
     */
    public Map<String, QueueingInfo> getQueueingInfo() {
        Map<String, QueueingInfo> ret = Maps.newHashMap();
        synchronized (activeTriggerThreadsSnapshot) {
            for (Map.Entry<String, ActiveTriggerLifecycleThread> e : activeTriggerThreadsSnapshot.entrySet()) {
                ret.put(e.getKey(), e.getValue().getQueueingInfo());
            }
        }
        return ret;
    }

    /**
     * Definitions as captured by the threads, which can lag the stored triggers until the next
     * pass.
     */
    public Set<ActiveTrigger> getActiveTriggers() {
        synchronized (activeTriggerThreadsSnapshot) {
            return activeTriggerThreadsSnapshot.values().stream().map(ActiveTriggerLifecycleThread::getActiveTrigger).collect(Collectors.toSet());
        }
    }

    /**
     * Joins this thread first so the map stops changing, then stops each lifecycle thread in turn,
     * waiting for each to end.
     */
    public void stopGracefully() throws InterruptedException {
        logger.info("Stopping scenario active triggers' list maintainer thread");
        this.running = false;
        this.interrupt();
        this.join();
        for (ActiveTriggerLifecycleThread lifecycleThread : activeTriggerThreads.values()) {
            lifecycleThread.stopGracefully();
        }
        logger.info("Done stopping scenario active triggers' list maintainer thread");
    }

    private static DKULogger logger = DKULogger.getLogger("dku.scenario.activetriggers.thread");
}
