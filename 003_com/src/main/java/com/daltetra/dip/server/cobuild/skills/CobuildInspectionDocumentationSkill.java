/*
 * Defines the skill for generating or inferring descriptions of datasets, recipes, notebooks,
 * agents and saved models. It fills tool-name placeholders in the text from readSkill, offers no
 * keywords for auto-selection, and asks for the READ_CONF project privilege.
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

    @Override
    public String skillName() {
        return SKILL_NAME;
    }

    @Override
    public String description() {
        return "Load this skill when the user asks Cobuild to generate, improve, or infer descriptions or documentation. Supported objects include datasets, recipes, Jupyter notebooks, agents, and saved models. It is not needed when the user provides the exact metadata values to apply.";
    }

    @Override
    public String content() {
        // StringSubstitutor replaces each ${key} in the skill text with its mapped tool name, for
        // example ${getRecipeDefinitionTool} becomes get_recipe_definition. Keys missing from the
        // map are left as written. Map.of throws at call time if a key is repeated.
        return new StringSubstitutor(Map.of(
                "getObjectsMetadataTool", "get_objects_metadata",
                "updateObjectsMetadataTool", "update_objects_metadata",
                "getDatasetSettingsTool", "get_dataset_settings",
                "getRecipeDefinitionTool", "get_recipe_definition",
                "getAgentVersionSettingsTool", "get_agent_version_settings",
                "getSavedModelSummaryTool", "get_saved_model_summary",
                "getMLTaskSettingsTool", "get_ml_task_settings",
                "readJupyterNotebookTool", "read_jupyter_notebook"
        )).replace(readSkill());
    }

    @Override
    public List<String> keywordsForAutoSelection() {
        // Empty, so there is no keyword for auto-selection to match this skill.
        return List.of();
    }

    @Override
    public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
        return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
    }

    @Override
    public List<String> getTools() {
        // Lists four tools; the metadata, dataset-settings and notebook tools named in content()
        // are not among them.
        return List.of(
                "get_recipe_definition",
                "get_agent_version_settings",
                "get_saved_model_summary",
                "get_ml_task_settings");
    }
}
