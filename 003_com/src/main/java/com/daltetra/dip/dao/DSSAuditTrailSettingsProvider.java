/*
 * Supplies audit-trail settings as a Spring service by reading them from the general settings on
 * each call.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.security.audit.AuditTrailSettingsProvider;
import com.daltetra.dip.security.audit.model.AuditTrailSettings;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DSSAuditTrailSettingsProvider implements AuditTrailSettingsProvider {

    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    @Override
    public AuditTrailSettings get() {
        try {
            return generalSettingsDAO.getUnsafeAutoTXN().auditTrailSettings;
        } catch (IOException e) {
            // get() declares no checked exception, so an IOException is wrapped in a
            // RuntimeException with the cause kept.
            throw new RuntimeException("Failed to get general settings", e);
        }
    }
}
