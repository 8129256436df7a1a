package com.daltetra.dip.security.audit;

import com.daltetra.dip.security.audit.model.AuditTrailSettings;

/**
 * Gives the audit trail settings of the node, wherever the node keeps them.
 */
public interface AuditTrailSettingsProvider {
    AuditTrailSettings get();
}
