/*
 * Defines a Spring-managed skill, hidden from the LLM, for drafting a plan. It fills four tool
 * placeholders and unlocks only the two draft-plan tools held in HIDDEN_TOOLS.
 */
package com.daltetra.dip.server.cobuild.skills;

import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;
import org.springframework.stereotype.Component;

@Component
public class CobuildPlanBuildingSkill extends CobuildSkill {

    public static final String SKILL_NAME = "plan-building";

    /**
     * This immutable list is returned as is by getToolNamesUnlockedByThisSkill(). content()
     * repeats both names as literals, so renaming a tool means changing both places.
     */
    public static final List<String> HIDDEN_TOOLS = List.of("get_draft_plan", "update_draft_plan");

    public CobuildPlanBuildingSkill() {
        super(SKILL_NAME);
    }

    @Override
    public String description() {
        return "Use this skill in Plan mode to construct and revise an implementation plan with milestones, completion criteria, and expected outputs.";
    }

    @Override
    public String content() {
        // ask_question_to_user and discover_hidden_tools are named in the text but are not
        // unlocked by this skill.
        return new StringSubstitutor(Map.of(
                "updateDraftPlanTool", "update_draft_plan",
                "getDraftPlanTool", "get_draft_plan",
                "askQuestionToUserTool", "ask_question_to_user",
                "discoverHiddenToolsTool", "discover_hidden_tools"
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
