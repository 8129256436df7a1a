/*
 * Defines the Python code-recipe skill as a Spring component. Its content is the skill folder's
 * SKILL.md, with each ${...} placeholder replaced by a concrete tool or skill name. Use is gated
 * three ways: the WRITE_CONF project privilege, a licensed profile with mayRegularCode, and an
 * auth context that allows safe code. It sits in the CODE permission category and unlocks five
 * tools.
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

@Component
public class CobuildPythonRecipeSkill extends CobuildSkill {

    /**
     * Passed to the base constructor, which reads the skill files from the resource folder
     * cobuild/skills/<SKILL_NAME>. Changing the value therefore changes which folder's SKILL.md is
     * loaded.
     */
    public static final String SKILL_NAME = "dss-python-recipe-builder";

    public CobuildPythonRecipeSkill() {
        super(SKILL_NAME);
    }

    @Override
    public String description() {
        return "Create or edit Python code recipes with DSS Dataset APIs. Use this skill when authoring recipe Python code, "
               + "when checking DSS Python API usage for a recipe, when searching or browsing the DSS Python doc portal, or "
               + "when looking up project Python helpers needed to write a Python recipe. This skill also exposes the Python "
               + "doc portal search/read tools. Prefer visual recipes when they can express the transformation safely.";
    }

    @Override
    public String content() {
        // Keys are the placeholder names written as ${key} in SKILL.md, and values are the names
        // the rendered text shows. flowSkill maps to another skill's name rather than a tool. A
        // placeholder missing from this map is left unchanged by StringSubstitutor.
        Map<String, String> values = Map.ofEntries(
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
                Map.entry("flowSkill", "dss-flow-manager"));
        // The text is re-rendered on every call; the file read itself goes through the base
        // class's cached folder when that folder could be opened.
        return new StringSubstitutor(values).replace(staticSkillMdContent());
    }

    @Override
    public List<String> keywordsForAutoSelection() {
        // These phrases feed auto-selection; one of them is the literal tool name
        // search_python_doc_portal.
        return List.of("python recipe", "code recipe", "write python", "python script", "daltetra python", "dss python api",
                "python doc portal", "search python doc portal", "browse python doc portal", "search_python_doc_portal",
                "python documentation", "python helper", "project python library");
    }

    @Override
    public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
        return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
    }

    @Override
    public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
        // This predicate passes only for licensed profiles whose mayRegularCode flag is set.
        return List.of(p -> p.mayRegularCode);
    }

    @Override
    public List<String> getToolNamesUnlockedByThisSkill() {
        // This is a subset of the tools the content mentions. For example, create_recipe and
        // create_dataset appear as placeholders but are not unlocked here.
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
        return Set.of(CobuildPermissionCategory.CODE);
    }

    @Override
    public boolean isAvailable(DSSAuthCtx authCtx) throws Exception {
        // This check runs per auth context, on top of the privilege and profile rules, and keeps
        // the base signature's throws clause.
        return authCtx.isSafeCodeAllowed();
    }
}
