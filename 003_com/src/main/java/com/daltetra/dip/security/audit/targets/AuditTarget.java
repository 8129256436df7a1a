package com.daltetra.dip.security.audit.targets;

import com.daltetra.dip.security.audit.AuditObj;
import com.daltetra.dip.security.audit.model.AuditTrailTargetSettings;

/**
 * A destination of audit messages. The dispatcher hands it the messages that pass the topic and
 * routing key filters of its settings.
 */
public abstract class AuditTarget {
    /** Set by each target's constructor */
    protected AuditTrailTargetSettings baseSettings;

    public AuditTrailTargetSettings getSettings() {
        return baseSettings;
    }

    public abstract void handle(AuditObj auditObj) throws Exception;

    public abstract void shutdown() throws InterruptedException;
}
