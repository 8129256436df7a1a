package com.daltetra.dip.security.audit.model;

import com.daltetra.j2ts.annotations.UIModel;

/**
 * Sends audit messages to a Kafka topic.
 */
@UIModel
public class KafkaTargetSettings extends AuditTrailTargetSettings {
    /** Name of the Kafka connection */
    public String connection;
    /** Kafka topic to write to */
    public String topic;
}
