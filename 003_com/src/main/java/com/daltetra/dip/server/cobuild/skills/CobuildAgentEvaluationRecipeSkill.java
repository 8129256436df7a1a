/*
 * Defines the agent-eval skill for creating and patching Agent Evaluation recipes: its
 * description, keywords, WRITE_CONF privilege, AIML category and tool list. Using it also requires
 * two user-profile capabilities. The skill text is rendered by substituting ${...} placeholders
 * with tool names, the recipe label from SupportedRecipe and this skill's own name.
 */
package com.daltetra.dip.server.cobuild.skills;

import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.models.SupportedRecipe;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.text.StringSubstitutor;
import org.springframework.stereotype.Component;

@Component
public class CobuildAgentEvaluationRecipeSkill extends CobuildSkill {
    public static final String SKILL_NAME = "agent-eval";
    /**
     * agentEvaluationSkillName repeats the SKILL_NAME value as a literal, so a rename must update
     * both.
     */
    private static final Map<String, String> PLACEHOLDERS = Map.ofEntries(
        Map.entry("agentEvaluationRecipeType", SupportedRecipe.AGENT_EVALUATION.label),
        Map.entry("agentEvaluationSkillName", "agent-eval"),
        Map.entry("createAgentEvaluationRecipeTool","create_agent_evaluation_recipe"),
        Map.entry("createEvaluationStoreTool", "create_evaluation_store"),
        Map.entry("ensureAgentInteractionLoggingTool", "ensure_agent_interaction_logging"),
        Map.entry("getEvaluationTool", "get_evaluation"),
        Map.entry("getFlowOverviewTool", "get_flow_overview"),
        Map.entry("getRecipeDefinitionTool", "get_recipe_definition"),
        Map.entry("getRecipeTypeDocumentationTool", "get_recipe_type_documentation"),
        Map.entry("getSkillReferenceFileTool", "get_skill_reference_file"),
        Map.entry("listEvaluationsTool", "list_evaluations"),
        Map.entry("listObjectsInZoneTool", "list_objects_in_zone"),
        Map.entry("patchRecipeDefinitionTool", "patch_recipe_definition"),
        Map.entry("searchCodeEnvsTool", "search_code_envs")
    );

    public CobuildAgentEvaluationRecipeSkill() {
        super(SKILL_NAME);
    }

    @Override
    public String description() {
        // Text block, so the description keeps its line breaks and ends with a newline.
        return """
            This skill explains how to create and patch Agent Evaluation recipes.
            These are the recipes used to evaluate the performance of an agent.
            Load this skill when the user wishes to create or edit an Agent Evaluation recipe,
            or when they wish to evaluate or measure an agent's performance.
            """;
    }

    @Override
    public String content() {
        return renderReferenceContent(staticSkillMdContent());
    }

    @Override
    public String renderReferenceContent(String content) {
        // Placeholders with no matching key stay as written in the output.
        return new StringSubstitutor(PLACEHOLDERS).replace(content);
    }

    @Override
    public List<String> keywordsForAutoSelection() {
        // "evaluate" is also one of the agent-review skill's keywords.
        return List.of("agent performance", "evaluate", "evaluation");
    }

    @Override
    public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
        return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
    }

    @Override
    public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
        // Two capability checks: the profile may write project content, and it may use the full
        // LLM Mesh.
        return List.of(
            profile -> profile.mayWriteProjectContent,
            profile -> profile.mayFullLLMMesh
        );
    }

    @Override
    public Set<CobuildPermissionCategory> getCategories() {
        // Places the skill in the AIML permission category only.
        return Set.of(CobuildPermissionCategory.AIML);
    }

    @Override
    public List<String> getTools() {
        // Eight tools, each of which is also a value in the placeholder map.
        return List.of(
            "create_agent_evaluation_recipe",
            "ensure_agent_interaction_logging",
            "create_evaluation_store",
            "list_evaluations",
            "get_evaluation",
            "get_recipe_definition",
            "get_recipe_type_documentation",
            "patch_recipe_definition"
        );
    }
}
