/*
 * A Spring application event that asks for one agent's runtime status to be refreshed. It carries
 * the infrastructure name and agent id, along with the publishing source.
 */
package com.daltetra.dip.mira;

import org.springframework.context.ApplicationEvent;

public class MiraAgentRuntimeStatusRefreshRequestedEvent extends ApplicationEvent {

    private final String infraName;
    private final String agentId;

    public MiraAgentRuntimeStatusRefreshRequestedEvent(Object source, String infraName, String agentId) {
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
