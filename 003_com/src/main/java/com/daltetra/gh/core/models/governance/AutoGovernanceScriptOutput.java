package com.daltetra.gh.core.models.governance;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;

import org.jspecify.annotations.Nullable;

/**
 * What an auto-governance script returns for one item: whether to govern it and under which
 * blueprint version, and, for a project or a saved model, the configuration of its children (its
 * "type" is set from the item's blueprint before parsing).
 */
public class AutoGovernanceScriptOutput {
    public AutoGovernanceEffectiveAction action = AutoGovernanceEffectiveAction.DO_NOTHING;
    public @Nullable BlueprintVersionId blueprintVersionId;
    public @Nullable ArtifactAutoGovernanceConfiguration childrenConfiguration;

    public static AutoGovernanceScriptOutput build(AutoGovernanceEffectiveAction action) {
        AutoGovernanceScriptOutput output = new AutoGovernanceScriptOutput();
        output.action = action;
        return output;
    }

    @Override
    public String toString() {
        return "AutoGovernanceScriptOutput{action=" + action + ", blueprintVersionId=" + blueprintVersionId + ", childrenConfiguration=" + childrenConfiguration + "}";
    }
}
