/*
 * A Spring application event that announces a new uptime status for one agent. It carries the
 * infrastructure name, agent id, runtime status value and that status's timestamp. All fields are
 * final and set in the constructor, so listeners receive a fixed value.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.MiraAgentRuntimeStatus;

import org.springframework.context.ApplicationEvent;

public class MiraAgentUptimeStatusUpdatedEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    private final String infraName;
    private final String agentId;
    private final MiraAgentRuntimeStatus.RuntimeStatus status;
    /**
     * A raw long timestamp. This class does not convert it or say what unit it uses.
     */
    private final long statusTimestamp;

    public MiraAgentUptimeStatusUpdatedEvent(
            Object source,
            String infraName,
            String agentId,
            MiraAgentRuntimeStatus.RuntimeStatus status,
            long statusTimestamp) {
        super(source);
        this.infraName = infraName;
        this.agentId = agentId;
        this.status = status;
        this.statusTimestamp = statusTimestamp;
    }

    public String getInfraName() {
        return infraName;
    }

    public String getAgentId() {
        return agentId;
    }

    public MiraAgentRuntimeStatus.RuntimeStatus getStatus() {
        return status;
    }

    public long getStatusTimestamp() {
        return statusTimestamp;
    }
}
