/*
 * Parsed descriptor content; the archive importer treats name as the skill id.
 */
package com.daltetra.dip.agents.skills;

import java.util.LinkedHashMap;
import java.util.Map;

public class AgentSkillContent {
    public String name;
    public String description;
    public Map<String, String> metadata;
    public String instructions;

    public AgentSkillContent() {
    }

    public AgentSkillContent(AgentSkillContent o) {
        this.name = o.name;
        this.description = o.description;
        // Copies metadata into a new order-keeping map so edits stay separate; null stays null.
        this.metadata = o.metadata == null ? null : new LinkedHashMap<>(o.metadata);
        this.instructions = o.instructions;
    }
}
