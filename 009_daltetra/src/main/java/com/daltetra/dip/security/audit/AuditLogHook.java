/*
 * Callbacks that AuditTrailService calls for each emitted message after it fills in the audit
 * context and before it logs or dispatches the message. Each one gets the context data and the
 * live JSON payload, so it can add fields to it.
 */
package com.daltetra.dip.security.audit;

import com.daltetra.common.audit.AuditContextBase;
import com.google.gson.JsonObject;

public interface AuditLogHook {
    void onGenericMessage(AuditContextBase.AuditContextData contextData, JsonObject object) throws Exception;
    void onGenericError(AuditContextBase.AuditContextData contextData, JsonObject object) throws Exception;
    void onAuthFailure(AuditContextBase.AuditContextData contextData, JsonObject object) throws Exception;
    void onAllCallsMessage(AuditContextBase.AuditContextData contextData, JsonObject object) throws Exception;

    /**
     * Called for each audit message.
     */
    void onAuditMessage(AuditContextBase.AuditContextData contextData, AuditObj auditMessage) throws Exception;
}
