package com.daltetra.dip.security.audit.targets;

import com.daltetra.dip.security.audit.AuditObj;
import com.daltetra.dip.security.audit.model.Log4JTargetSettings;
import com.daltetra.dip.utils.JSON;

import org.apache.log4j.Logger;

/**
 * Audit target that writes each message, as JSON with its topic and routing key, to the
 * application logs at INFO level.
 */
public class Log4JTarget extends AuditTarget {
    private static final String LOGGER_PREFIX = "dku.audit";

    private final Log4JTargetSettings settings;

    public Log4JTarget(Log4JTargetSettings settings) {
        this.settings = settings;
        this.baseSettings = settings;
    }

    @Override
    public void handle(AuditObj auditObj) {
        String loggerName = settings.appendTopicToLogger && auditObj.topic != null ? LOGGER_PREFIX + "." + auditObj.topic : LOGGER_PREFIX;
        // Fields are added to a copy, so the object passed in stays unchanged for other targets.
        AuditObj copy = JSON.deepCopy(auditObj);
        copy.get().addProperty("auditTopic", auditObj.topic);
        if (auditObj.routingKey != null) {
            copy.get().addProperty("auditRoutingKey", auditObj.routingKey);
        }
        Logger.getLogger(loggerName).info(JSON.json(copy.get()));
    }

    @Override
    public void shutdown() {
        // Nothing to release
    }
}
