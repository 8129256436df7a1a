/*
 * Supplies the audit trail settings as a single Log4J target, so audit events are written to the
 * log.
 */
package com.daltetra.fm.server;

import com.daltetra.dip.security.audit.AuditTrailSettingsProvider;
import com.daltetra.dip.security.audit.model.AuditTrailSettings;
import com.daltetra.dip.security.audit.model.Log4JTargetSettings;

import org.springframework.stereotype.Service;

/**
 * The fleet manager writes its audit trail to its log.
 */
@Service
public class FMAuditTrailSettingsProvider implements AuditTrailSettingsProvider {
    @Override
    public AuditTrailSettings get() {
        // Builds a new object on each call, so a caller that changes the returned settings does
        // not affect later calls.
        AuditTrailSettings settings = new AuditTrailSettings();
        settings.targets.add(new Log4JTargetSettings());
        return settings;
    }
}
