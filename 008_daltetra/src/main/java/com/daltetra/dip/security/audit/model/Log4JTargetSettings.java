package com.daltetra.dip.security.audit.model;

import com.daltetra.j2ts.annotations.UIModel;

/**
 * Writes audit messages to the application logs.
 */
@UIModel
public class Log4JTargetSettings extends AuditTrailTargetSettings {
    /**
     * When true, each topic is logged by its own logger ("dku.audit.TOPIC") so that topics can be
     * routed apart; else all go to "dku.audit".
     */
    public boolean appendTopicToLogger;
}
