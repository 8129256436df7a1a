/*
 * Holds one interaction message row; isInput and isOutput test messageType ignoring case, so a
 * null or other type makes both false.
 */
package com.daltetra.dip.mira.infras.salesforce.agentforce.telemetry;

public class AgentforceTelemetryMessage {
        public String interactionId;
        public String sessionParticipantId;
        public String messageType;
        public String content;

        public boolean isInput() {
                return "input".equalsIgnoreCase(messageType);
        }

        public boolean isOutput() {
                return "output".equalsIgnoreCase(messageType);
        }
}
