/*
 * Defines a Spring component skill for building and editing webapps. It pairs a description
 * listing the supported webapp types with instruction text taken from the inherited readSkill().
 * That text has one tool placeholder filled in. The class also declares a WRITE_CONF project
 * privilege, a mayWebapps licence check, the CODE category and six webapp tool names.
 */
package com.daltetra.dip.server.cobuild.skills;

import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.tools.webapps.CobuildListWebAppTemplatesTool;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.text.StringSubstitutor;
import org.springframework.stereotype.Component;

@Component
public class CobuildWebAppSkill extends CobuildSkill {

    @Override
    public String skillName() {
        return "building-webapps";
    }

    @Override
    public String description() {
        // The supported types come from wrapping the enum's values() array in List.of, whose
        // toString prints them bracketed and comma-separated, e.g. `[A, B]`; adding an enum
        // constant changes this text automatically.
        return "Create or update Daltetra DSS webapps. Use when the user wants a DSS webapp, wants to generate or edit webapp code, or wants a custom app-like UI inside DSS. " +
                "Load this skill to unlock webapp-related tools. Supported webapp types: " + List.of(CobuildListWebAppTemplatesTool.SupportedWebAppType.values());
    }

    @Override
    public String content() {
        // Only `${searchCodeEnvTool}` is mapped, to `search_code_envs`; any other `${...}` token
        // in the text returned by readSkill() stays as written.
        StringSubstitutor substitutor = new StringSubstitutor(Map.of(
                "searchCodeEnvTool", "search_code_envs"
        ));
        return substitutor.replace(readSkill());
    }

    @Override
    public List<String> keywordsForAutoSelection() {
        return List.of("webapp", "web app", "dash");
    }

    @Override
    public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
        return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
    }

    @Override
    public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
        // Passes only when the licensed profile's mayWebapps field is true.
        return List.of(profile -> profile.mayWebapps);
    }

    @Override
    public Set<CobuildPermissionCategory> getCategories() {
        return Set.of(CobuildPermissionCategory.CODE);
    }

    @Override
    public List<String> getTools() {
        // Six webapp tool names; search_code_envs, substituted into content(), is not among them.
        return List.of(
                "list_web_app_templates",
                "create_web_app_from_template",
                "get_web_app_metadata",
                "get_webapp_file",
                "edit_webapp",
                "grep_web_app_log");
    }
}
