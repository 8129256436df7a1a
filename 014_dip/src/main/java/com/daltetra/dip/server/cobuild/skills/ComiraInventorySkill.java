/*
 * Defines the agent management inventory skill, listed in MIRA_SKILL_NAMES through its SKILL_NAME,
 * so it is offered only for Mira project keys. Its markdown passes through renderReferenceContent,
 * and activating it unlocks the three inventory and activity tools.
 */
package com.daltetra.dip.server.cobuild.skills;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ComiraInventorySkill extends CobuildSkill {

    public static final String SKILL_NAME = "agent-management-inventory";

    public ComiraInventorySkill() {
        super(SKILL_NAME);
    }

    @Override
    public String description() {
        return "Discover accessible Agent Management platforms and agents, filter inventory attributes and dynamic metadata using facets, and inspect recent activity examples.";
    }

    @Override
    public String content() {
        return renderReferenceContent(staticSkillMdContent());
    }

    @Override
    public List<String> keywordsForAutoSelection() {
        return List.of("agent management", "agent", "agents", "infrastructure", "infrastructures", "inventory", "metadata", "tags", "favorites", "activity");
    }

    @Override
    public List<String> getToolNamesUnlockedByThisSkill() {
        // Tools outside this list, such as the alert tools, need their own skill to be active.
        return List.of("am_list_infras", "am_list_agents", "am_read_recent_activity");
    }
}
