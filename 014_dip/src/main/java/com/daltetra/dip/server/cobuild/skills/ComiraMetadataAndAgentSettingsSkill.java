/*
 * Declares a Spring component skill, registered under a fixed name, that covers agent metadata,
 * owners, settings and KPI bindings. The description, auto-selection keywords and tool-name list
 * are constant returns, while content() passes the skill's static markdown through the base
 * class's reference renderer.
 */
package com.daltetra.dip.server.cobuild.skills;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ComiraMetadataAndAgentSettingsSkill extends CobuildSkill {

    /**
     * Passed to the base constructor and public, so other code can name the skill through this
     * constant instead of repeating the literal.
     */
    public static final String SKILL_NAME = "agent-management-metadata-and-agent-settings";

    public ComiraMetadataAndAgentSettingsSkill() {
        super(SKILL_NAME);
    }

    @Override
    public String description() {
        return "Read and update Agent Management agent metadata, owners, full agent settings and inline or global Business KPI bindings. "
                + "Prefer compact metadata tools when sufficient.";
    }

    @Override
    public String content() {
        return renderReferenceContent(staticSkillMdContent());
    }

    @Override
    public List<String> keywordsForAutoSelection() {
        return List.of(
                "metadata",
                "dynamic field",
                "dynamic fields",
                "label",
                "labels",
                "tag",
                "tags",
                "description",
                "owner",
                "settings",
                "kpi",
                "business KPI"
        );
    }

    @Override
    public List<String> getToolNamesUnlockedByThisSkill() {
        // am_read_global_kpi_definitions is also returned by the metrics skill's list, so the two
        // skills overlap on that tool name.
        return List.of(
                "am_get_agent_metadata_fields",
                "am_get_agent_metadata",
                "am_patch_agent_metadata",
                "am_get_agent_settings",
                "am_patch_agent_settings",
                "am_read_global_kpi_definitions"
        );
    }
}
