package com.daltetra.dip.security.audit.model;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Where audit messages go: each message is handed to every target whose filters it passes.
 */
@UIModel
public class AuditTrailSettings {
    public List<AuditTrailTargetSettings> targets = new ArrayList<>();
}
