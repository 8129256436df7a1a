/*
 * Carries the required trigger plus an optional updater login and operation id.
 * AgentHistoryEventBuilder copies them, trimmed, onto each event it builds; the no-arg constructor
 * leaves all three null.
 */
package com.daltetra.dip.mira.datamodel.history;

import javax.annotation.Nullable;

public class AgentHistoryContext {
    public AgentHistoryTrigger trigger;
    @Nullable
    public String updaterLogin;
    @Nullable
    public String operationId;

    public AgentHistoryContext() {
    }

    public AgentHistoryContext(AgentHistoryTrigger trigger, @Nullable String updaterLogin, @Nullable String operationId) {
        this.trigger = trigger;
        this.updaterLogin = updaterLogin;
        this.operationId = operationId;
    }
}
