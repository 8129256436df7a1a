/*
 * Defines the Plan-mode skill for drafting an implementation plan. It fills four tool placeholders
 * in the text from readSkill and offers no keywords for auto-selection. Its tools are the two
 * draft-plan tools in HIDDEN_TOOLS, and hideFromLLM returns true.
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
     * Public and immutable through List.of, and getTools returns this same list, so other code can
     * read the two names without an instance.
     */
    public static final List<String> HIDDEN_TOOLS = List.of("get_draft_plan", "update_draft_plan");

    @Override
    public String skillName() {
        return SKILL_NAME;
    }

    @Override
    public String description() {
        return "Use this skill in Plan mode to construct and revise an implementation plan with milestones, completion criteria, and expected outputs.";
    }

    @Override
    public String content() {
        return new StringSubstitutor(Map.of(
                "updateDraftPlanTool", "update_draft_plan",
                "getDraftPlanTool", "get_draft_plan",
                "askQuestionToUserTool", "ask_question_to_user",
                "discoverHiddenToolsTool", "discover_hidden_tools"
        )).replace(readSkill());
    }

    @Override
    public List<String> keywordsForAutoSelection() {
        return List.of();
    }

    @Override
    public List<String> getTools() {
        return HIDDEN_TOOLS;
    }

    @Override
    public boolean hideFromLLM() {
        return true;
    }
}
