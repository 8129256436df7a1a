/*
 * Describes an operation that moves a list of agents to one target activation state. Its public
 * type is chosen from that state. The operation is indexed under every listed agent, so
 * appliesToAgent is true for any of them. snapshotWithoutReport copies the state, label and agent
 * ids into a new instance with its own list.
 */
package com.daltetra.dip.mira.operations;

import com.daltetra.dip.mira.datamodel.PlatformActivationState;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Operation that disables or enables agents, depending on the target activation state.
 */
@UIModel
public class DamPlatformActivationOperation extends DamOperation {
    public static final String TYPE = "platform-activation";

    public PlatformActivationState targetActivationState;
    public String actionLabel;
    public List<String> agentIds = new ArrayList<>();

    @Override
    public String operationType() {
        return TYPE;
    }

    @Override
    public String publicOperationType() {
        // Any state other than DISABLED, including null, is reported as ENABLE.
        return targetActivationState == PlatformActivationState.DISABLED ? "DISABLE" : "ENABLE";
    }

    @Override
    public List<String> indexedAgentIds() {
        // Returns the field itself rather than a copy, so a caller that changes the returned list
        // changes this operation's agentIds.
        return agentIds;
    }

    @Override
    public DamPlatformActivationOperation snapshotWithoutReport() {
        var snapshot = new DamPlatformActivationOperation();
        copyCommonFieldsTo(snapshot);
        snapshot.targetActivationState = targetActivationState;
        snapshot.actionLabel = actionLabel;
        // Copying into the snapshot's own list keeps later edits to agentIds out of it.
        snapshot.agentIds.addAll(agentIds);
        return snapshot;
    }
}
