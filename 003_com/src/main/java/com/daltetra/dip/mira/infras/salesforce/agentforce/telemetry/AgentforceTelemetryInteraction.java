package com.daltetra.dip.mira.infras.salesforce.agentforce.telemetry;

/**
 * When built by the client, sessionId, interactionId and orderingTimestamp are never blank.
 */
public class AgentforceTelemetryInteraction {
        public String sessionId;
        public String interactionId;
        public String previousInteractionId;
        // Ordering key emitted by the interactions query; rows ascend by
        // (orderingTimestamp, interactionId).
        public String orderingTimestamp;
        public String startedAt;
        public String endedAt;
        public String topicApiName;
}
