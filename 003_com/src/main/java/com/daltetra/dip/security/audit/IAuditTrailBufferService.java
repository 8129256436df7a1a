package com.daltetra.dip.security.audit;

import com.google.gson.JsonObject;

/**
 * Keeps the latest audit messages in memory, for administrators to look at.
 */
public interface IAuditTrailBufferService {
    void add(String supertype, JsonObject obj);

    /**
     * The latest messages, newest first, without those of the "allcalls" topic unless asked.
     */
    AuditTrailBufferService.AuditBuffer get(boolean includeAllCalls);
}
