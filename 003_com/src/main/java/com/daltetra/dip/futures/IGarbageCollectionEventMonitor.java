/*
 * Contract for turning a JMX notification and its handback into a GarbageCollectionEvent.
 */
package com.daltetra.dip.futures;

import com.daltetra.dip.futures.GarbageCollectionMonitor.GarbageCollectionEvent;

import javax.management.Notification;

public interface IGarbageCollectionEventMonitor {

    public abstract GarbageCollectionEvent extractData(Notification notification, Object handback);

}
