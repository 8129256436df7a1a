/*
 * Reads one reference file attached to a named skill and returns its text. execute first looks up
 * the skill for the caller's authentication context and current project, then looks up the file
 * inside that skill. A missing skill or a missing file becomes a validation error naming the item
 * that was not found. No WT1 event is emitted.
 */
package com.daltetra.dip.server.cobuild.tools;

import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.skills.CobuildSkill;
import com.daltetra.dip.server.cobuild.skills.CobuildSkillService;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.fasterxml.jackson.annotation.JsonValue;

import jakarta.validation.constraints.NotBlank;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildGetSkillReferenceFileTool extends CobuildTool<CobuildGetSkillReferenceFileTool.Request, CobuildGetSkillReferenceFileTool.Result> {

    public static final String TOOL_NAME = "get_skill_reference_file";

    @Autowired
    private CobuildSkillService skillService;

    public record Request(
            @JsonSchemaDoc("The name of the skill.")
            @NotBlank String skillName,
            @JsonSchemaDoc("The path to the file referenced in the skill.")
            @NotBlank String filePath
    ) {
        @NotBlank
        public String skillName() {
            return skillName;
        }

        @NotBlank
        public String filePath() {
            return filePath;
        }
    }

    public record Result(String content) {
        @JsonValue
        public String content() {
            return content;
        }
    }

    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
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
    public Result execute(ToolExecutionContext context, Request request) throws Exception{

        // An empty Optional means the skill is not visible for this user and project.
        CobuildSkill skill = skillService.getSkill(context.authCtx(), context.projectKey(), request.skillName()).orElseThrow(
                () -> new CobuildToolValidationException("Skill '%s' not found.".formatted(request.skillName()))
        );

        // filePath is handed to the skill exactly as given. An empty Optional from the lookup is
        // turned into an error that names both the file and the skill.
        return new Result(skill.referenceContent(request.filePath()).orElseThrow(
                () -> new CobuildToolValidationException("File '%s' not found in skill '%s'.".formatted(request.filePath(), request.skillName()))
        ));
    }

}
