package com.daltetra.dip.security.audit;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.audit.model.AuditTrailTargetSettings;
import com.daltetra.dip.security.audit.targets.AuditTarget;

import java.io.IOException;

/**
 * Builds the audit target described by settings; each kind of node provides its own.
 */
public interface IAuditTrailTargetFactory {
    AuditTarget build(AuditTrailTargetSettings settings) throws IOException, DKUSecurityException, CodedException;
}
