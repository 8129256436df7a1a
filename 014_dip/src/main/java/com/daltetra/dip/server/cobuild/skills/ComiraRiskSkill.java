/*
 * Declares the risk skill component. Its name is passed to the base constructor, content() renders
 * the static skill markdown through the base class, and the other overrides return a constant
 * description, keyword list and tool-name list.
 */
package com.daltetra.dip.server.cobuild.skills;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ComiraRiskSkill extends CobuildSkill {

    public static final String SKILL_NAME = "agent-management-risk";

    public ComiraRiskSkill() {
        super(SKILL_NAME);
    }

    @Override
    public String description() {
        return "Read the current Agent Management risk taxonomy and read or update agent risk ratings and implemented "
                + "control statuses, preserving evidence and sign-off.";
    }

    @Override
    public String content() {
        return renderReferenceContent(staticSkillMdContent());
    }

    @Override
    public List<String> keywordsForAutoSelection() {
        return List.of(
                "risk",
                "taxonomy",
                "assessment",
                "likelihood",
                "impact",
                "mitigation",
                "control"
        );
    }

    @Override
    public List<String> getToolNamesUnlockedByThisSkill() {
        // Two read tools and one write tool; the write tool matches the description's update of
        // risk ratings and control statuses.
        return List.of(
                "am_read_risk_taxonomy",
                "am_read_risk_assessment",
                "am_write_risk_assessment"
        );
    }
}
