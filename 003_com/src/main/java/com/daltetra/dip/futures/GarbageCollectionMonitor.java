/*
 * Listens to JVM garbage collector notifications and keeps exponentially weighted averages of GC
 * efficiency, GC duration and heap use. The constructor may load a HotSpot-specific extractor and
 * then registers this listener on each GC bean that can emit notifications. handleNotification
 * passes every notification to each extractor and records every non-null event. getCurrentState
 * returns instant heap figures together with the averages, then resets the collection counter, so
 * each reader gets the count since the previous read. Recording and reading are synchronized on
 * the same instance.
 */
package com.daltetra.dip.futures;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.collect.Lists;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.List;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;

public class GarbageCollectionMonitor implements NotificationListener {
    
    private final List<IGarbageCollectionEventMonitor> monitors = Lists.newArrayList();
    private MemoryMXBean memoryBean;

    public GarbageCollectionMonitor() {
        try {
            // Loading the class by name means a missing class or a non-HotSpot JVM leaves monitors
            // empty instead of failing construction; no events are then recorded and every average
            // stays at zero.
            Class<?> monitorClass = Class.forName("com.daltetra.dip.futures.HotspotGarbageCollectionEventMonitor");
            monitors.add((IGarbageCollectionEventMonitor) monitorClass.newInstance());
        } catch (Throwable ex) {
            logger.warn("The JVM is not a hotspot jvm. Could not instantiate the GC monitor, only partial GC info will be available to DSS : "
            + ExceptionUtils.getMessageWithCauses(ex));
            // Probably not a hotspot JVM
        }
        memoryBean = ManagementFactory.getMemoryMXBean();
        List<GarbageCollectorMXBean> gcbeans = ManagementFactory.getGarbageCollectorMXBeans();
        for (GarbageCollectorMXBean gcbean : gcbeans) {
            // Only beans that implement NotificationEmitter can deliver events; any other bean is
            // skipped silently.
            if (gcbean instanceof NotificationEmitter) {
                NotificationEmitter emitter = (NotificationEmitter) gcbean;
                emitter.addNotificationListener(this, null, null);
            }
        }
    }

    @Override
    public void handleNotification(Notification notification, Object handback) {
        try {
            for (IGarbageCollectionEventMonitor monitor : monitors) {
                GarbageCollectionEvent data = monitor.extractData(notification, handback);
                if (data != null) {
                    record(data);
                }
            }
        } catch (Exception ex) {
            // Failures in an extractor or in record are logged here rather than thrown back into
            // the JMX notification dispatch.
            logger.error("Failure while inspecting a garbage collection notification.", ex);
        }
    }

    // Weight of the previous value in the exponentially-weighted moving averages, higher values = higher dampening
    private final double damping = 0.3;

    private double amortizedGcDuration = 0.0;
    private double amortizedMemoryUsage = 0.0;
    private double amortizedGcEfficiency = 0.0;
    private int collectionCount = 0; // reset each time the current state is read

    /* Metrics are computed as exponentially-weighted moving averages over the recorded collections
     */
    private synchronized void record(GarbageCollectionEvent data) {
        MemoryUsage heapMemoryUsage = memoryBean.getHeapMemoryUsage();
        long maxMem = heapMemoryUsage.getMax();
        long usedMem = heapMemoryUsage.getUsed();

        double memoryUsage = ((double) usedMem) / maxMem;
        // Fraction of heap freed by the collection, for example usedBefore 800 and usedAfter 200
        // gives 1 - 0.25 = 0.75.
        double gcEfficiency = 1 - ((double) data.usedAfter) / data.usedBefore;
        double gcDuration = (double) data.duration;

        collectionCount++;
        // The new sample weighs 0.7 and the previous average 0.3, for example previous 0.5 and new
        // 0.9 gives 0.63 + 0.15 = 0.78. Because the averages start at zero, the first event yields
        // 0.7 times its own value.
        amortizedMemoryUsage = (1 - damping) * memoryUsage + damping * amortizedMemoryUsage;
        amortizedGcEfficiency = (1 - damping) * gcEfficiency + damping * amortizedGcEfficiency;
        amortizedGcDuration = (1 - damping) * gcDuration + damping * amortizedGcDuration;
    }

    public synchronized MemoryState getCurrentState() {
        MemoryState state = new MemoryState();
        MemoryUsage heapMemoryUsage = memoryBean.getHeapMemoryUsage();
        state.usedMem = heapMemoryUsage.getUsed();
        state.committedMem = heapMemoryUsage.getCommitted();
        state.maxMem = heapMemoryUsage.getMax();
        double memoryUsage = ((double) state.usedMem) / state.maxMem;
        state.gcDuration = this.amortizedGcDuration;
        state.memoryUsage = memoryUsage; // we do want the instant memory use
        state.gcEfficiency = this.amortizedGcEfficiency;
        state.collectionCount = this.collectionCount;
        // Resetting here means two readers polling the same monitor split the collections between
        // them.
        collectionCount = 0;
        return state;
    }

    /**
     * Filled by an extractor from a notification; the units are whatever that extractor supplies.
     */
    public static class GarbageCollectionEvent {
        public long duration;
        public long usedBefore;
        public long usedAfter;
    }

    public static class MemoryState {
        public long usedMem;
        public long committedMem;
        public long maxMem;

        public double memoryUsage;
        public int collectionCount;
        public double gcDuration;
        public double gcEfficiency;
    }


    private static DKULogger logger = DKULogger.getLogger("dku.gc.monitor");
}
