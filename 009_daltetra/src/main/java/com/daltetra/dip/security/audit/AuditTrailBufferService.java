/*
 * Keeps an in-memory, bounded history of recent audit events. add appends an event under a lock on
 * the queue. get copies the queue under the same lock, can drop "allcalls" events, and returns the
 * copy newest-first.
 */
package com.daltetra.dip.security.audit;

import com.google.common.base.Predicate;
import com.google.common.collect.EvictingQueue;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class AuditTrailBufferService {
    /**
     * Capacity of the queue: once 1000 events are held, each further add evicts the oldest one.
     */
    public static final int BUFFER_LIMIT = 1000;

    private EvictingQueue<AuditBufferEvent> fifo = EvictingQueue.create(BUFFER_LIMIT);

    static class AuditBufferEvent {
        /**
         * Epoch milliseconds taken when add builds the event, not when the audited action
         * happened.
         */
        long timestamp = System.currentTimeMillis();
        String superType;
        JsonObject obj;
    }

    void add(String supertype, JsonObject obj) {
        AuditBufferEvent event = new AuditBufferEvent();
        event.superType = supertype;
        // The JSON object is stored as given, so later changes made by the caller also show in the
        // buffer.
        event.obj = obj;

        synchronized(fifo) {
            fifo.add(event);
        }
    }

    public static class AuditBuffer {
        List<AuditBufferEvent> events;
    }

    public AuditBuffer get(boolean includeAllCalls) {
        AuditBuffer buf = new AuditBuffer();
        synchronized(fifo) {
            // Copying inside the lock lets the filter and reverse run without holding it; the
            // queue iterates from oldest to newest.
            buf.events = Lists.newArrayList(fifo);
        }

        if(!includeAllCalls) {
            buf.events = FluentIterable.from(buf.events).filter(new Predicate<AuditBufferEvent>() {
                public boolean apply(AuditBufferEvent event) {
                    return !"allcalls".equals(event.superType);
                }
            }).toList();
        }

        // The reversed list puts the newest event first.
        buf.events = Lists.reverse(buf.events);
        return buf;
    }

}
