/*
 * One session row, with an optional link to a previous session.
 */
package com.daltetra.dip.mira.infras.salesforce.agentforce.telemetry;

public class AgentforceTelemetrySession {
    public String sessionId;
    public String previousSessionId;
}
