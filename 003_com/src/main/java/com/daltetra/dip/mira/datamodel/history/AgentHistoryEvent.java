package com.daltetra.dip.mira.datamodel.history;

import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;

/**
 * One stored history entry for one MIRA agent.
 *
 * <p>Field-level changes are presented to users through grouped field-change groups.
 */
@UIModel
public class AgentHistoryEvent {
    public String id;
    public String infraName;
    public String agentId;
    /**
     * Milliseconds since the epoch, taken when the event is built, not when the agent was edited.
     */
    public long timestamp;
    public AgentHistoryTrigger trigger;
    public AgentHistoryEventType eventType;

    @UINullable
    public String updaterLogin;
    @UINullable
    public String operationId;

    /**
     * The builder leaves this empty and hands the raw field changes to the store separately.
     * Groups are only for presentation.
     */
    public List<AgentHistoryFieldChangeGroup> fieldChangeGroups = new ArrayList<>();
}
