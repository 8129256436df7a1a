/*
 * A Spring application event that asks for one agent's uptime status to be refreshed, identified
 * by infrastructure name and agent id.
 */
package com.daltetra.dip.mira;

import org.springframework.context.ApplicationEvent;

public class MiraAgentUptimeStatusRefreshRequestedEvent extends ApplicationEvent {

    /**
     * Pins the serialized form, since ApplicationEvent is Serializable through EventObject.
     */
    private static final long serialVersionUID = 1L;

    private final String infraName;
    private final String agentId;

    public MiraAgentUptimeStatusRefreshRequestedEvent(Object source, String infraName, String agentId) {
        super(source);
        this.infraName = infraName;
        this.agentId = agentId;
    }

    public String getInfraName() {
        return infraName;
    }

    public String getAgentId() {
        return agentId;
    }
}
