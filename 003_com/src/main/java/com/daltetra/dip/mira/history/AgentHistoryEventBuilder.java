/*
 * Turns a pair of agent states into one history event with its stored field changes, or into
 * nothing. The event type comes from which states are present, and AgentHistoryDiffer supplies the
 * changes. The event is stamped with the current time and the context's trigger, updater and
 * operation id. An empty result means there is nothing to record; invalid input throws Guava
 * precondition exceptions.
 */
package com.daltetra.dip.mira.history;

import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryContext;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryEvent;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryEventType;
import com.daltetra.dip.mira.datamodel.history.StoredAgentHistoryFieldChange;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class AgentHistoryEventBuilder {
    private final AgentHistoryDiffer agentHistoryDiffer;

    public AgentHistoryEventBuilder(AgentHistoryDiffer agentHistoryDiffer) {
        this.agentHistoryDiffer = agentHistoryDiffer;
    }

    /**
     * These checks run first, so a null context or trigger throws even when both agents are null.
     */
    public Optional<AgentHistoryEventWithChanges> build(AgentHistoryContext context, @Nullable KnownAgent previousAgent, @Nullable KnownAgent currentAgent) {
        Preconditions.checkNotNull(context, "History context is required");
        Preconditions.checkNotNull(context.trigger, "History trigger is required");
        // Null means both agents were null, so no event is built.
        AgentHistoryEventType eventType = resolveAndValidateEventType(previousAgent, currentAgent);
        if (eventType == null) {
            return Optional.empty();
        }

        // An update whose states normalize to the same tree, for example only reordered tags,
        // returns empty, so no event is written for it.
        List<StoredAgentHistoryFieldChange> fieldChanges = this.agentHistoryDiffer.diff(previousAgent, currentAgent);
        if (fieldChanges.isEmpty()) {
            return Optional.empty();
        }

        // For a deletion only the previous agent exists, so its identifiers are used; otherwise
        // the current agent's are.
        KnownAgent eventAgent = currentAgent != null ? currentAgent : previousAgent;
        Preconditions.checkNotNull(eventAgent, "History event agent is required");

        AgentHistoryEvent event = new AgentHistoryEvent();
        event.infraName = StringUtils.trimToNull(eventAgent.infrastructureName);
        event.agentId = StringUtils.trimToNull(eventAgent.id);
        // Set at build time, which in the post-commit path is when the callback runs.
        event.timestamp = System.currentTimeMillis();
        event.trigger = context.trigger;
        event.eventType = eventType;
        event.updaterLogin = StringUtils.trimToNull(context.updaterLogin);
        event.operationId = StringUtils.trimToNull(context.operationId);

        // Checked after trimming, so an infra name or id of only spaces becomes null and fails
        // here with IllegalArgumentException.
        Preconditions.checkArgument(StringUtils.isNotBlank(event.infraName), "History event infra name is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(event.agentId), "History event agent id is required");

        // List.copyOf gives an unmodifiable list, so the change list cannot be altered through the
        // result.
        return Optional.of(new AgentHistoryEventWithChanges(event, List.copyOf(fieldChanges)));
    }

    @Nullable
    private AgentHistoryEventType resolveAndValidateEventType(@Nullable KnownAgent previousAgent, @Nullable KnownAgent currentAgent) {
        if (previousAgent == null && currentAgent == null) {
            return null;
        }
        if (previousAgent == null) {
            return AgentHistoryEventType.CREATED;
        }
        if (currentAgent == null) {
            return AgentHistoryEventType.DELETED;
        }
        // Identity is checked only for updates, since a creation or deletion has just one agent.
        validateSameAgent(previousAgent, currentAgent);
        return AgentHistoryEventType.UPDATED;
    }

    /**
     * StringUtils.equals is null-safe, so two null ids pass here. The blank checks in build then
     * reject them.
     */
    private void validateSameAgent(KnownAgent previousAgent, KnownAgent currentAgent) {
        Preconditions.checkArgument(
                StringUtils.equals(previousAgent.infrastructureName, currentAgent.infrastructureName),
                "Cannot build one history event for agents from different infrastructures"
        );
        Preconditions.checkArgument(
                StringUtils.equals(previousAgent.id, currentAgent.id),
                "Cannot build one history event for different agent ids"
        );
    }

    /**
     * Carries an event with its field changes; AgentHistoryAppendService passes both together to
     * the store.
     */
    public record AgentHistoryEventWithChanges(AgentHistoryEvent event, List<StoredAgentHistoryFieldChange> fieldChanges) {
    }
}
