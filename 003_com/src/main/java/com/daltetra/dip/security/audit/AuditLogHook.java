/*
 * Callback receiving audit context data together with each audit object; implementations may throw
 * any exception.
 */
package com.daltetra.dip.security.audit;

import com.daltetra.common.audit.AuditContextBase;

public interface AuditLogHook {
    /**
     * Called for each audit message.
     */
    void onAuditMessage(AuditContextBase.AuditContextData contextData, AuditObj auditMessage) throws Exception;
}
