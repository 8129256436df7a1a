/*
 * Defines the skill for writing Python recipes, whose SKILL.md has its tool and skill placeholders
 * replaced when it is rendered. The skill service lists or loads it only when four things hold:
 * the user has the CODE Cobuild category, the auth context allows safe code, the user has
 * WRITE_CONF on the project, and the licensed profile permits regular code, a check that
 * configurable API keys skip. Loading it makes the five tools in getTools visible to the model.
 */
package com.daltetra.dip.server.cobuild.skills;

import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.text.StringSubstitutor;
import org.springframework.stereotype.Component;

/**
 * Skill for writing Python recipes with the Daltetra Python API.
 */
@Component
public class CobuildPythonRecipeSkill extends CobuildSkill {

    /**
     * The base class uses this as the name of the bundled resource folder that holds SKILL.md, and
     * the skill service uses it as the registry key, so it must differ from every other skill's
     * name.
     */
    public static final String SKILL_NAME = "dss-python-recipe-builder";

    public CobuildPythonRecipeSkill() {
        super(SKILL_NAME);
    }

    @Override
    public String description() {
        return "Create or edit Python code recipes with DSS Dataset APIs. Use this skill when authoring " +
                "recipe Python code, when checking DSS Python API usage for a recipe, when searching or " +
                "browsing the DSS Python doc portal, or when looking up project Python helpers needed to write " +
                "a Python recipe. This skill also exposes the Python doc portal search/read tools. Prefer visual " +
                "recipes when they can express the transformation safely.";
    }

    @Override
    public String content() {
        // Map.ofEntries is needed because twelve pairs exceed the ten that Map.of accepts. Each
        // key matches a ${key} placeholder in SKILL.md, and flowSkill resolves to another skill's
        // name rather than to a tool.
        Map<String, String> placeholders = Map.ofEntries(
                Map.entry("getRecipeCreationOptions", "get_recipe_creation_options"),
                Map.entry("createDataset", "create_dataset"),
                Map.entry("searchPythonDocPortal", "search_python_doc_portal"),
                Map.entry("getPythonDocPackage", "get_python_doc_package"),
                Map.entry("validatePythonRecipe", "validate_python_recipe"),
                Map.entry("createRecipe", "create_recipe"),
                Map.entry("getRecipeTextPayload", "get_recipe_text_payload"),
                Map.entry("updateRecipeTextPayload", "update_recipe_text_payload"),
                Map.entry("getRecipeDefinition", "get_recipe_definition"),
                Map.entry("getRecipeStatus", "get_recipe_status"),
                Map.entry("patchRecipeDefinition", "patch_recipe_definition"),
                Map.entry("flowSkill", "dss-flow-manager")
        );
        return new StringSubstitutor(placeholders).replace(staticSkillMdContent());
    }

    @Override
    public List<String> keywordsForAutoSelection() {
        return List.of(
                "python recipe",
                "code recipe",
                "write python",
                "python script",
                "daltetra python",
                "dss python api",
                "python doc portal",
                "search python doc portal",
                "browse python doc portal",
                "search_python_doc_portal",
                "python documentation",
                "python helper",
                "project python library");
    }

    @Override
    public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
        return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
    }

    @Override
    public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
        return List.of(profile -> profile.mayRegularCode);
    }

    @Override
    public List<String> getTools() {
        // These tools stay hidden from the model until this skill is active; the recipe creation,
        // definition and status tools named in the content are not gated here.
        return List.of(
                "validate_python_recipe",
                "search_python_doc_portal",
                "get_python_doc_package",
                "get_recipe_text_payload",
                "update_recipe_text_payload"
        );
    }

    @Override
    public Set<CobuildPermissionCategory> getCategories() {
        // The skill service requires the user's allowed Cobuild categories to contain CODE before
        // it checks anything else.
        return Set.of(CobuildPermissionCategory.CODE);
    }

    /**
     * If isSafeCodeAllowed throws, the skill service logs the failure and treats the skill as
     * unavailable instead of passing the exception on.
     */
    @Override
    public boolean isAvailable(DSSAuthCtx authCtx) throws Exception {
        return authCtx.isSafeCodeAllowed();
    }

}
