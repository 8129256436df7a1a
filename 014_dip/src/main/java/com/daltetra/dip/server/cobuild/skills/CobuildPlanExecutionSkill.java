/*
 * Defines a Spring-managed skill, hidden from the LLM, for reporting progress on an active plan.
 * Its content resolves the two active-plan tool placeholders, and it unlocks exactly those two
 * tools.
 */
package com.daltetra.dip.server.cobuild.skills;

import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;
import org.springframework.stereotype.Component;

@Component
public class CobuildPlanExecutionSkill extends CobuildSkill {

    public static final String SKILL_NAME = "plan-execution";

    /**
     * content() uses the same names only as separate literals, so those literals have to match
     * these names for the text to point at the unlocked tools.
     */
    public static final List<String> HIDDEN_TOOLS = List.of("get_active_plan", "update_active_plan");

    public CobuildPlanExecutionSkill() {
        super(SKILL_NAME);
    }

    @Override
    public String description() {
        return "Use this skill while executing an active plan to keep the user informed of milestone/overall progress without changing the plan itself.";
    }

    @Override
    public String content() {
        return new StringSubstitutor(Map.of(
                "getActivePlanTool", "get_active_plan",
                "updateActivePlanTool", "update_active_plan"
        )).replace(staticSkillMdContent());
    }

    @Override
    public boolean hideFromLLM() {
        return true;
    }

    @Override
    public List<String> keywordsForAutoSelection() {
        return List.of();
    }

    @Override
    public List<String> getToolNamesUnlockedByThisSkill() {
        return HIDDEN_TOOLS;
    }
}
