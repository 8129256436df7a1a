package com.daltetra.gh.dao;

import com.daltetra.dip.security.audit.AuditTrailSettingsProvider;
import com.daltetra.dip.security.audit.model.AuditTrailSettings;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The audit trail settings of the Govern node, read from its general settings on every call.
 */
@Service
public class GHAuditTrailSettingsProvider implements AuditTrailSettingsProvider {

    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    @Override
    public AuditTrailSettings get() {
        try {
            return generalSettingsDAO.getUnsafeAutoTXN().auditTrailSettings;
        } catch (IOException e) {
            throw new RuntimeException("Failed to get general settings", e);
        }
    }
}
