/*
 * Defines the Spring-managed skill for editing project variables. It fills four placeholders,
 * including the name of the text-patching skill, and unlocks only manage_project_variables.
 */
package com.daltetra.dip.server.cobuild.skills;

import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.commons.text.StringSubstitutor;
import org.springframework.stereotype.Component;

@Component
public class CobuildProjectVariablesSkill extends CobuildSkill {

    public static final String SKILL_NAME = "project-variables";

    public CobuildProjectVariablesSkill() {
        super(SKILL_NAME);
    }

    @Override
    public String description() {
        return "Edit DSS project variables, global and local variables. Load this skill to unlock the project-variable editing tool.";
    }

    @Override
    public String content() {
        // get_project_variables is named in the text but is not in the unlocked list. The
        // get_skill and text-patching entries let the text refer to another skill by name.
        return new StringSubstitutor(Map.of(
                "getSkillTool", "get_skill",
                "textPatchingSkill", "text-patching",
                "getProjectVariablesTool", "get_project_variables",
				"manageProjectVariablesTool", "manage_project_variables"
        )).replace(staticSkillMdContent());
    }

    @Override
    public List<String> keywordsForAutoSelection() {
        // Lists the "project" and "projects" forms, each singular and plural, as four separate
        // phrases.
        return List.of("project variable", "project variables", "projects variable", "projects variables");
    }

    @Override
    public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
        return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
    }

    @Override
    public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
        // Holds one predicate, true only when the profile's mayWriteProjectContent flag is set,
        // whereas the ML skill checks mayReadProjectContent.
        return List.of(profile -> profile.mayWriteProjectContent);
    }

    @Override
    public List<String> getToolNamesUnlockedByThisSkill() {
        return List.of("manage_project_variables");
    }
}
