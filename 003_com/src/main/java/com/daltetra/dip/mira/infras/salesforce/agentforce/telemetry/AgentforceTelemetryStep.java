/*
 * One interaction step row, with its error message parsed when present.
 */
package com.daltetra.dip.mira.infras.salesforce.agentforce.telemetry;

public class AgentforceTelemetryStep {
        public String interactionId;
        public StructuredPayload errorMessage;
}
