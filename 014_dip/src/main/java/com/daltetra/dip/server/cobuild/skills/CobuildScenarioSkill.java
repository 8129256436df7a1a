/*
 * Defines the scenario skill as a Spring component. Its SKILL.md is rendered with fixed tool names
 * plus two fragments that depend on the instance's graphicsExportsEnabled general setting, which
 * is read on every content() call. Reference files pass through a smaller substitution that fills
 * in only the scenario-listing tool name. It requires WRITE_CONF and keeps the base defaults for
 * availability and categories.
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
     * A path relative to the skill folder; the rendered content points to it only when graphics
     * exports are enabled.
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
        // The setting is read once so that both conditional fragments below agree within one
        // rendering.
        boolean graphicsExportsEnabled = graphicsExportsEnabled();
        // When exports are enabled, one fragment becomes a newline plus an indented bullet naming
        // the reference file, and the other becomes a markdown link to it. When exports are
        // disabled, both are empty strings, so their placeholders vanish instead of showing up as
        // literal ${...} text.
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
        // Reference files only get listScenariosTool substituted; any other ${...} placeholder in
        // them stays literal.
        return new StringSubstitutor(Map.of(
                "listScenariosTool", "list_scenarios"
        )).replace(content);
    }

    private boolean graphicsExportsEnabled() {
        try {
            // An IOException from the settings read is rethrown unchecked, so it escapes content()
            // without needing a throws clause.
            return generalSettingsDAO.getUnsafeAutoTXN().graphicsExportsEnabled;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public List<String> keywordsForAutoSelection() {
        return List.of("scenario", "automation");
    }

    @Override
    public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
        return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
    }

    @Override
    public List<String> getToolNamesUnlockedByThisSkill() {
        // list_insights is unlocked even though no content placeholder names it.
        return List.of(
                "create_scenario",
                "patch_scenario",
                "get_scenario_definition",
                "get_scenario_log_tail",
                "run_scenario",
                "list_insights"
        );
    }

}
