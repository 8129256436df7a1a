/*
 * Implements the get_skill_reference_file tool, which returns the text of a file referenced by a
 * named skill. findSkill uses the conversation scope key to choose where to look: when
 * isCoaskProjectKey accepts it, the scope's catalog is searched; otherwise the skill service is
 * asked for the project's skill. execute then reads the referenced file from that skill. A missing
 * skill or a missing file each raise CobuildToolValidationException naming what was not found.
 */
package com.daltetra.dip.server.cobuild.tools;

import com.daltetra.dip.server.cobuild.CobuildCatalogService;
import com.daltetra.dip.server.cobuild.CobuildConversationScope;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.skills.CobuildSkill;
import com.daltetra.dip.server.cobuild.skills.CobuildSkillService;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;

import jakarta.validation.constraints.NotBlank;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildGetSkillReferenceFileTool extends CobuildTool<CobuildGetSkillReferenceFileTool.Request, CobuildGetSkillReferenceFileTool.Result> {
    public static final String TOOL_NAME = "get_skill_reference_file";

    @Autowired
    private CobuildSkillService skillService;

    @Autowired
    private CobuildCatalogService catalogService;

    public record Request(
            @JsonSchemaDoc("The name of the skill.")
            @NotBlank
            String skillName,

            @JsonSchemaDoc("The path to the file referenced in the skill.")
            @NotBlank
            String filePath
    ) {}

    /**
     * The annotation marks the content component as the result's plain-text content field.
     */
    @PlainTextResult(contentField = "content")
    public record Result(String content
    ) {}

    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<Request, Result>() {
        @Override
        public boolean isProjectScopedTool() {
            return false;
        }

        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Use this to read a file referenced in a skill's text";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildGetSkillReferenceFileTool();
        }
    };

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        CobuildSkill skill = findSkill(context, request.skillName());
        // referenceContent returns an Optional, and an empty one becomes a validation error
        // quoting both names, e.g. "File 'refs/a.md' not found in skill 'x'.".
        return new Result(skill.referenceContent(request.filePath())
                .orElseThrow(() -> new CobuildToolValidationException("File '%s' not found in skill '%s'.".formatted(request.filePath(), request.skillName()))));
    }

    private CobuildSkill findSkill(ToolExecutionContext context, String skillName) throws CobuildToolValidationException {
        if (CobuildConversationScope.isCoaskProjectKey(context.conversationScopeKey())) {
            // Names are compared with exact, case-sensitive equals and the first match wins, so
            // duplicate names resolve to whichever comes first in the scoped catalog's list.
            return catalogService.getScopedCatalog(context.authCtx(), context.conversationScopeKey()).skills().stream()
                    .filter(skill -> skill.skillName().equals(skillName))
                    .findFirst()
                    .orElseThrow(() -> new CobuildToolValidationException("Skill '%s' not found.".formatted(skillName)));
        }

        // Outside such scopes the lookup uses the context's project key, not the conversation
        // scope key.
        return skillService.getSkill(context.authCtx(), context.projectKey(), skillName)
                .orElseThrow(() -> new CobuildToolValidationException("Skill '%s' not found.".formatted(skillName)));
    }
}
