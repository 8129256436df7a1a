/*
 * Error codes for agent skill problems, each with a display title and a USER_CONFIG fixability
 * category. The reported code is the constant's name, so renaming a constant changes the code
 * callers see.
 */
package com.daltetra.dip.agents.skills;

import com.daltetra.dip.coremodel.InfoMessage;

public enum AgentSkillCodes implements InfoMessage.MessageCode {
    ERR_INVALID_SKILL_FILE("Invalid SKILL.md", InfoMessage.FixabilityCategory.USER_CONFIG),
    ERR_INVALID_SKILL_ARCHIVE("Invalid agent skill archive", InfoMessage.FixabilityCategory.USER_CONFIG),
    ;

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    AgentSkillCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        return this.name();
    }

    @Override
    public String getCodeTitle() {
        return this.title;
    }

    public InfoMessage.FixabilityCategory getFixability() {
        return this.fixability;
    }
}
