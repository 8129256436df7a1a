/*
 * One auto-governance setting: an action, a status and an optional blueprint version id. A new
 * instance defaults to DO_NOTHING with status AUTO. The static helpers build common settings
 * through two build overloads. The three-argument overload calls the two-argument one, then
 * overwrites the status. Equality, hashing and toString all use the same three fields.
 */
package com.daltetra.gh.core.models.governance;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

@UIModel
public class AutoGovernanceConfiguration {
    public AutoGovernanceAction action = AutoGovernanceAction.DO_NOTHING;
    /**
     * Defaults to AUTO, so every factory that does not pass a status keeps AUTO.
     */
    public @Nullable AutoGovernanceStatus status = AutoGovernanceStatus.AUTO;
    public @Nullable BlueprintVersionId blueprintVersionId;

    /**
     * Gives action DO_NOTHING, status AUTO and a null blueprint version id, the same values as a
     * new instance.
     */
    public static AutoGovernanceConfiguration buildDoNothing() {
        return build(AutoGovernanceAction.DO_NOTHING, null);
    }

    public static AutoGovernanceConfiguration buildScriptTriggered() {
        return build(AutoGovernanceAction.RUN_SCRIPT, null);
    }

    public static AutoGovernanceConfiguration buildInherited() {
        return build(AutoGovernanceAction.INHERIT, null);

    }

    /**
     * true gives status AUTO and false gives SUGGESTED; the action is HIDE and the blueprint
     * version id is null in both cases.
     */
    public static AutoGovernanceConfiguration buildHidden(boolean automatic) {
        return build(AutoGovernanceAction.HIDE, automatic ? AutoGovernanceStatus.AUTO : AutoGovernanceStatus.SUGGESTED, null);
    }

    /**
     * Sets only action and blueprintVersionId; status keeps its default AUTO.
     */
    public static AutoGovernanceConfiguration build(
            AutoGovernanceAction action,
            BlueprintVersionId blueprintVersionId
    ) {
        AutoGovernanceConfiguration autoGovernanceConfiguration = new AutoGovernanceConfiguration();
        autoGovernanceConfiguration.action = action;
        autoGovernanceConfiguration.blueprintVersionId = blueprintVersionId;
        return autoGovernanceConfiguration;
    }

    public static AutoGovernanceConfiguration build(
            AutoGovernanceAction action,
            AutoGovernanceStatus status,
            BlueprintVersionId blueprintVersionId
    ) {
        // Building through the two-argument overload first means the status assignment on the next
        // line overrides the default AUTO.
        AutoGovernanceConfiguration autoGovernanceConfiguration = build(action, blueprintVersionId);
        autoGovernanceConfiguration.status = status;
        return autoGovernanceConfiguration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            AutoGovernanceConfiguration that = (AutoGovernanceConfiguration) o;
            // action and status are enums and are compared with ==, so two null statuses count as
            // equal.
            return action == that.action && status == that.status
                    && Objects.equals(blueprintVersionId, that.blueprintVersionId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, status, blueprintVersionId);
    }

    @Override
    public String toString() {
        // For example, buildDoNothing yields "AutoGovernanceConfiguration{action=DO_NOTHING,
        // status=AUTO, blueprintVersionId=null}".
        return "AutoGovernanceConfiguration{action=" + action + ", status=" + status + ", blueprintVersionId="
                + blueprintVersionId + "}";
    }
}
