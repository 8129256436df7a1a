/*
 * Defines the skill for creating and editing SQL Query recipes with a raw SQL payload. It is gated
 * by the SQL category, WRITE_CONF on the project and the profile's maySQL flag. Once active, it
 * unlocks the SQL validation and recipe text payload tools that CobuildSkillService otherwise
 * keeps hidden. Its markdown names further tools and the flow manager skill through placeholders.
 */
package com.daltetra.dip.server.cobuild.skills;

import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.text.StringSubstitutor;
import org.springframework.stereotype.Component;

@Component
public class CobuildSqlRecipeSkill extends CobuildSkill {

    public static final String SKILL_NAME = "dss-sql-recipe-builder";

    public CobuildSqlRecipeSkill() {
        super(SKILL_NAME);
    }

    @Override
    public String description() {
        return "Create or edit SQL Query recipes. Use this skill only when the task must end as a SQL Query recipe with a raw SQL payload.";
    }

    @Override
    public String content() {
        // Each key is a ${...} placeholder in the markdown and each value is the tool or skill
        // name it becomes; the flow manager skill is named here by a literal rather than a
        // constant.
        var placeholders = Map.ofEntries(
                Map.entry("getRecipeCreationOptions", "get_recipe_creation_options"),
                Map.entry("createDataset", "create_dataset"),
                Map.entry("validateSqlQuery", "validate_sql_query"),
                Map.entry("createRecipe", "create_recipe"),
                Map.entry("getRecipeTextPayload", "get_recipe_text_payload"),
                Map.entry("updateRecipeTextPayload", "update_recipe_text_payload"),
                Map.entry("getRecipeDefinition", "get_recipe_definition"),
                Map.entry("getRecipeStatus", "get_recipe_status"),
                Map.entry("patchRecipeDefinition", "patch_recipe_definition"),
                Map.entry("flowSkill", "dss-flow-manager"));
        return new StringSubstitutor(placeholders).replace(staticSkillMdContent());
    }

    @Override
    public List<String> keywordsForAutoSelection() {
        return List.of(
                "sql recipe",
                "sql query recipe",
                "query recipe",
                "write sql");
    }

    /**
     * WRITE_CONF is required because the skill changes recipes; CobuildSkillService checks each
     * listed privilege against the project.
     */
    @Override
    public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
        return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
    }

    /**
     * Passes only for license profiles with maySQL set; configurable API keys skip this check.
     */
    @Override
    public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
        return List.of(profile -> profile.maySQL);
    }

    /**
     * Only these three tools are unlocked; tools the markdown names, such as create_recipe, are
     * not in this list.
     */
    @Override
    public List<String> getToolNamesUnlockedByThisSkill() {
        return List.of(
                "validate_sql_query",
                "get_recipe_text_payload",
                "update_recipe_text_payload");
    }

    @Override
    public Set<CobuildPermissionCategory> getCategories() {
        return Set.of(CobuildPermissionCategory.SQL);
    }
}
