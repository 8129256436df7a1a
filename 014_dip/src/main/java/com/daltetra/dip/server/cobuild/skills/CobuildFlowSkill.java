/*
 * Defines the Spring-managed skill for building and changing DSS Flows. It supplies a description,
 * trigger keywords, a WRITE_CONF privilege requirement and the list of tools it unlocks. Its main
 * content is the static skill text with ${...} placeholders filled in by StringSubstitutor. That
 * text also gets a paragraph of plugin recipe names, fetched from CobuildPluginRecipeService on
 * every call. A separate consumer variant has its own text and tool list, which cover only the
 * recipe definition, status and text payload tools.
 */
package com.daltetra.dip.server.cobuild.skills;

import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.plugins.CobuildPluginRecipeService;
import com.daltetra.dip.server.cobuild.tools.CobuildDeleteObjectsTool;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringSubstitutor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CobuildFlowSkill extends CobuildSkill {

    public static final String SKILL_NAME = "dss-flow-manager";

    /**
     * Spring injects this field, so it stays null on an instance created directly with the
     * constructor, and content() would then throw NullPointerException.
     */
    @Autowired
    private CobuildPluginRecipeService cobuildPluginRecipeService;

    public CobuildFlowSkill() {
        super(SKILL_NAME);
    }

    @Override
    public String description() {
        return "Create/update Daltetra DSS Flows as ordered chains of recipes, including Flow-zone organization. Load this skill immediately "
                + "when the user wants to, or implies a need to, plan, generate, extend, debug, refactor, or reorganize a Daltetra DSS Flow, "
                + "or when the user wants to filter, sort, join, aggregate, deduplicate, or otherwise transform a dataset using visual recipes. Use this "
                + "skill even when only part of the request can be fulfilled in the Flow. Loading this skill unlocks tools to create and modify "
                + "recipes, datasets and flow zones.";
    }

    @Override
    public List<String> keywordsForAutoSelection() {
        return List.of("join", "stack", "pivot", "topn", "sort");
    }

    @Override
    public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
        return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
    }

    @Override
    public String content() {
        // Each plugin recipe is shown by its label, or by its recipeId when the label is null,
        // empty or whitespace. distinct() then drops repeated names, so two recipes both labelled
        // "Geo Join" appear only once.
        List<String> pluginRecipeNames = cobuildPluginRecipeService.listSupportedPluginRecipes().stream()
                .map(recipe -> StringUtils.defaultIfBlank(recipe.label(), recipe.recipeId()))
                .distinct()
                .toList();
        // With no supported plugins the guidance is the empty string, so the
        // ${pluginRecipeGuidance} placeholder simply disappears. Otherwise each name is wrapped in
        // backticks and the names are comma-joined: ["Geo Join", "pivot-x"] gives "`Geo Join`,
        // `pivot-x`", and the paragraph ends with two newlines.
        String pluginRecipeGuidance = pluginRecipeNames.isEmpty() ? "" : ("Cobuild-supported plugin recipes installed on this instance include: %s. "
                + "Treat these names as discovery hints. When one may be relevant to the user's request, call `${recipeCatalogTool}` to review its description and selection guidance.\n\n")
                        .formatted(pluginRecipeNames.stream().map(name -> "`" + name + "`").collect(Collectors.joining(", ")));
        // By default StringSubstitutor also resolves placeholders inside substituted values, which
        // is how the ${recipeCatalogTool} inside the guidance becomes get_recipe_type_catalog.
        // Map.ofEntries is needed because Map.of accepts at most ten pairs. A repeated key throws
        // IllegalArgumentException here, and a placeholder with no entry stays as literal text.
        // prepareSkill holds the same string as CobuildPrepareSkill.SKILL_NAME, but as a literal.
        return new StringSubstitutor(Map.ofEntries(
                Map.entry("pluginRecipeGuidance", pluginRecipeGuidance),
                Map.entry("recipeCatalogTool", "get_recipe_type_catalog"),
                Map.entry("recipeDocumentationTool", "get_recipe_type_documentation"),
                Map.entry("createRecipeTool", "create_recipe"),
                Map.entry("getRecipeDefinitionTool", "get_recipe_definition"),
                Map.entry("getObjectsMetadataTool", "get_objects_metadata"),
                Map.entry("updateObjectsMetadataTool", "update_objects_metadata"),
                Map.entry("patchRecipeDefinitionTool", "patch_recipe_definition"),
                Map.entry("viewPrepareSampleTool", "view_prepare_sample"),
                Map.entry("getRecipeStatusTool", "get_recipe_status"),
                Map.entry("runRecipeTool", "run_recipe"),
                Map.entry("getDatasetPreviewTool", "get_dataset_preview"),
                Map.entry("searchDatasetsTool", "search_datasets"),
                Map.entry("getSkillTool", "get_skill"),
                Map.entry("pythonRecipeSkill", "dss-python-recipe-builder"),
                Map.entry("prepareSkill", "prepare"),
                Map.entry("deleteObjects", CobuildDeleteObjectsTool.META.toolName())
        )).replace(staticSkillMdContent());
    }

    @Override
    public String consumerDescription() {
        return "Inspect existing DSS recipes and their text payloads to understand Flow lineage, transformations, and status.";
    }

    @Override
    public String consumerContent() {
        // Only these three placeholders are resolved in the consumer text; the much larger map
        // used by content() does not apply here.
        return new StringSubstitutor(Map.of(
                "getRecipeDefinitionTool", "get_recipe_definition",
                "getRecipeStatusTool", "get_recipe_status",
                "getRecipeTextPayloadTool", "get_recipe_text_payload"
        )).replace(staticConsumerSkillMdContent());
    }

    @Override
    public List<String> consumerTools(List<CobuildTool.CobuildToolMeta<?, ?>> availableTools) {
        // Duplicate tool metas collapse into one name in the set.
        Set<String> availableToolNames = availableTools.stream().map(CobuildTool.CobuildToolMeta::toolName).collect(Collectors.toSet());
        // Keeps the fixed order of the three recipe tools and drops any that are not offered, so
        // an empty availableTools yields an empty list.
        return List.of("get_recipe_definition", "get_recipe_status", "get_recipe_text_payload")
                .stream()
                .filter(availableToolNames::contains)
                .toList();
    }

    @Override
    public List<String> getToolNamesUnlockedByThisSkill() {
        // run_recipe, view_prepare_sample, get_dataset_preview and other tools named in content()
        // are not in this list.
        return List.of(
                "create_dataset",
                "create_sql_table_dataset",
                "create_flow_zone",
                "create_recipe",
                "get_recipe_creation_options",
                "get_recipe_definition",
                "get_recipe_status",
                "get_recipe_type_catalog",
                "get_recipe_type_documentation",
                "manage_flow_zone",
                "patch_recipe_definition"
        );
    }

}
