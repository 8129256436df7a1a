/*
 * Reads the text of a file stored under the cobuild/skills resource directory, given a skill name
 * and a path inside that skill. execute resolves both the skills root and the requested file
 * through DKUApp.getResourceFile. It normalizes both absolute paths and returns the file as UTF-8
 * only when it lies under the root and is a regular file. Every other case raises the same
 * validation error. No analytics event is emitted, and META's buildHandler returns a new handler
 * on each call.
 */
package com.daltetra.dip.server.cobuild.tools;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.utils.DKUFileUtils;
import com.fasterxml.jackson.annotation.JsonValue;

import jakarta.validation.constraints.NotBlank;

import java.io.File;

public class CobuildGetSkillFileTool extends CobuildTool<CobuildGetSkillFileTool.Request, CobuildGetSkillFileTool.Result> {

    private static final String TOOL_NAME = "get_skill_file";

    /**
     * Both components must be non-blank; filePath is read relative to the skill's own folder.
     */
    public record Request(
            @JsonSchemaDoc("The name of the skill.") @NotBlank String skillName,
            @JsonSchemaDoc("The path to the file referenced in the skill.") @NotBlank String filePath) {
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
            return "Return the content of a skill file. Use this to read a file referenced in a skill text";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildGetSkillFileTool();
        }
    };


    @Override
    public String activityDescription(ToolExecutionContext context, Request request) throws Exception {
        // The fallback text joins skill and path with a colon, e.g. "Reading skill file
        // sql:docs/a.md".
        return translate(context, "COBUILD.ACTIVITY.GET_SKILL_FILE",
                "Reading skill file %s:%s".formatted(request.skillName, request.filePath),
                "skill", request.skillName,
                "path", request.filePath);
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        File skillsRoot = DKUApp.getResourceFile(new String[]{"cobuild", "skills"});
        File f = DKUApp.getResourceFile(new String[]{"cobuild", "skills", request.skillName(), request.filePath()});
        // Only serve files located under the skills directory
        boolean insideSkills = f.getAbsoluteFile().toPath().normalize()
                .startsWith(skillsRoot.getAbsoluteFile().toPath().normalize());
        // Path.startsWith compares whole name components, so a sibling such as skills2 does not
        // count as inside. With filePath "../../x.md", the path normalizes to cobuild/x.md and
        // fails the check. With "../other/a.md", it stays under skills and passes.
        if (insideSkills && f.isFile()) {
            return new Result(DKUFileUtils.readFileToStringUTF8(f));
        } else {
            // A missing file, a directory, and a path outside the root all produce this one
            // message.
            throw new CobuildToolValidationException("File '%s' not found in skill '%s'.".formatted(request.filePath(), request.skillName()));
        }

    }
}
