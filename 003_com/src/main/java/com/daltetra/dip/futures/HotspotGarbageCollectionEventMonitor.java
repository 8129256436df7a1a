/*
 * Turns a JMX garbage-collection notification into a GarbageCollectionEvent that holds the
 * collection's duration and the used memory before and after it, summed over every memory pool the
 * notification reports.
 */
package com.daltetra.dip.futures;

import com.daltetra.dip.futures.GarbageCollectionMonitor.GarbageCollectionEvent;
import com.sun.management.GarbageCollectionNotificationInfo;
import com.sun.management.GcInfo;

import java.lang.management.MemoryUsage;

import javax.management.Notification;
import javax.management.openmbean.CompositeData;

public class HotspotGarbageCollectionEventMonitor implements IGarbageCollectionEventMonitor {

    @Override
    public GarbageCollectionEvent extractData(Notification notification, Object handback) {
        // Only this notification type carries GC user data; any other type returns null, so
        // callers must handle null.
        if (notification.getType().equals(GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION)) {
            // get the information associated with this notification
            GarbageCollectionNotificationInfo notificationInfo = GarbageCollectionNotificationInfo.from((CompositeData) notification.getUserData());
            GcInfo info = notificationInfo.getGcInfo();
            GarbageCollectionEvent event = new GarbageCollectionEvent();
            event.duration = info.getDuration();
            long before = 0;
            long after = 0;
            // Adds used bytes across all pools in each map; for example, pools using 10 and 30
            // before the collection give 40.
            for (MemoryUsage usage : info.getMemoryUsageBeforeGc().values()) {
                before += usage.getUsed();
            }
            for (MemoryUsage usage : info.getMemoryUsageAfterGc().values()) {
                after += usage.getUsed();
            }
            event.usedBefore = before;
            event.usedAfter = after;
            return event;
        } else return null;
    }


}
