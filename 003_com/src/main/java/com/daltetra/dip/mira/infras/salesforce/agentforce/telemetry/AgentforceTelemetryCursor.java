package com.daltetra.dip.mira.infras.salesforce.agentforce.telemetry;

/**
 * Position state handed to the interactions query builder; all fields are strings.
 */
public class AgentforceTelemetryCursor {
        public String lastCheckpointedInteractionOrderingTimestamp;
        // Tie-breaker for multiple interactions that share the same ordering timestamp.
        public String lastCheckpointedInteractionId;
        public String firstFetchLowerBoundOrderingTimestamp;
        public String stableBeforeOrderingTimestamp;
}
