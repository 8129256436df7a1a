/*
 * Defines the Spring-managed skill for writing descriptions of datasets, recipes, notebooks,
 * agents and saved models. Its content fills eight tool placeholders in the static skill text.
 * Unlike the flow, formula and prepare skills, it requires only READ_CONF, and it offers no
 * keywords.
 */
package com.daltetra.dip.server.cobuild.skills;

import com.daltetra.dip.security.Privileges;

import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;
import org.springframework.stereotype.Component;

@Component
public class CobuildInspectionDocumentationSkill extends CobuildSkill {

    public static final String SKILL_NAME = "inspection-documentation";

    public CobuildInspectionDocumentationSkill() {
        super(SKILL_NAME);
    }

    @Override
    public String description() {
        return "Load this skill when the user asks Cobuild to generate, improve, or infer descriptions or documentation. Supported objects include datasets, recipes, Jupyter notebooks, agents, and saved models. It"
                + " is not needed when the user provides the exact metadata values to apply.";
    }

    @Override
    public String content() {
        // Map.of accepts at most ten pairs, so these eight fit; more than two further placeholders
        // would need Map.ofEntries.
        return new StringSubstitutor(Map.of(
                "getObjectsMetadataTool", "get_objects_metadata",
                "updateObjectsMetadataTool", "update_objects_metadata",
                "getDatasetSettingsTool", "get_dataset_settings",
                "getRecipeDefinitionTool", "get_recipe_definition",
                "getAgentVersionSettingsTool", "get_agent_version_settings",
                "getSavedModelSummaryTool", "get_saved_model_summary",
                "getMLTaskSettingsTool", "get_ml_task_settings",
                "readJupyterNotebookTool", "read_jupyter_notebook"
        )).replace(staticSkillMdContent());
    }

    @Override
    public List<String> keywordsForAutoSelection() {
        // The empty list gives no keyword for auto-selecting this skill.
        return List.of();
    }

    @Override
    public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
        return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
    }

    @Override
    public List<String> getToolNamesUnlockedByThisSkill() {
        // Only four tools are unlocked here. get_objects_metadata, update_objects_metadata,
        // get_dataset_settings and read_jupyter_notebook are named in content() but are not in
        // this list.
        return List.of(
                "get_recipe_definition",
                "get_agent_version_settings",
                "get_saved_model_summary",
                "get_ml_task_settings"
        );
    }
}
