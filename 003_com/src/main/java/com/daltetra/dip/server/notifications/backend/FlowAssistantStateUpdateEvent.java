/*
 * Describes a backend event, named by the NAME constant, reporting a new flow assistant state for
 * a project and user. It also carries a refreshFlow flag and an optional frontend id. Every field
 * is final, set once by the constructor and exposed only through getters, so an instance never
 * changes after creation.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.aigenerations.AIFlowGenerationService;

import javax.annotation.Nullable;

public class FlowAssistantStateUpdateEvent extends BackendEvent {
    public static final String NAME = "flow-assistant-state-update";
    private final String projectKey;
    private final String user;
    private final AIFlowGenerationService.AIFlowAssistantState state;
    private final boolean refreshFlow;
    /**
     * May be null: the constructor accepts null here and the getter returns it unchanged, so
     * readers must handle its absence.
     */
    @Nullable
    private final String frontendId;

    public FlowAssistantStateUpdateEvent(String projectKey, String user, AIFlowGenerationService.AIFlowAssistantState state, boolean refreshFlow, @Nullable String frontendId) {
        this.projectKey = projectKey;
        this.user = user;
        this.state = state;
        this.refreshFlow = refreshFlow;
        this.frontendId = frontendId;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public String getUser() {
        return user;
    }

    public AIFlowGenerationService.AIFlowAssistantState getState() {
        return state;
    }

    public boolean getRefreshFlow() {
        return refreshFlow;
    }

    @Nullable
    public String getFrontendId() {
        return frontendId;
    }
}
