/*
 * Keeps the last 1000 audit events in memory and returns them newest first. The queue evicts the
 * oldest event when it is full, and every access to it is synchronized on the queue itself.
 */
package com.daltetra.dip.security.audit;

import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Predicate;
import com.google.common.collect.EvictingQueue;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class AuditTrailBufferService implements IAuditTrailBufferService {
    public static final int BUFFER_LIMIT = 1000;
    
    private EvictingQueue<AuditBufferEvent> fifo = EvictingQueue.create(BUFFER_LIMIT);
    
    static class AuditBufferEvent {
        /**
         * The timestamp is set when the event is created, that is, when add is called.
         */
        long timestamp = System.currentTimeMillis();
        String superType;
        JsonObject obj;
    }
    @Override
    public void add(String supertype, JsonObject obj) {
        AuditBufferEvent abe = new AuditBufferEvent();
        abe.superType = supertype;
        abe.obj = obj;
        synchronized (fifo) {
            fifo.add(abe);
        }
    }
    
    @UIModel
    public static class AuditBuffer {
        List<AuditBufferEvent> events;
    }
    
    @Override
    public AuditBuffer get(boolean includeAllCalls) {
        AuditBuffer buf = new AuditBuffer();
        synchronized (fifo) {
            // The events are copied under the lock, so filtering and reversing run without holding
            // it.
            buf.events = Lists.newArrayList(fifo);
        }
        // Events whose supertype is "allcalls" are dropped unless the caller asks for them.
        if (!includeAllCalls ) {
            buf.events = FluentIterable.from(buf.events).filter(new Predicate<AuditBufferEvent>() {
                @Override
                public boolean apply(AuditBufferEvent event) {
                    return !"allcalls".equals(event.superType);
                }
            }).toList();
        }
        // The queue yields the oldest event first, so reversing puts the newest first.
        buf.events = Lists.reverse(buf.events);
        return buf;
    }
}
