/*
 * Declares the monitoring skill component, which pairs a fixed name and constant description,
 * keyword and tool lists with content rendered from the static skill markdown by the base class.
 */
package com.daltetra.dip.server.cobuild.skills;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ComiraMonitoringSkill extends CobuildSkill {

    public static final String SKILL_NAME = "agent-management-monitoring";

    public ComiraMonitoringSkill() {
        super(SKILL_NAME);
    }

    @Override
    public String description() {
        return "Run platform discovery scans and enable monitoring for selected Agent Management agents using platform defaults.";
    }

    @Override
    public String content() {
        return renderReferenceContent(staticSkillMdContent());
    }

    @Override
    public List<String> keywordsForAutoSelection() {
        // Holds the two-word phrase "enable monitoring" as its own entry alongside the single word
        // "monitoring".
        return List.of("scan", "discover", "discovery", "monitoring", "enable monitoring", "platform");
    }

    @Override
    public List<String> getToolNamesUnlockedByThisSkill() {
        return List.of(
                "am_run_scan",
                "am_enable_monitoring"
        );
    }
}
