/*
 * Lets the language model load a named skill into the current conversation. It looks the name up
 * in the catalog scoped to the user and conversation scope, refuses skills flagged as hidden from
 * the LLM, and records the skill as active in the conversation runtime store. The output is a
 * short status string, not the skill content. Loading a skill that is already active returns a
 * warning string and leaves the store unchanged. META describes the tool and creates handler
 * instances.
 */
package com.daltetra.dip.server.cobuild.tools;

import com.daltetra.dip.server.cobuild.CobuildCatalogService;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.runtime.CobuildConversationRuntimeStoreService;
import com.daltetra.dip.server.cobuild.skills.CobuildSkill;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.fasterxml.jackson.annotation.JsonValue;

import jakarta.validation.constraints.NotBlank;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Typed on String output: execute returns a status prefix with the skill name, never the skill
 * body.
 */
public class CobuildGetSkillTool extends CobuildTool<CobuildGetSkillTool.Request, String> {

    public static final String TOOL_NAME = "get_skill";

    public record Request(
            @JsonSchemaDoc("The name of the skill.")
            @NotBlank String skillName) {}

    public record Result(String value) {
        @JsonValue
        public String value() {
            return value;
        }
    }

    @Autowired
    private CobuildCatalogService catalogService;

    @Autowired
    private CobuildConversationRuntimeStoreService conversationRuntimeStoreService;
    /**
     * Static descriptor for the tool; buildHandler returns a fresh handler on each call, so a
     * handler holds nothing between calls apart from its autowired service fields.
     */
    public static CobuildToolMeta<Request, String> META = new CobuildToolMeta<>() {

        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Load the full instructions for a named skill. Use this immediately when the user's request clearly matches a listed skill.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public boolean isProjectScopedTool() {
            return false;
        }

        @Override
        public CobuildTool<Request, String> buildHandler() {
            return new CobuildGetSkillTool();
        }
    };

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, String result) {
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public String execute(ToolExecutionContext context, Request request) throws Exception {
        // Matches the exact, case-sensitive skill name within the catalog scoped to this user and
        // conversation scope; the first match wins, and an unknown name fails validation.
        CobuildSkill skill = catalogService.getScopedCatalog(context.authCtx(), context.conversationScopeKey())
                .skills()
                .stream()
                .filter(candidate -> candidate.skillName().equals(request.skillName()))
                .findFirst()
                .orElseThrow(() -> new CobuildToolValidationException("Skill '%s' not found.".formatted(request.skillName)));

        // Skills flagged hideFromLLM are in the catalog but are refused here; the exception
        // message tells the caller that only the system loads them.
        if (skill.hideFromLLM()) {
            throw new CobuildToolValidationException("Skill '%s' can only be loaded by the system, not by the LLM.".formatted(request.skillName));
        }
        String skillName = skill.skillName();

        // Checking the active names first keeps repeat calls from touching the store; e.g. a
        // second get_skill for an active skill returns SKILL_ALREADY_ACTIVE and skips
        // activateSkill.
        List<String> activeSkills = conversationRuntimeStoreService.getActiveSkillNames(context.conversationScopeKey(), context.conversationId());
        if (activeSkills.contains(skillName)) {
            return "SKILL_ALREADY_ACTIVE: " + skillName + " \u2014 do not call get_skill again for active skills.";
        }
        // Reached only for a visible, inactive skill, which is recorded under the same scope key
        // and conversation id used for the lookup above.
        conversationRuntimeStoreService.activateSkill(context.conversationScopeKey(), context.conversationId(), skillName);
        return "SKILL_LOADED: " + skillName;
    }

}
