/*
 * Holds one session participant row; isAgent and isUser compare participantRole to agent and user
 * ignoring case, so a null or other role makes both false.
 */
package com.daltetra.dip.mira.infras.salesforce.agentforce.telemetry;

public class AgentforceTelemetrySessionParticipant {
        public String sessionId;
        public String sessionParticipantId;
        public String participantId;
        public String agentVersionApiName;
        public String agentType;
        public String participantRole;

        public boolean isAgent() {
                return "agent".equalsIgnoreCase(participantRole);
        }

        public boolean isUser() {
                return "user".equalsIgnoreCase(participantRole);
        }
}
