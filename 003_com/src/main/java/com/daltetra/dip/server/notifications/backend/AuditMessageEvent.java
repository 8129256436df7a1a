/*
 * Carries a single audit object as a backend event under a fixed name.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.security.audit.AuditObj;

/**
 *
 * Event that is pushed when an audit message is emitted
 */
public class AuditMessageEvent extends BackendEvent {

    public static final String NAME = "audit-message";

    private AuditObj auditObj;

    /**
     * This constructor leaves auditObj null, so getAuditObject returns null for events built this
     * way.
     */
    public AuditMessageEvent() {
    }

    public AuditMessageEvent(AuditObj auditObj) {
        this.auditObj = auditObj;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public AuditObj getAuditObject() {
        return auditObj;
    }
}
