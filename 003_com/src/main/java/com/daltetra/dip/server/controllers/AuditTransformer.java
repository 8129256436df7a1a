package com.daltetra.dip.server.controllers;

import com.daltetra.dip.security.audit.AuditObj;

/**
 * Completes or rewrites the audit event of an AuditedCall before it is emitted. Implementations
 * need a public no-argument constructor.
 */
public interface AuditTransformer {
    void transform(AuditObj obj);

    /** The default: leaves the event as it is */
    class NoopTransformer implements AuditTransformer {
        @Override
        public void transform(AuditObj obj) {
        }
    }
}
