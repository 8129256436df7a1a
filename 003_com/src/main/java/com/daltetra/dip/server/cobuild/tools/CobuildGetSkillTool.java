/*
 * Activates a named skill for the current conversation and returns a short status string to the
 * model. execute first resolves the skill and refuses skills flagged hideFromLLM. It then reads
 * the conversation's active skill names from the runtime store. An already active skill returns
 * SKILL_ALREADY_ACTIVE without activating it again. Otherwise activateSkill records the skill
 * under the project key and conversation id, and SKILL_LOADED is returned.
 */
package com.daltetra.dip.server.cobuild.tools;

import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.runtime.CobuildConversationRuntimeStoreService;
import com.daltetra.dip.server.cobuild.skills.CobuildSkill;
import com.daltetra.dip.server.cobuild.skills.CobuildSkillService;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.fasterxml.jackson.annotation.JsonValue;

import jakarta.validation.constraints.NotBlank;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The tool's result type is a plain String, so execute returns status text directly.
 */
public class CobuildGetSkillTool extends CobuildTool<CobuildGetSkillTool.Request, String> {

    public static final String TOOL_NAME = "get_skill";

    @Autowired
    private CobuildSkillService skillService;

    @Autowired
    private CobuildConversationRuntimeStoreService conversationRuntimeStoreService;

    public record Request(
            @JsonSchemaDoc("The name of the skill.")
            @NotBlank String skillName
    ) {
        @NotBlank
        public String skillName() {
            return skillName;
        }
    }

    public record Result(String value) {
        @JsonValue
        public String value() {
            return value;
        }
    }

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
        var skillName = request.skillName();
        // An empty Optional is mapped to null and then reported as "not found".
        CobuildSkill skill = skillService.getSkill(context.authCtx(), context.projectKey(), skillName).orElse(null);
        if (skill == null) {
            throw new CobuildToolValidationException("Skill '%s' not found.".formatted(request.skillName));
        }
        // Skills flagged this way are refused here, even when they exist.
        if (skill.hideFromLLM()) {
            throw new CobuildToolValidationException("Skill '%s' can only be loaded by the system, not by the LLM.".formatted(request.skillName));
        }

        // Read per project key and conversation id. contains uses exact, case-sensitive string
        // equality.
        List<String> alreadyActive = conversationRuntimeStoreService.getActiveSkillNames(context.projectKey(), context.conversationId());
        if (alreadyActive.contains(skillName)) {
            // A repeat request is answered as a normal result rather than an exception. The text
            // tells the model not to call the tool again.
            return "SKILL_ALREADY_ACTIVE: " + skillName + " — do not call get_skill again for active skills.";
        }

        conversationRuntimeStoreService.activateSkill(context.projectKey(), context.conversationId(), skillName);
        return "SKILL_LOADED: " + skillName;
    }

}
