/*
 * Defines the scenario skill, whose rendered SKILL.md depends on the instance's general settings.
 * When graphics exports are enabled, two placeholders expand to mentions of a reference file about
 * steps that need graphics exports; otherwise they expand to empty strings. Reference files
 * fetched through the base class get a smaller substitution of their own. Loading the skill
 * requires WRITE_CONF on the project and makes its scenario tools visible.
 */
package com.daltetra.dip.server.cobuild.skills;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.Privileges;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CobuildScenarioSkill extends CobuildSkill {

    public static final String SKILL_NAME = "scenario";

    /**
     * This path is relative to the skill's bundled folder; the base class's referenceContent
     * resolves it there and returns empty if no such file exists.
     */
    private static final String GRAPHICS_EXPORT_STEPS_REFERENCE = "references/steps_that_needs_graphic_exports.md";

    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    public CobuildScenarioSkill() {
        super(SKILL_NAME);
    }

    @Override
    public String description() {
        return "This skill explains how DSS scenario work. Always load this skill before creating or editing scenarios with steps, triggers, and reporters.";
    }

    @Override
    public String content() {
        // The setting is read once so both conditional placeholders agree. Settings are read again
        // on every content() call, so a changed setting shows on the next render.
        boolean graphicsExportsEnabled = graphicsExportsEnabled();
        return new StringSubstitutor(Map.ofEntries(
                Map.entry("getSkillFileTool", "get_skill_reference_file"),
                Map.entry("listScenariosTool", "list_scenarios"),
                Map.entry("getScenarioDefinitionTool", "get_scenario_definition"),
                Map.entry("createScenarioTool", "create_scenario"),
                Map.entry("patchScenarioTool", "patch_scenario"),
                Map.entry("runScenarioTool", "run_scenario"),
                Map.entry("grepScenarioLogTool", "grep_scenario_log"),
                Map.entry("getScenarioLogTailTool", "get_scenario_log_tail"),
                Map.entry("listMessageChannelsTool", "list_message_channels"),
                Map.entry("graphicsExportStepsInstruction", graphicsExportsEnabled
                        ? "\n   - `" + GRAPHICS_EXPORT_STEPS_REFERENCE + "` for steps that require graphics exports"
                        : ""),
                Map.entry("graphicsExportStepsReference", graphicsExportsEnabled
                        ? "\n- [Graphics-export steps](" + GRAPHICS_EXPORT_STEPS_REFERENCE + ")"
                        : "")
        )).replace(staticSkillMdContent());
    }

    @Override
    public String renderReferenceContent(String content) {
        // Only listScenariosTool is replaced in reference files; any other placeholder in them is
        // left as written.
        return new StringSubstitutor(Map.of("listScenariosTool", "list_scenarios")).replace(content);
    }

    private boolean graphicsExportsEnabled() {
        try {
            // An IOException from the settings read is rethrown unchecked, so content() fails
            // rather than rendering without knowing the setting.
            return generalSettingsDAO.getUnsafeAutoTXN().graphicsExportsEnabled;
        } catch (IOException iox) {
            throw new UncheckedIOException(iox);
        }
    }

    @Override
    public List<String> keywordsForAutoSelection() {
        return List.of(
                "scenario",
                "automation"
        );
    }

    @Override
    public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
        return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
    }

    @Override
    public List<String> getTools() {
        return List.of("create_scenario",
                "patch_scenario",
                "get_scenario_definition",
                "get_scenario_log_tail",
                "run_scenario",
                "list_insights");
    }
}
