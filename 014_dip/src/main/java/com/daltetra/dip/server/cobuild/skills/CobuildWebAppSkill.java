/*
 * Defines the skill for creating and editing webapps, gated by the CODE category, WRITE_CONF and
 * the profile's mayWebapps flag. Both descriptions list the supported webapp types from the
 * WebAppFiles enum, so a new type shows up in the text with no edit here. Activating the skill
 * unlocks the five webapp tools, which stay hidden until it is active.
 */
package com.daltetra.dip.server.cobuild.skills;

import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.models.webapp.WebAppFiles;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.text.StringSubstitutor;
import org.springframework.stereotype.Component;

@Component
public class CobuildWebAppSkill extends CobuildSkill {

    public static final String SKILL_NAME = "building-webapps";

    public CobuildWebAppSkill() {
        super(SKILL_NAME);
    }

    @Override
    public String description() {
        // List.of over the enum values formats as a bracketed, comma-separated list built from
        // each value's toString.
        return "Create or update Daltetra DSS webapps. Use when the user wants a DSS webapp, wants to generate or edit webapp code, or wants a custom app-like UI inside DSS. "
                + "Load this skill to unlock webapp-related tools. Supported webapp types: %s".formatted(List.of(WebAppFiles.SupportedWebAppType.values()));
    }

    @Override
    public String content() {
        // The text patching skill is named by a literal; edit_webapp appears both as a placeholder
        // value and among the unlocked tools.
        var substitutor = new StringSubstitutor(Map.of(
                "searchCodeEnvsTool", "search_code_envs",
                "textPatchingSkill", "text-patching",
                "editWebAppTool", "edit_webapp"));
        return substitutor.replace(staticSkillMdContent());
    }

    @Override
    public List<String> keywordsForAutoSelection() {
        return List.of("webapp", "web app", "dash", "streamlit");
    }

    @Override
    public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
        return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
    }

    @Override
    public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
        return List.of(profile -> profile.mayWebapps);
    }

    @Override
    public Set<CobuildPermissionCategory> getCategories() {
        return Set.of(CobuildPermissionCategory.CODE);
    }

    @Override
    public String consumerDescription() {
        // Consumer text used when the service wraps this skill for consumer mode; with no
        // consumerContent override here, the consumer content comes from CobuildSkill.
        return "This skill lets you inspect the DSS webapp templates available for each supported webapp type, so you can understand the available starting points."
                + "Load this skill to unlock webapp-related tools. Supported webapp types: %s".formatted(List.of(WebAppFiles.SupportedWebAppType.values()));

    }

    @Override
    public List<String> getToolNamesUnlockedByThisSkill() {
        return List.of(
                "create_web_app",
                "get_web_app_metadata",
                "get_webapp_file",
                "edit_webapp",
                "grep_web_app_log");
    }
}
