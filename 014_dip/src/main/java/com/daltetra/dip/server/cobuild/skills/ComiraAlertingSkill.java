/*
 * Defines the agent management alerting skill, whose SKILL_NAME is in
 * CobuildSkillService.MIRA_SKILL_NAMES, so it is offered only for Mira project keys. Its markdown
 * is returned as is, and loading it unlocks the six alert tools.
 */
package com.daltetra.dip.server.cobuild.skills;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ComiraAlertingSkill extends CobuildSkill {

    public static final String SKILL_NAME = "agent-management-alerting";

    public ComiraAlertingSkill() {
        super(SKILL_NAME);
    }

    @Override
    public String description() {
        return "Understand Agent Management alert configuration levels, detection and closure policies; read, create and patch configurations; "
                + "run due evaluations, list open occurrences and update acknowledgement or closure flags.";
    }

    @Override
    public String content() {
        return staticSkillMdContent();
    }

    @Override
    public List<String> keywordsForAutoSelection() {
        return List.of("alert", "alerts", "alerting", "threshold", "warning", "critical", "reporter", "notification");
    }

    @Override
    public List<String> getToolNamesUnlockedByThisSkill() {
        // These tools stay hidden wherever this skill is not active, because the service hides any
        // tool that some registered skill unlocks.
        return List.of(
                "am_get_alert_configurations",
                "am_create_alert_configuration",
                "am_patch_alert_configuration",
                "am_run_alert_evaluation",
                "am_list_open_alert_occurrences",
                "am_set_alert_occurrence_flags");
    }
}
